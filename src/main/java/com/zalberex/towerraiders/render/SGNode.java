package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A scene graph node. It caches total = parent total x local, rebuilt lazily when dirty, and
 * renders and hit-tests its children in list order.
 */
public class SGNode
{
	/**
	 * TOP and LEFT share 1, and RIGHT and BOTTOM share 3, so one alignment value works on either
	 * axis. Any unmatched value, 0 included, means stretch in the layout code.
	 */
	public final static int ALIGN_NONE = 0;
	public final static int ALIGN_TOP = 1;
	public final static int ALIGN_LEFT = 1;
	public final static int ALIGN_RIGHT = 3;
	public final static int ALIGN_BOTTOM = 3;
	public final static int ALIGN_CENTER = 2;
	
	//Linked list of children
	protected LinkedList<SGNode> mChildren;
	
	//Default local transform matrix
	protected Matrix mLocalTransform;
	//Current total transform matrix
	protected Matrix mTotalTransform;
	//Parent node
	public SGNode mParent = null;
	//Total transform dirty flag
	protected boolean mTotalTransformDirty = true;
	
	//Constructor
	public SGNode(SGNode parent, Matrix m)
	{
		// The given matrix is copied, so the caller may reuse it. A null matrix gives identity.
		mLocalTransform = (m != null)? new Matrix(m) : new Matrix();
		mTotalTransform = new Matrix();
		
		// With a null parent the node is a root and its total equals its local transform.
		if (parent != null)
			AttachTo(parent);
	}

	/**
	 * Attach the node to given parent
	 * @param parent Parent SGNode to attach to
	 */
	public void AttachTo(SGNode parent)
	{
		//Detach pevious parent
		DetachFrom();
		//Update pointer
		mParent = parent;
		
		//If the new parent's children list is uninitialized...
		if (mParent.mChildren == null)
			//Create it
			mParent.mChildren = new LinkedList<SGNode>();
		
		//Add this SGNode to the children list
		mParent.mChildren.add(this);
		
		//Children of this SGNode all need their transforms recalculated
		SetTransformDirty();
	}
	
	/**
	 * Detach this node from current parent
	 */
	public void DetachFrom()
	{
		//If already detached, return
		if (mParent == null)
			return;
		
		//Remove from current parent's children list
		mParent.mChildren.remove(this);
		//Set parent pointer to null
		mParent = null;
	}
	
	/**
	 * Set the total transform for this SGNode and all its children dirty (needs rebuild)
	 */
	protected void SetTransformDirty()
	{
		//Set the dirty flag on this SGNode
		mTotalTransformDirty = true;
		//If no children, return
		if (mChildren == null || mChildren.isEmpty())
			return;
		
		//For eacn node in children list...
		for (Iterator<SGNode> i = mChildren.iterator(); i.hasNext();)
		{
			//Cascade the set dirty operation
			SGNode node = i.next();
			// The whole subtree is marked, since every descendant's cached total depends on this
			// node's transform.
			node.SetTransformDirty();
		}
	}
	
	/**
	 * Set the local transform for this SGNode
	 * @param m Matrix for local transform
	 */
	public void SetTransform(Matrix m)
	{
		//Copy into local transform
		mLocalTransform.set(m);
		//Set the total transform dirty
		SetTransformDirty();
	}
	
	/**
	 * Render operation
	 * @param c Canvas to draw into
	 */
	public void Render(Canvas c)
	{
		//If no children, return
		if (mChildren == null || mChildren.isEmpty())
			return;

		//For eacn node in children list...
		for (Iterator<SGNode> i = mChildren.iterator(); i.hasNext();)
		{
			//Render children recursively 
			SGNode node = i.next();
			// Children draw in list order, so later-attached children appear on top.
			node.Render(c);
		}
	}
	
	/**
	 * Get the parent of this SGNode, if any
	 * @return SGNode reference or null (if no parent)
	 */
	public SGNode getParentRef() { return mParent; };
	/**
	 * Get the list of children of this SGNode, if any
	 * @return LoinkedList of SGNode references or null (if no children)
	 */
	public LinkedList<SGNode> getChildrenRef() { return mChildren; };
	
	/**
	 * Get the total transform matrix for this SGNode
	 * @return Matrix reference
	 */
	public Matrix GetMatrixRef()
	{
		//If there is no total transform...
		if (mTotalTransform == null)
			//Return no pointers
			return null;

		//If node's total transform needs recalculation....
		if (mTotalTransformDirty)
		{
			//If attached to a parent...
			if (mParent != null)
			{
				//Get parent's total transform
				mTotalTransform.set(mParent.GetMatrixRef());
				//Concatenate with local transform
				mTotalTransform.preConcat(mLocalTransform);
			}
			else
			{
				//Copy local transform
				mTotalTransform.set(mLocalTransform);
			}
			//Reset the dirty flag
			mTotalTransformDirty = false;
		}
		
		//Return reference to total transform
		return mTotalTransform;
	}

