/*
 * TargetDestination is a crystal store at one navnode. askForCrystals moves crystals from
 * remaining to held, capped at what remains: with 3 remaining, asking for 5 returns 3, leaving 0
 * remaining and 3 held. returnCrystals moves held crystals back. destroyCrystals only lowers held,
 * so getExistingCrystals falls. A negative count given to the constructor becomes 20. Store writes
 * the name and then both counts; Load reads only the two counts.
 */
package com.zalberex.towerraiders.Enemy;

import com.zalberex.towerraiders.Persistant;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TargetDestination extends Destination implements Persistant {
	
	int mNavnode;
	int mCrystalsRemaining;
	int mCrystalsHeld;
	
	@Override
	public boolean Load(DataInputStream from) {
		boolean success = true;
		try {	
			mCrystalsRemaining = from.readInt();
			mCrystalsHeld = from.readInt();
		} catch (IOException e) {
			success = false;
		}

		return success;
	}
	@Override
	public boolean Store(DataOutputStream to) {
		boolean success = true;
		try {
			to.writeUTF(mName);
			to.writeInt(mCrystalsRemaining);
			to.writeInt(mCrystalsHeld);

		} catch (IOException e) {
			success = false;
		}
		return success;
	}

	
	public TargetDestination(String name, Navnode n, int crystals) {
		super(name, n);
		n.setDestination(this);
		mCrystalsRemaining = (crystals >= 0) ? crystals : 20;
		mCrystalsHeld = 0;
	}
	
	@Override
	public void OnReached(Enemy enemy) {
		enemy.targetReached(this);
	}
	
	public int askForCrystals(int num) {
		if ( num > mCrystalsRemaining ) num = mCrystalsRemaining;
		mCrystalsRemaining -= num;
		mCrystalsHeld += num;
		return num;
	}
	
	public int getRemainingCrystals() {
		return mCrystalsRemaining;
	}
	
	public void destroyCrystals(int num) {
		mCrystalsHeld -= num;
	}
	
	public void returnCrystals(int num) {
		mCrystalsHeld -= num;
		mCrystalsRemaining += num;
	}
	
	public int getExistingCrystals() {
		return mCrystalsRemaining + mCrystalsHeld;
	}
}
