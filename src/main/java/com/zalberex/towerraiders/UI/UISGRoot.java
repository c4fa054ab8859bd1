/*
 * Draws the UI scene graph as two translucent layers: this root's own children plus nodes given to
 * AttachEnabledChild at mEnabledLayerAlpha, then nodes given to AttachDisabledChild at the lower
 * mDisabledLayerAlpha, on top.
 */
package com.zalberex.towerraiders.UI;

import android.graphics.Canvas;
import android.graphics.Color;

import com.zalberex.towerraiders.render.SGNode;

public class UISGRoot extends SGNode {
	float mWidth,mHeight;
	SGNode mEnabledLayerRoot = new SGNode(null,null);
	SGNode mDisabledLayerRoot = new SGNode(null,null);
	
	int mEnabledLayerAlpha = 170;
	int mDisabledLayerAlpha = 60;
	
	UISGRoot(){
		super(null,null);
	}
	
	
	public void SetExtents(float width, float height) {
		mWidth = width;
		mHeight = height;
	}
	
	@Override
	public void Render(Canvas c) {
		// A layer is drawn into its own offscreen buffer only when it has nodes, so the whole
		// layer fades as one image, at 170 of 255 by default.
		if(mEnabledLayerRoot != null && mEnabledLayerRoot.getChildrenRef()!=null && !mEnabledLayerRoot.getChildrenRef().isEmpty() ||
			mChildren != null && !mChildren.isEmpty()){
			c.saveLayerAlpha(null, mEnabledLayerAlpha, 0);
				c.drawColor(Color.TRANSPARENT);
				super.Render(c);
				mEnabledLayerRoot.Render(c);
			c.restore();
		}
		if(mDisabledLayerRoot != null && mDisabledLayerRoot.getChildrenRef()!=null && !mDisabledLayerRoot.getChildrenRef().isEmpty()){
			c.saveLayerAlpha(null, mDisabledLayerAlpha, 0);
				c.drawColor(Color.TRANSPARENT);
				mDisabledLayerRoot.Render(c);
			c.restore();
		}
	}
	
	/**
	 * Detaching first lets a node move from one layer to the other.
	 */
	public void AttachEnabledChild(SGNode node) {
		node.DetachFrom();
		node.AttachTo(mEnabledLayerRoot);
	}
	
	public void AttachDisabledChild(SGNode node) {
		node.DetachFrom();
		node.AttachTo(mDisabledLayerRoot);
		
	}
	public void setDisabledLayerAlpha(int alpha) {
		mDisabledLayerAlpha = alpha;
	}
	public void setEnabledLayerAlpha(int alpha) {
		mEnabledLayerAlpha = alpha;
	}
}
