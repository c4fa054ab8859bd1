/*
 * Abstract base for a screen UI: touch handling, focus gain and loss, show and hide, plus a hit
 * action type.
 */
package com.zalberex.towerraiders.UI;

import android.view.MotionEvent;

public abstract class BaseUI {
	public static abstract class HitListener {
		public abstract void Action();
	};
	public abstract boolean OnTouch(MotionEvent event);
	public abstract void OnFocus();
	public abstract void OnFocusLost();
	public abstract void OnShow();
	public abstract void OnHide();
}
