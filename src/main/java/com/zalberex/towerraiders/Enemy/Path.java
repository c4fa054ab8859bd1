/*
 * Path is a polyline between two navnodes, built from a flat x, y array into indexed waypoints,
 * with its cost the summed segment lengths: vertices 0,0 3,4 3,10 give 5 + 6 = 11. fixupPath must
 * run first to find the navnodes under the first and last waypoints. fixupNodes then links them to
 * each other, +1 going forwards and -1 back. Waypoint getters return copies, and a direction
 * argument picks which end counts as the start.
 */
package com.zalberex.towerraiders.Enemy;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGPath;

public class Path extends Tickable {
	
	SGPath mSGPath;
	
	int mId;
	float mCost;
	Waypoint[] mWaypoints;
	Navnode[] mNavNodes;
	public boolean mIsRaised;
	int mColor;
	
	public Path(GameState state, float[] vertices, boolean isElevated, int id) {
		mId = id;
		int vc = vertices.length/2;
		mWaypoints = new Waypoint[vc];
		mCost = 0.f;
		mWaypoints[0] = new Waypoint(vertices[0], vertices[1], 0 );
		for( int c = 1; c<vc; c++ ) {
			mWaypoints[c] = new Waypoint( vertices[c*2], vertices[c*2 + 1],c );
			mCost += mWaypoints[c].distance(mWaypoints[c-1]);
		}
		
		if ( App.RenderPaths() ) {
		
			// A null transform and -1 colour are passed because the vertices are already in world
			// space; Tick sets the real colour.
			mSGPath = new SGPath(state.mCamera.getSGNode(Camera.PASS_CHARACTERS), null, -1, vertices);
	        super.Attach(state.mTickableRoot);
		}
		mNavNodes = new Navnode[2];
		mIsRaised = isElevated;
	}
	
	/**
	 * Passable only when both end nodes were found and neither is blocked.
	 */
	public boolean isPassable() {
		return (mNavNodes[0] != null &&
				mNavNodes[0].isPassable() &&
				mNavNodes[1] != null && 
				mNavNodes[1].isPassable() );
	}
	
	public int getWaypointCount() {
		return mWaypoints.length;
	}
	
	public Waypoint getWaypointValue(int n) {
		return (n >= 0 && n < mWaypoints.length) ? new Waypoint(mWaypoints[n]) : null;
	}
	
	/**
	 * Returns null when stepping past either end, which tells a walker it has reached the terminal
	 * waypoint.
	 */
	public Waypoint getNextWaypointValue( Waypoint pt, int direction ) {
		return (direction > 0) ? getWaypointValue(pt.getIndex() + 1) : getWaypointValue(pt.getIndex() - 1);
	}
	
	public Waypoint getFirstWaypointValue( int direction ) {
		return direction > 0 ? getWaypointValue(0) : getWaypointValue(mWaypoints.length - 1);
	}
	
	public Waypoint getTerminalWaypointValue( int direction ) {
		return direction > 0 ? getWaypointValue(mWaypoints.length - 1) : getWaypointValue( 0 );
	}
	
	public int getId() {return mId;}
	public float getCost() {return mCost;}
	
	public void fixupPath(GameState state) {
		Waypoint pt;
		if ( mWaypoints.length < 2 ) {
			App.Log("Path Too Short in Layoint!" );
		}
		// Pass 0 resolves the first waypoint and pass 1 the last; a node not found under a
		// waypoint leaves that end null.
		for ( int c=0; c<2; c++) {
			if (c == 0 ) {
				pt = mWaypoints[0];
			} else {
				pt = mWaypoints[mWaypoints.length-1];
			}
			Navnode nn = state.getNavnodeByWorldPosition(pt.getWorldPositionValue());
			mNavNodes[c] = nn;
		}
	}
	
	public boolean isValid() {
		return (mNavNodes[0] != null && mNavNodes[1] != null);
	}
	
	public void destroy() {
		if ( mSGPath != null ) {
			mSGPath.DetachFrom();
			mSGPath = null;
		}
		super.Detach();
	}
	
	/**
	 * Each end gets a link to the other, so enemies can travel the path either way.
	 */
	public void fixupNodes() {
		if ( mNavNodes[0] != null && mNavNodes[1] != null ) {
			mNavNodes[0].addLink(mNavNodes[1], this, 1);
			mNavNodes[1].addLink(mNavNodes[0], this, -1);
		} else {
			App.Log("Path not terminated in nav node in layout!" );
		}
	}
	
	/**
	 * For direction +1 the start is the node under the first waypoint; for -1 it is the node under
	 * the last.
	 */
	public Navnode getFirstNavnodeRef(int direction) {
		return direction > 0 ? mNavNodes[0] : mNavNodes[1];
	}

	public Navnode getEndNavnodeRef(int direction) {
		return direction > 0 ? mNavNodes[1] : mNavNodes[0];
	}
	
	@Override
	protected void Tick(float seconds) {
		if ( App.RenderPaths() ) {
			
			if ( isPassable() ) {
				mColor = 0x7f00ff00;
			} else {
				mColor = 0x7fff0000;
			}
	    	mSGPath.setColor(mColor);
		}

	}
}
