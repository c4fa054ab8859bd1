package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Abstract Sprite base class
 */
public abstract class SGSprite extends SGNode
{
	/**
	 * Constructor
	 * @param parent Parent node
	 * @param m Initial transform
	 */
	public SGSprite(SGNode parent, Matrix m)
	{
		super(parent, m);
	}

	/**
	 * Each implementation returns {left, top, right, bottom} in local, untransformed units.
	 */
	public abstract float[] getMargins();

	/**
	 * This does nothing unless a subclass overrides it.
	 */
	public void setIK(int ik) {};
	
	/** 
	 * Render operation without drawing bitmap
	 * @param c Canvas to draw into
	 * @param m Transform
	 */
	public abstract void lazyRender(Canvas c, Matrix m);

	/**
	 * Pre concatenate this transform by given matrix
	 * @param m Other matrix
	 */
	public abstract void setBasisTransform(Matrix m);

	/** Perform a hit test against this bitmap
	 * @param screenX Screen X coordinate
	 * @param screenY Screen Y coordinate
	 * @return If screen coordinate match any of the current coordinates
	 */
	public abstract boolean screenHitTest(float screenX, float screenY);
};
