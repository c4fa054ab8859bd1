/*
 * Keeps sprites in a spatial tree and draws only those the tree reports for the device area.
 * Sprites attached before both device and world margins are set wait in a queue. setMargins builds
 * the BSPNode from the world margins once both are known and moves the queue into it; later
 * attachments go straight into the tree. Each Render refills renderSprites from the tree and draws
 * them through lazyRender with this node's matrix.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zalberex.towerraiders.App;

import java.util.Iterator;
import java.util.LinkedList;

public class SGBSPNode extends SGNode
{
	protected LinkedList<SGSprite> renderSprites;
	protected LinkedList<SGSprite> attachSprites;
	protected BSPNode bspRoot;	
	protected float[] mDeviceMargins;
	protected float[] mWorldMargins;

	public SGBSPNode(SGNode parent, Matrix localTransformMatrix) 
	{
		super(parent, localTransformMatrix);
		renderSprites = new LinkedList<SGSprite>();
		attachSprites = new LinkedList<SGSprite>();
		bspRoot = null;
	}
	
	public void setDeviceMargins(float[] margins)
	{
		// Cloned so later changes to the caller's array have no effect here.
		mDeviceMargins = margins.clone();
		setMargins();
	}


	public void setWorldMargins(float[] margins)
	{
		mWorldMargins = margins.clone();
		setMargins();
	}
	
	public void setMargins()
	{
		if (mWorldMargins == null || mDeviceMargins == null)
			return;
		// A later call only updates the margins that Render reads; the tree is built once.
		if (bspRoot != null)
		{
			App.Log("re-setting margins won't work!!");
			return;
		}
		bspRoot = new BSPNode(mWorldMargins);
		Iterator<SGSprite> it = attachSprites.iterator();
		while (it.hasNext())
			bspRoot.attachSGSprite(it.next());
		// The queue is dropped after the first build.
		attachSprites = null;
	}
	
	public void Render(Canvas c) 
	{
		// Until both margins are set there is no tree, and queued sprites are not drawn.
		if (bspRoot != null)
		{
			renderSprites.clear();
			Matrix m = new Matrix(GetMatrixRef());
			bspRoot.testEnqueueRender(m, mDeviceMargins, renderSprites);
			App.Log("TODO: Sort render list!! Count: " + renderSprites.size());
			for (SGSprite s : renderSprites)
				s.lazyRender(c, m);
		}
		super.Render(c);
	}
	
	public void attachSprite(SGSprite s)
	{
		if (bspRoot == null)
			attachSprites.add(s);
		else
			bspRoot.attachSGSprite(s);
	}
}
