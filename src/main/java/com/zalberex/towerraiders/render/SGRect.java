/*
 * Fills one rectangle, given in local space as {left, top, right, bottom}, under the node's total
 * transform, then renders any children on top.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A class to render a filled rectangle
 */
public class SGRect extends SGNode
{
	
	int mColor;
	RectF mRect;
	
	public SGRect(SGNode parent, Matrix m, int color, float[] margins)
	{
		super(parent, m);
		mColor = color;
		mRect = new RectF();
		mRect.left = margins[0];
		mRect.top = margins[1];
		mRect.right = margins[2];
		mRect.bottom = margins[3];
	}
	
	/**
	 * Values are copied into the existing RectF, so the caller's array can be reused.
	 */
	public void setMargins(float[] margins) {
		mRect.left = margins[0];
		mRect.top = margins[1];
		mRect.right = margins[2];
		mRect.bottom = margins[3];
	}
	
	public void Render(Canvas c)
	{
		Paint p = new Paint();
		
		// Saving and restoring keeps this node's matrix from leaking into sibling draws.
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.setMatrix(GetMatrixRef());
		
		p.setColor(mColor);
		
		c.drawRect(mRect, p);
		
		c.restore();
		
		super.Render(c);
	}

	public void setColor(int color)
	{
		mColor = color;
	}

}
