/*
 * Text node that shows an integer and reformats its string only when the value changes.
 */
package com.zalberex.towerraiders.render;

import com.zalberex.towerraiders.Game.GameState;

/**
 * A class to render text
 */
public class SGValueTextBlock extends SGDynamicTextBlock
{
	int Value;

	public SGValueTextBlock(SGNode parent, GameState state,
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
		
		// Seeded with -1 so that setValue(0) differs from it and replaces the constructor text
		// with "0".
		Value = -1;
		
		setValue(0);
	}

	public void setValue(int value)
	{
		// Equal values are skipped, so repeated calls don't allocate a new string.
		if (value != Value) {
			setText(String.format("%d", value));
			Value = value;
		}
	}
}
