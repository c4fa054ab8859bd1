/*
 * Draws an open polyline under the node's total transform, then renders its children. setPoints
 * expands the flat x,y list into separate segments because Canvas.drawLines takes four floats per
 * segment.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A class to render a path of connected line segments
 */
public class SGPath extends SGNode
{
	float[] mPoints;
	int mColor;
	
	public SGPath(SGNode parent, Matrix m, int color, float[] points)
	{
		super(parent, m);
		setPoints(points);
		mColor = color;
	}
	
	public void setPoints(float[] points) {
		// E.g. 4 points (8 floats) give 3 segments and 12 floats; fewer than 2 points keep the
		// previous segments, and an odd trailing float is dropped.
		int line_count = (points.length/2) - 1;
		if (line_count < 1)
			return;
		mPoints = new float[4*line_count];

		for (int i = 0, pt=0, ln=0; i < line_count; i++, pt += 2, ln += 4) {
			mPoints[ln+0] = points[pt+0];
			mPoints[ln+1] = points[pt+1];
			mPoints[ln+2] = points[pt+2];
			mPoints[ln+3] = points[pt+3];
		}
		
	}
	
	public void Render(Canvas c)
	{
		if (mPoints == null)
			return;
		
		Paint p = new Paint();
		
		// setMatrix replaces the canvas matrix, so it is saved and restored around the draw.
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.setMatrix(GetMatrixRef());
		
		p.setColor(mColor);
		
		c.drawLines(mPoints, p);
		
		c.restore();
		
		super.Render(c);
	}

	public void setColor(int color)
	{
		mColor = color;
	}

}
