/*
 * Waypoint is a world-space 2D point tagged with its index in the owning path's array, which Path
 * uses to step forwards or backwards. Each constructor and getWorldPositionValue clone arrays, so
 * no position array is shared between instances.
 */
package com.zalberex.towerraiders.Enemy;

public class Waypoint {
	int mArrayIndex;
	float[] mWorldPosition;
	
	public Waypoint(float[] worldPosition, int ai) {
		mWorldPosition = worldPosition.clone();
		mArrayIndex = ai;
	}
	
	public Waypoint(float x, float y, int ai) {
		mWorldPosition = new float[2];
		mWorldPosition[0] = x;
		mWorldPosition[1] = y;
		mArrayIndex = ai;
	}
	
	public Waypoint(Waypoint pt) {
		mWorldPosition = pt.mWorldPosition.clone();
		mArrayIndex = pt.mArrayIndex;
	}
	
	public int getIndex() {return mArrayIndex;}
	
	public float[] getWorldPositionValue() {return mWorldPosition.clone(); }; 
	
	public float getDistanceFrom(float[] worldPosition) {
		float dx = mWorldPosition[0] - worldPosition[0]; 
		float dy = mWorldPosition[1] - worldPosition[1]; 
		return (float)Math.sqrt(dx*dx+dy*dy);
	}
	
	/**
	 * Unit vector from the given point toward this waypoint, e.g. waypoint at 0, 5 seen from 0, 0
	 * gives 0, 1; null when the points coincide.
	 */
	public float[] getDirectionFrom(float worldPosition[]) {
		float ret[] = null;

		float dx = mWorldPosition[0] - worldPosition[0]; 
		float dy = mWorldPosition[1] - worldPosition[1]; 
		float sep = getDistanceFrom(worldPosition);
		
		if ( sep > 0 ) {
			ret = new float[2];
			ret[0] = dx/sep; 
			ret[1] = dy/sep;
		}
		
		return ret;
	}

	public float distance(Waypoint n) {
		return getDistanceFrom(n.mWorldPosition);
    }
}