	/**
	 * Get the local transform matrix for this SGNode
	 * @return Matrix reference
	 */
	public Matrix GetLocalMatrixRef()
	{
		//If there is no local transform...
		if (mLocalTransform == null)
			//Return no pointers
			return null;

		//Return reference to local transform
		return mLocalTransform;
	}

	// Virtual function to be overloaded within child
	public boolean screenHitTest(float screenX, float screenY) { return false; };
	
	/**
	 * Test a screen position against this SGNode and all its children
	 * @param screenX Screen X coordinate
	 * @param screenY Screen Y coordinate
	 * @return If screen coordinate match any of the current coordinates
	 */
	public boolean screenHit(float screenX, float screenY)
	{
		//Test this SGNode
		boolean hit = this.screenHitTest(screenX, screenY);
		
		//Also test children
		if (!hit && (mChildren != null && !mChildren.isEmpty())) {
			// The search stops at the first hit. A node is tested before its children, depth-first
			// in list order.
			for (Iterator<SGNode> i = mChildren.iterator(); !hit && i.hasNext();)
			{
				//Test children recursively 
				SGNode node = i.next();
				hit = node.screenHit(screenX, screenY);
			}
		}
		
		//If hit occured
		return hit;
	}
	
	/**
	 * Compute bounds of another SGNode based on alignments, margins, etc
	 * @param outputTransform Output transform matrix
	 * @param outputBounds Output bounds
	 * @param layoutWidth Initial layout width
	 * @param layoutHeight Initial layout height
	 * @param horizontalAlignment Horizontal alignment
	 * @param verticalAlignment Vertical alignment
	 * @param Margin Absolute margins
	 * @param height Initial height or 0 if auto
	 * @param width Initial width or 0 if auto
	 * @param rotation Rotation angle
	 * @param renderTransformOrigin Rotation point
	 * @param scale Scaling factor
	 */
	public static void ComputeBounds(Matrix outputTransform, float[] outputBounds,
			int layoutWidth,
			int layoutHeight,
			int horizontalAlignment,
			int verticalAlignment,
			float[] Margin,
			float height, float width,

			float rotation,
			float[] renderTransformOrigin,
			float[] scale)
	{
		// A width or height of 0 means auto: the layout size less both margins. Margin is indexed
		// left, top, right, bottom. For example, layout width 480 with margins 10 and 20 gives
		// width 450.
		if (width == 0) {
			width = layoutWidth;
			width -= Margin[0] + Margin[2];
		}

		if (height == 0) {
			height = layoutHeight;
			height -= Margin[1] + Margin[3];
		}
		
		float xoffset=0, yoffset=0;
		float xscaler=1, yscaler=1;
		
		
		if (horizontalAlignment == ALIGN_LEFT) {
			xoffset = Margin[0];
		}
		else if (horizontalAlignment == ALIGN_RIGHT) {
			// The far edge of the box sits on the far margin. For example, 480 - 20 - 100 = 360.
			xoffset = layoutWidth - Margin[2] - width;
		}
		else if (horizontalAlignment == ALIGN_CENTER) {
			// The box is centred within the space between the margins. For example, (480 - 100 +
			// 10 - 20) / 2 = 185.
			xoffset = (layoutWidth - width + Margin[0]-Margin[2])/2;
		}
		else {
			xoffset = Margin[0];
			// Stretch keeps the box's own width and scales it to fill the layout less the margins.
			xscaler = (layoutWidth - Margin[2] - Margin[0])/width;
		}
		
		if (verticalAlignment == ALIGN_TOP) {
			yoffset = Margin[1];
		}
		else if (verticalAlignment == ALIGN_BOTTOM) {
			yoffset = layoutHeight - Margin[3] - height;
		}
		else if (verticalAlignment == ALIGN_CENTER) {
			yoffset = (layoutHeight - height + Margin[1]-Margin[3])/2;
		}
		else {
			yoffset = Margin[1];
			yscaler = (layoutHeight - Margin[3] - Margin[1])/height;
		}
	
		
		// setTranslate discards whatever outputTransform held. Scale and rotation pivot on
		// renderTransformOrigin, a fraction of the box: {0.5, 0.5} with width 100 and height 40
		// pivots at (50, 20). They come before the stretch and the offset, so the offset is never
		// scaled or rotated.
		outputTransform.setTranslate (-renderTransformOrigin[0]*width, -renderTransformOrigin[1]*height); 	// move center to origin of bitmap
		outputTransform.postScale(scale[0], scale[1]); 			// scale
		outputTransform.postRotate(rotation);						// rotate
		outputTransform.postTranslate(renderTransformOrigin[0]*width, renderTransformOrigin[1]*height);	// move center back to origin
		outputTransform.postScale(xscaler, yscaler);				// additional scaling
		outputTransform.postTranslate(xoffset, yoffset);			// final translation

		// The bounds are in local units before the transform is applied.
		outputBounds[0] = 0;
		outputBounds[1] = 0;
		outputBounds[2] = width;
		outputBounds[3] = height;
	}
}
