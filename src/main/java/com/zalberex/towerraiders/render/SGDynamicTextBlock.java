/*
 * Text node whose string can be swapped after construction; the parent constructor measures only
 * the initial text, so placement stays fixed afterwards.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Canvas;

import com.zalberex.towerraiders.Game.GameState;

/**
 * A class to render text
 */
public class SGDynamicTextBlock extends SGTextBlock
{

	public SGDynamicTextBlock(SGNode parent, GameState state,
			String text,
			int canvasWidth, int canvasHeight,
			float fontSize, int color,
			int horizontalAlignment, int verticalAlignment,
			float[] Margin,

			float rotation,
			float[] renderTransformOrigin,
			float[] scale
			)
	{
		super(parent, state, text, canvasWidth, canvasHeight,
				fontSize,
				color,
				horizontalAlignment, verticalAlignment,
				Margin,
				rotation,
				renderTransformOrigin,
				scale	);
		
	}

	/**
	 * Copies the string into the inherited field without re-measuring or rebuilding the transform,
	 * so new text is drawn from the same anchor as the original.
	 */
	public void setText(String text) { mText = new String(text); };

	public void Render(Canvas c)
	{
		super.Render(c);
	}

}
