package com.zalberex.towerraiders.render;

import android.graphics.Matrix;

import java.util.LinkedList;

/**
 * Quad tree of sprites used to cull static sprites against the screen.
 */
public class BSPNode {	
	static final int CELL_TOPLEFT = 0;
	static final int CELL_TOPRIGHT = 1;
	static final int CELL_BOTTOMLEFT = 2;
	static final int CELL_BOTTOMRIGHT = 3;	
	
	private static final float MIN_DIMENSION = 200f;
	protected float[] mMargins;
	protected float[] mWorldSpaceCorners;
	protected float[] mProjectionSpaceCorners;
	protected BSPNode[] mChildren;
	protected LinkedList<SGSprite> mSprites;
	
	/**
	 * Constructor - sets margins for the quad. If the quad is large enough, it fissions children,
	 * and creates a few new four-cornered trees with smaller margins.
	 * @param margins the margins of this node (corners of the BSP layout container box, not of the sprites).
	 * (left,top,right,bottom)
	 */
	public BSPNode(float[] margins) {
		mMargins = margins.clone();
		float node_width = mMargins[2] - mMargins[0];
		float node_height= mMargins[3] - mMargins[1];
		mProjectionSpaceCorners = new float[8];
		mWorldSpaceCorners = cornersFromMargins(mMargins);
		
		// Splitting stops once either side is 200 or less. Example: 800x600 splits into 400x300,
		// which splits into 200x150, and 200x150 stays a leaf.
		if(node_width > MIN_DIMENSION && node_height > MIN_DIMENSION) {
			subdivide();
		}
	}
	
	/**
	 * Breaks a BSP-node into four "child" BSP-nodes.
	 */
	protected void subdivide() {
		mChildren = new BSPNode[4];
		float midwidth=0.5f * (mMargins[2] + mMargins[0]);
		float midheight=0.5f * (mMargins[3] + mMargins[1]);
		// The same array is reused for each child. The constructor clones it, so later writes
		// don't reach earlier children.
		float[] childmargins = {mMargins[0],mMargins[1],midwidth,midheight};
		mChildren[CELL_TOPLEFT]=new BSPNode(childmargins);
		childmargins[0]=midwidth;childmargins[1]=mMargins[1];childmargins[2]=mMargins[2];childmargins[3]=midheight;
		mChildren[CELL_TOPRIGHT]=new BSPNode(childmargins);
		childmargins[0]=mMargins[0];childmargins[1]=midheight;childmargins[2]=midwidth;childmargins[3]=mMargins[3];
		mChildren[CELL_BOTTOMLEFT]=new BSPNode(childmargins);
		childmargins[0]=midwidth;childmargins[1]=midheight;childmargins[2]=mMargins[2];childmargins[3]=mMargins[3];	
		mChildren[CELL_BOTTOMRIGHT]=new BSPNode(childmargins);
	}
	
	/**
	 * DepthFirst BSP building method.  Searches to the fatherst children and attempts to add the sprite to it.
	 * @param sprite the sprite you want to attach to this layout.
	 * @return true if sprite was added, false if not.
	 */
	public boolean attachSGSprite(SGSprite sprite) {
		// Tests the sprite's axis-aligned box after its local matrix, so a rotated sprite is
		// placed by its enclosing box.
		float[] sprite_corners = cornersFromMargins(sprite.getMargins());
		sprite.GetLocalMatrixRef().mapPoints(sprite_corners);
		float[] aabb = aabbFromCorners(sprite_corners);
		
		if(aabb[0]<mMargins[0]) return false;
		else if(aabb[2]>mMargins[2]) return false;
		else if(aabb[1]<mMargins[1]) return false;
		else if(aabb[3]>mMargins[3]) return false;
		else {
			// A sprite goes to the deepest node that fully holds it. One straddling a midline
			// stays at this node. False is returned only when it reaches outside this node.
			if(mChildren!=null) {
				for(int i=0; i<4; i++) {
					if(mChildren[i].attachSGSprite(sprite)) return true;
				}
			}
			if(mSprites==null) {
				mSprites=new LinkedList<SGSprite>();
			}
			mSprites.add(sprite);
			return true;
		}
	}
	
	private float[] cornersFromMargins(float[] margins) {
		float[] corners = {margins[0],margins[1],
			margins[2],margins[1],
			margins[0],margins[3],
			margins[2],margins[3]};
		return corners;
	}
	
	/**
	 * Returns (left, top, right, bottom), the same order as margins, from four x,y points.
	 */
	private float[] aabbFromCorners(float[] corners) {
		float[] aabb = {corners[0],corners[1],corners[0],corners[1]};
		for(int i=1; i<4;i++) {
			float x = corners[i*2+0];
			float y = corners[i*2+1];
			if(x < aabb[0])
				aabb[0] = x;
			if(x > aabb[2])
				aabb[2] = x;
			if(y < aabb[1])
				aabb[1] = y;
			if(y > aabb[3])
				aabb[3] = y;
		}
		return aabb;
	}
	
	public void testEnqueueRender(Matrix camera, float[] margins, LinkedList<SGSprite> queue)
	{
		// margins are in projection space. This node's corners are mapped through camera on each
		// call into a reused buffer.
		camera.mapPoints(mProjectionSpaceCorners, mWorldSpaceCorners);
		float[] aabb = aabbFromCorners(mProjectionSpaceCorners);
		
		if(aabb[2] < margins[0]) return;
		else if(aabb[0] > margins[2]) return;
		else if(aabb[3] < margins[1]) return;
		else if(aabb[1] > margins[3]) return;
		else if(aabb[0] >= margins[0] && aabb[2] <= margins[2] && aabb[1] >= margins[1] && aabb[3] <= margins[3]){
			//Node is known to be 100% inside margins!
			//Enqueue it and all children blindly.
			if(mSprites!=null)queue.addAll(mSprites);
			// Fully inside: the whole subtree is enqueued without further tests.
			if(mChildren != null) {
				mChildren[CELL_TOPLEFT].enqueueRender(queue);
				mChildren[CELL_TOPRIGHT].enqueueRender(queue);
				mChildren[CELL_BOTTOMLEFT].enqueueRender(queue);
				mChildren[CELL_BOTTOMRIGHT].enqueueRender(queue);
			}
		}
		else {
			//If the aabb is not *known* to be fully contained, then sub nodes need to be queried.
			if(mSprites!=null)queue.addAll(mSprites);
			if(mChildren != null) {
				mChildren[CELL_TOPLEFT].testEnqueueRender(camera, margins, queue);
				mChildren[CELL_TOPRIGHT].testEnqueueRender(camera, margins, queue);
				mChildren[CELL_BOTTOMLEFT].testEnqueueRender(camera, margins, queue);
				mChildren[CELL_BOTTOMRIGHT].testEnqueueRender(camera, margins, queue);
			}
		}
	}
	
	public void enqueueRender(LinkedList<SGSprite> queue){
		if(mSprites!=null)queue.addAll(mSprites);
		if(mChildren != null) {
			mChildren[CELL_TOPLEFT].enqueueRender(queue);
			mChildren[CELL_TOPRIGHT].enqueueRender(queue);
			mChildren[CELL_BOTTOMLEFT].enqueueRender(queue);
			mChildren[CELL_BOTTOMRIGHT].enqueueRender(queue);
		}
	}
}
