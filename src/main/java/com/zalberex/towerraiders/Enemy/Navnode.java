/*
 * Navnode is one node of the enemy navigation graph: a rectangle in local coordinates placed in
 * the world by a matrix, with the rectangle's mapped centre used as its world position. Paths
 * connect nodes through links, and each node keeps the best route it knows per destination id,
 * stored as the neighbour to step to and the total cost. Route costs spread outward from a
 * destination: offerDependantLinks offers costs to each neighbour's onOffer. A node that accepts a
 * cheaper offer puts itself in the game state's dirty pool. A node blocked by its mount point adds
 * a large penalty to every cost it passes on, so routes avoid it without vanishing.
 */
package com.zalberex.towerraiders.Enemy;

import android.graphics.Matrix;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Navnode extends Tickable {
	
	/**
	 * Added once per blocked node a route passes through, so any open route of ordinary length
	 * costs less than one that crosses a blocked node.
	 */
	private static float COST_OF_NONPASSABLE_ROUTE = 500000.f;
	
	/**
	 * direction is +1 when travelling from the path's first waypoint to its last and -1 the other
	 * way, as set by Path.fixupNodes.
	 */
	public class Link {
		public Link(Navnode nodeTo, Path pathTo, int directionTo) {
			mNodeTo = nodeTo; mPathTo = pathTo; mDirectionTo = directionTo;
		}
		protected Navnode mNodeTo;
		protected int mDirectionTo;
		protected Path mPathTo;
		
		public Path getPath() {return mPathTo;}
		public int direction() {return mDirectionTo;}
	}
	
	Destination mDestination;
	
	/**
	 * mNextNode is the id of the neighbour whose offer was accepted, and mCost is the total cost
	 * from this node to the destination through it.
	 */
	protected class Route {
		protected Route(int nextNode, float cost) {mNextNode = nextNode; mCost = cost;}
		protected int mNextNode;
		protected float mCost;	
	}
	
	SGPath mPath;
	
	MountPoint mMountPoint;
	
	int mId;
	Matrix mBoundingTransform;
	float mBoundingMargins[];
	float mWorldPosition[];
	int mColor;
	
	List<Link> mConnectivity;
	protected HashMap<Integer, Route> mRoutes;
	
	GameState mState;
	
	/**
	 * bounds holds two corners as x0, y0, x1, y1 in local space; with an identity matrix and
	 * bounds 0, 0, 10, 4 the world position becomes 5, 2.
	 */
	public Navnode(Matrix m, float bounds[], int id,  GameState state) {
		mId = id;
		mBoundingTransform = new Matrix();
		mBoundingTransform.set(m);
		mBoundingMargins = bounds.clone();
		float corners[] = new float[4];
		mBoundingTransform.mapPoints(corners, mBoundingMargins);
		mWorldPosition = new float[2];
		mWorldPosition[0] = 0.5f * (corners[0] + corners[2]);
		mWorldPosition[1] = 0.5f * (corners[1] + corners[3]);
		mConnectivity = new LinkedList<Link>();
		mRoutes = new HashMap<Integer, Route>();
		mMountPoint = null;
		mState = state;
		
		// The outline is five points, with the first corner repeated, so the drawn rectangle
		// closes.
		if ( App.RenderPaths() ) {
			mColor = 0x7fffffff;
			float xy[] = new float[10];
			xy[0] = mBoundingMargins[0]; xy[1] = mBoundingMargins[1];
			xy[2] = mBoundingMargins[2]; xy[3] = mBoundingMargins[1];
			xy[4] = mBoundingMargins[2]; xy[5] = mBoundingMargins[3];
			xy[6] = mBoundingMargins[0]; xy[7] = mBoundingMargins[3];
			xy[8] = mBoundingMargins[0]; xy[9] = mBoundingMargins[1];
			mPath = new SGPath(state.mCamera.getSGNode(Camera.PASS_CHARACTERS), mBoundingTransform, mColor, xy );
		
			super.Attach(state.mTickableRoot);
		}
	}
	
	public boolean isPassable() {
		return (mMountPoint == null || mMountPoint.isPassable());
	}
	
	public void OnReached(Enemy who) {
		if ( ! isPassable() ) {
			mState.setHudMessage(2, 8.f, R.string.message_alien_bypass);

		}
		if ( mDestination != null ) mDestination.OnReached(who);
	}
	
	/**
	 * A node no path attached to has no links.
	 */
	public boolean isValid() {
		return mConnectivity.size() > 0;
	}
	
	public void destroy() {
		if ( mMountPoint != null ) {
			mMountPoint.unbindFromNavnode();
		}
		if ( mPath != null ) {
			mPath.DetachFrom();
			mPath = null;
		}
		super.Detach();
	}
	
	public void linkMountPoint(MountPoint mp) {
		mMountPoint = mp;
	}
	
	public float[] getWorldPositionValue() {
		return mWorldPosition.clone();
	}
	
	public float getDistance(float[] worldPosition) {
		float dx = mWorldPosition[0] - worldPosition[0]; 
		float dy = mWorldPosition[1] - worldPosition[1];
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * Unit vector from the given point toward this node, e.g. node at 3, 4 seen from 0, 0 gives
	 * 0.6, 0.8; null when the points coincide.
	 */
	public float[] getDirectionTo(float worldPosition[]) {
		float ret[] = null;
		float dx = mWorldPosition[0] - worldPosition[0];
		float dy = mWorldPosition[1] - worldPosition[1];
		float sep = getDistance(worldPosition);
		if ( sep > 0.f ) {
			ret = new float[2];
			ret[0] = dx/sep; ret[1] = dy/sep;
		}
		return ret;
	}
	
	public int getId() {
		return mId;
	}
	
	public void addLink(Navnode to, Path through, int forwards) {
		mConnectivity.add(new Link(to, through, forwards));
	}
	
	/**
	 * The world point is mapped back into local space by the inverse matrix and then tested
	 * against the margins, edges included, so rotated or scaled rectangles are tested in their own
	 * frame.
	 */
	public boolean Hit(float worldSpacePosition[]) {
		boolean hit = false;
		float whereWeTouched[] = new float[2];
		Matrix m = new Matrix();
		mBoundingTransform.invert(m);
		m.mapPoints(whereWeTouched, worldSpacePosition);
		if ( whereWeTouched[0] >= mBoundingMargins[0] && whereWeTouched[0] <= mBoundingMargins[2] &&
			 whereWeTouched[1] >= mBoundingMargins[1] && whereWeTouched[1] <= mBoundingMargins[3] ) {
			hit = true;
		}
		return hit;
	}
	
	/**
	 * Only a strictly lower cost replaces a route, so an equal offer neither changes the next hop
	 * nor queues the node again.
	 */
	protected void onOffer(GameState state, int destination, int fromWhom, float cost) {
		boolean admitted = false;
		Route r = mRoutes.get(destination);
		if ( r == null ) {
			admitted = true;
		} else {
			if ( cost < r.mCost ) {
				admitted  = true;
			}
		}
		if ( admitted ) {
			mRoutes.put(destination, new Route(fromWhom, cost));
			addToOfferPool(state, destination);
		}
	}
	
	protected void addToOfferPool(GameState state, int destination) {
		state.addNodeToDirtyPool(this);
	}
	
	/**
	 * Offers each neighbour the cost of reaching the destination by going through this node. For
	 * example, a blocked node whose own route costs 12, with a link path costing 5, offers 500017.
	 * The destination itself offers just the path cost, or that plus the penalty if it is blocked.
	 */
	public void offerDependantLinks(GameState state, int destination) {
		
		float costtoreach = 0.f;
		if ( mMountPoint != null && mMountPoint.isPassable() == false ) {
			costtoreach = COST_OF_NONPASSABLE_ROUTE;
		}
		if ( destination != mId ) {
			Route r = mRoutes.get(destination);
			costtoreach += r.mCost;
		}
		Iterator<Link> li = mConnectivity.iterator();
		while( li.hasNext() ) {
			Link link = li.next();
			Navnode n = link.mNodeTo;
			n.onOffer(state, destination, mId, costtoreach + link.mPathTo.getCost());
		}
	}
	
	private void requestoffer(GameState state, Navnode n, Link link, int destination) {
		Route r = mRoutes.get(destination);
		if ( r != null ) {
			n.onOffer(state, destination, mId, r.mCost + link.mPathTo.getCost());
		}
	}
	
	/**
	 * Picks the link whose far node matches the stored next hop; returns null if no link matches.
	 */
	public Link routeTo(int destination) {
		Link ret = null;
		Route dd = mRoutes.get(destination);
		Iterator<Link> li = mConnectivity.iterator();
		while( li.hasNext() ) {
			Link l = li.next();
			if ( l.mNodeTo.mId == dd.mNextNode ){
				ret = l;
				break;
			}
		}
		return ret;
	}
	
	public float getCostTo(int destination) {
		float ret;
		if ( destination == mId ) {
			ret = 0.f;
		} else {
			Route dd = mRoutes.get(destination);
			ret = dd.mCost;
		}
		return ret;
	}
	
	public void setDestination(Destination d) {
		mDestination = d;
	}
	
	public Destination getDestinationRef() {
		return mDestination;
	}
	
	public void clearRoutes() {
		mRoutes.clear();
	}

	/**
	 * Shows the outline half-transparent green while passable and red while blocked.
	 */
	@Override
	protected void Tick(float seconds) {
		if ( App.RenderPaths() ) {
			
			if ( isPassable() ) {
				mColor = 0x7f00ff00;
			} else {
				mColor = 0x7fff0000;
			}
	    	mPath.setColor(mColor);
		}
	}
	

}
