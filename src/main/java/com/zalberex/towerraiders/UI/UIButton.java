package com.zalberex.towerraiders.UI;

import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.SGNode;

public class UIButton extends Tickable {

	private SGNode mSGNode;
	private UISGRoot mSGParent;
	private Tickable mTickableParent;
	
	// Action
	public abstract static class Action {
		public abstract void Execute();
	}
	// Enabled
	public abstract static class IsEnabled {
		public abstract boolean Query();
	}
	
	private Action mAction;
	private IsEnabled mIsEnabled;
	
	private boolean mEnabled = false;
	
	/**
	 * Starts disabled and is only ticked after OnShow attaches it to its parent.
	 */
	public UIButton(Tickable parent, SGNode node, UISGRoot sgparent) {
		super(null);
		mTickableParent = parent;

		//this is a dummy node we'll use to attach the UI SGNodes to, we can enable/disable it when
		//we toggle between enabled/disabled mode.  This ensures that all the child nodes are also enabled/disabled
		mSGNode = new SGNode(null, null);
		node.AttachTo(mSGNode);
		
		mSGParent = sgparent;
		
		this.Disable();
	}
	
	public void Bind(Action action, IsEnabled isEnabled) {
	
		mAction = action;
		mIsEnabled = isEnabled;
	}
	
	public void addSprite(SGNode node) {
		node.AttachTo(mSGNode);
	}
	
	/**
	 * Disabling first forces Tick to re-query and re-enable from a known state.
	 */
	public void OnShow() {
		Disable();
		Attach(mTickableParent);
	}
	
	public void OnHide() {
		Disable();
		Detach();
	}
	
	public boolean Hit(float ScreenX, float ScreenY) {
		boolean result = false;
		
		// A disabled button neither acts nor claims the hit. An enabled hit with no action still
		// returns true and stops the search.
		if (mEnabled && mSGNode.screenHit(ScreenX, ScreenY)) {
			if (mAction != null) {
				mAction.Execute();
			}

			result = true;
		}
		
		return result;
	}
	
	@Override
	public void Tick(float elapsedTime) {
		// With no IsEnabled callback, the button enables on its first tick.
		boolean isenabled = true;
		
		//query the callback associated with this ui button to see if it is enabled or disabled
		if (mIsEnabled != null) {
			isenabled = mIsEnabled.Query();
		}
		
		// The node is re-attached only on a state change, not on every tick.
		if (isenabled && !mEnabled) {
			Enable();
		}
		else if (!isenabled && mEnabled) {
			Disable();
		}
	}


	public void Enable() {
		mSGParent.AttachEnabledChild(mSGNode);
		mEnabled = true;
	}
	
	public void Disable() {
		mSGParent.AttachDisabledChild(mSGNode);
		mEnabled = false;
	}
	

}
