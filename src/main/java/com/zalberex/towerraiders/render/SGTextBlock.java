/*
 * Text node that measures its string with a bold Paint and builds a local transform placing it by
 * alignment and margins within a canvas area. Render draws the text at the local origin, which
 * Canvas treats as the left end of the baseline, so the vertical offsets position the baseline
 * rather than the top. Children render after the text.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zalberex.towerraiders.Game.GameState;

/**
 * A class to render text
 */
public class SGTextBlock extends SGNode
{
	/**
	 * Protected so that subclasses can replace the string without re-measuring it.
	 */
	protected String mText;
	protected Paint mPaint;
	
	SGTextBlock(SGNode parent, Matrix localTransform, String text)
	{
		super(parent, localTransform);
		mText = new String(text);
		mPaint = new Paint();
		// Fixed size 16; this constructor leaves the paint color at its default and uses
		// localTransform as given.
		mPaint.setTextSize(16f);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	public SGTextBlock(SGNode parent, GameState state,
			String text,
			int canvasWidth, int canvasHeight,
			float fontSize, int color,
			int horizontalAlignment, int verticalAlignment,
			float[] Margin,

			float rotation,
			float[] renderTransformOrigin,
			float[] scale)
	{
		super(parent, null);
		mText = new String(text);
		mPaint = new Paint();
		// The requested size is scaled by 1.5 before measuring, e.g. fontSize 20 draws at 30.
		mPaint.setTextSize(fontSize * 1.5f);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setColor(color);
		
		Rect rc = new Rect();
		// Bounds are measured once here; later text changes keep this width and height.
		mPaint.getTextBounds(text, 0, text.length(), rc);
		int width = rc.right - rc.left;
		int height = rc.bottom - rc.top;
		
		float xoffset=0, yoffset=0;
		float xscaler=1, yscaler=1;
		
		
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
			// Top alignment adds the text height to drop the baseline below the top margin; bottom
			// puts the baseline on the bottom margin, and center uses the area midpoint without
			// the height.
			yoffset = Margin[1] + height;
		}
		else if (verticalAlignment == ALIGN_BOTTOM) {
			yoffset = canvasHeight - Margin[3];
		}
		else if (verticalAlignment == ALIGN_CENTER) {
			yoffset = (canvasHeight + Margin[1]-Margin[3])/2;
		}
		else {
			yoffset = Margin[1] + height;
			// Stretch divides the free height by the text height, e.g. canvasHeight 480 with
			// margins 40 and 40 and text 20 high gives yscaler 20.
			yscaler = (canvasHeight - Margin[3] - Margin[1])/height;
		}
	
		
		Matrix m = new Matrix();
		
		m.postTranslate(-renderTransformOrigin[0]*width, -renderTransformOrigin[1]*height); 	// move center to origin of bitmap
		m.postScale(scale[0], scale[1]); 			// scale
		m.postRotate(rotation);						// rotate
		m.postTranslate(renderTransformOrigin[0]*width, renderTransformOrigin[1]*height);	// move center back to origin
		m.postScale(xscaler, yscaler);				// additional scaling
		m.postTranslate(xoffset, yoffset);			// final translation

		SetTransform(m);
	}

	public void Render(Canvas c)
	{
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.setMatrix(GetMatrixRef());
		// Drawn at (0,0) because all placement lives in the matrix.
		c.drawText(mText, 0, 0, mPaint);
		c.restore();
		
		super.Render(c);
	}
	
	public void setColor(int color) { mPaint.setColor(color); };

}
