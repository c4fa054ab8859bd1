package com.zalberex.towerraiders;

import java.util.LinkedList;

/**
 * Node in the tick tree. A node has at most one parent, and its children list is created only when
 * a first child attaches.
 */
public abstract class Tickable {

	protected Tickable mParent;
	LinkedList<Tickable> mChildren;

	public Tickable () { 
		mParent = null; 
	}

	/**
	 * mParent starts null, so the Detach() inside Attach is a no-op here.
	 */
	public Tickable (Tickable parent) {
		Attach(parent);
	}

	public void Attach(Tickable parent) 
	{
		// Will detach from current parent if necessary.
		Detach();

		// If creating with no parent, go no further.
		if ( parent == null ) {
			return;
		}

		// Lazy list creation - don't allocate if parent never used
		if ( parent.mChildren == null ) {
			parent.mChildren = new LinkedList<Tickable>();
		}
		parent.mChildren.add(this);
		mParent = parent;
	}

	public void Detach() 
	{
		if ( mParent == null ) {
			return;
		}

		// Detach from list and null out parent.
		mParent.mChildren.remove(this);
		mParent = null;
	}

	public void TickAll(float elapsedTime) 
	{
		// The parent ticks first, then its children.
		Tick(elapsedTime);

		if ( mChildren == null || mChildren.isEmpty() ) {
			return;
		}

		// Copying to an array lets Tick attach or detach nodes mid-pass without breaking
		// iteration. Children added during this pass wait until the next one.
		Tickable[] array = new Tickable[mChildren.size()];
		mChildren.toArray(array);

		for ( int i = 0; i < array.length; ++i ) {
			array[i].TickAll(elapsedTime);		// This will get ticked even if removed to a different parent.
		}
	}

	protected abstract void Tick(float elapsedTime);
}
