/*
 * A Tickable whose own Tick is empty, so TickAll only ticks its children.
 */
package com.zalberex.towerraiders;

public class RootTickable extends Tickable {

	@Override
	protected void Tick(float elapsedTime) {
	}
}
