/*
 * Draws a fixed 80 by 20 bar: a grey background, then the upgrade bar, then the unit bar on top.
 * Each bar is filled in proportion to value over max.
 */
package com.zalberex.towerraiders.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class StatsBar extends View {
	float upgradeValue;
	float upgradeMax;
	float unitValue;
	float unitMax;
	Paint mPaint = new Paint();

	static final float WIDTH = 80;
	static final float HEIGHT = 20;

	public StatsBar(Context context) {
		super(context);
	}

	public StatsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatsBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onDraw(Canvas c) {
		RectF rc = new RectF(0, 0, WIDTH, HEIGHT);

		mPaint.setColor(0xff575757);
		c.drawRect(rc, mPaint);

		// A max of 0 or less skips the bar. For example, unitValue 30 with unitMax 60 fills 40 of
		// the 80 pixels.
		if (upgradeMax > 0) {
			rc.right = (upgradeValue / upgradeMax) * WIDTH;

			mPaint.setColor(0xffAA5E26);
			c.drawRect(rc, mPaint);
		}

		if (unitMax > 0) {
			rc.right = (unitValue / unitMax) * WIDTH;

			mPaint.setColor(0xff26AA35);
			c.drawRect(rc, mPaint);
		}
	}

	/**
	 * Only stores the values; they are read on the next onDraw.
	 */
	public void setValue(float value, float maxvalue) {
		unitValue = value;
		unitMax = maxvalue;
	}

	public void setUpgradeValue(float value, float maxvalue) {
		upgradeValue = value;
		upgradeMax = maxvalue;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) WIDTH, (int) HEIGHT);
	}
}
