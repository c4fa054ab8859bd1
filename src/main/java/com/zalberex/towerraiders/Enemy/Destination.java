/*
 * Pairs a name with the navnode it marks, and gives subclasses an OnReached hook for reacting when
 * an enemy arrives.
 */
package com.zalberex.towerraiders.Enemy;

public class Destination
{
	protected Navnode mNavNode;
	protected String mName;

	public Destination(String name, Navnode node)
	{
		mName = new String(name);
		mNavNode = node;
	}

	public Navnode getNavNodeRef()
	{
		return mNavNode;
	}

	public String getNameRef()
	{
		return mName;
	}

	void OnReached(Enemy who)
	{
		// Default does nothing.
	}

}
