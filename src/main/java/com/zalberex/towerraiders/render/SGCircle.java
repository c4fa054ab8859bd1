/*
 * Draws a filled circle in its own coordinate space, then renders its children.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class SGCircle extends SGNode
{
	float mCx;
	float mCy;
	float mRadius;

	int mColor;
	
	public SGCircle(SGNode parent, Matrix localTransformMatrix, int color, float cx, float cy, float radius) 
	{
		super(parent, localTransformMatrix);
		mColor = color;
		
		mCx = cx;
		mCy = cy;
		mRadius = radius;
	}
	
	public void Render(Canvas c) 
	{
		Paint p = new Paint();
		// The canvas matrix is saved and restored so the node's matrix does not carry over to
		// later draws; centre and radius are in node-local units.
		c.save(Canvas.MATRIX_SAVE_FLAG);
				
		c.setMatrix(GetMatrixRef());
			
		p.setColor(mColor);
		c.drawCircle(mCx, mCy, mRadius, p);
		c.restore();
	
		super.Render(c);
	}
	
	public void setColor(int color)
	{
		mColor = color;
	}
}
