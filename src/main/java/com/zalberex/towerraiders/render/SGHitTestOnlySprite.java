/*
 * Invisible scene-graph node that only answers hit tests: it draws nothing but keeps a transform
 * and a local rectangle. screenHitTest maps a screen point back through the inverted total
 * transform and checks it against that rectangle. The total transform comes from GetMatrixRef, so
 * moving an ancestor also moves the hit area.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;

public class SGHitTestOnlySprite extends SGSprite
{
	/**
	 * Local-space rectangle as {left, top, right, bottom}; the hit test uses strict comparisons,
	 * so a point exactly on an edge misses.
	 */
	private float[] mMargins;

	public SGHitTestOnlySprite(SGNode parent, GameState state,
			Matrix m, float[] margins) {
		super(parent, m);
		// Cloned so that later writes to the caller's array don't move the hit area.
		mMargins = margins.clone();
	}

	public SGHitTestOnlySprite(
			SGNode parent, GameState state, int resource,
			int canvasWidth, int canvasHeight,
			int horizontalAlignment, int verticalAlignment,
			float[] Margin,
			float height, float width,

			float rotation,
			float[] renderTransformOrigin,
			float[] scale)
	{
		super(parent, null);
		
		
		float xoffset=0, yoffset=0;
		float xscaler=1, yscaler=1;
		
		
		// ALIGN_LEFT equals ALIGN_TOP (1), ALIGN_RIGHT equals ALIGN_BOTTOM (3) and ALIGN_CENTER is
		// 2; any other value stretches, e.g. canvasWidth 800, margins 10 and 30, width 380 gives
		// xscaler (800-30-10)/380 = 2.
		if (horizontalAlignment == ALIGN_LEFT) {
			xoffset = Margin[0];
		}
		else if (horizontalAlignment == ALIGN_RIGHT) {
			xoffset = canvasWidth - Margin[2] - width;
		}
		else if (horizontalAlignment == ALIGN_CENTER) {
			xoffset = (canvasWidth - width + Margin[0]-Margin[2])/2;
		}
		else {
			xoffset = Margin[0];
			xscaler = (canvasWidth - Margin[2] - Margin[0])/width;
		}
		
		if (verticalAlignment == ALIGN_TOP) {
			yoffset = Margin[1];
		}
		else if (verticalAlignment == ALIGN_BOTTOM) {
			yoffset = canvasHeight - Margin[3] - height;
		}
		else if (verticalAlignment == ALIGN_CENTER) {
			yoffset = (canvasHeight - height + Margin[1]-Margin[3])/2;
		}
		else {
			yoffset = Margin[1];
			yscaler = (canvasHeight - Margin[3] - Margin[1])/height;
		}
	
		
		Matrix m = new Matrix();
		
		// The post calls apply in order: shift the origin point (fractions of width and height) to
		// zero, scale and rotate about it, shift back, then stretch, then place.
		m.postTranslate(-renderTransformOrigin[0]*width, -renderTransformOrigin[1]*height); 	// move center to origin of bitmap
		m.postScale(scale[0], scale[1]); 			// scale
		m.postRotate(rotation);						// rotate
		m.postTranslate(renderTransformOrigin[0]*width, renderTransformOrigin[1]*height);	// move center back to origin
		m.postScale(xscaler, yscaler);				// additional scaling
		m.postTranslate(xoffset, yoffset);			// final translation

		SetTransform(m);

		// The hit box is the unscaled width by height rectangle, because the transform already
		// carries all scaling and placement.
		mMargins = new float[4];
		mMargins[0] = 0;
		mMargins[1] = 0;
		mMargins[2] = width;
		mMargins[3] = height;
	}

	/**
	 * Both are no-ops because this sprite has no bitmap to draw.
	 */
	public void lazyRender(Canvas c, Matrix m)
	{}

	public void setBasisTransform(Matrix m)
	{}

	public boolean screenHitTest(float screenX, float screenY)
	{
		Matrix m = new Matrix();
		// If the total transform cannot be inverted, invert leaves m as identity, so the raw
		// screen point is tested.
		GetMatrixRef().invert(m);
		
		// mapPoints reads x,y pairs, so only one point is mapped and the third element is ignored.
		float[] in = { screenX, screenY, 1};
		float[] pt = {0, 0, 1};
		
		m.mapPoints(pt, in);
		
		if (pt[0] > mMargins[0] &&
				pt[0] < mMargins[2] &&
				pt[1] > mMargins[1] &&
				pt[1] < mMargins[3])
			return true;
		
		return false;
	}
	
	public float[] getMargins() { return mMargins; };
}
