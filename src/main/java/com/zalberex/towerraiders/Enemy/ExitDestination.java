/*
 * Registers itself on its navnode at construction and makes any enemy reaching it exit the map.
 */
package com.zalberex.towerraiders.Enemy;

public class ExitDestination extends Destination
{
	public ExitDestination(String name, Navnode node)
	{
		super(name, node);
		node.setDestination(this);
	}

	@Override
	public void OnReached(Enemy who)
	{
		who.exitMap();
	}

}
