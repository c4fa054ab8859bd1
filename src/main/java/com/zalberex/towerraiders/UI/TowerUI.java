/*
 * Tower build menu: binds four buttons to building one of four tower types on the focused mount
 * point, each enabled only while resources cover that type's cost, plus a cancel button. The
 * addDynamicValueText hook fills in the cost labels while the superclass loads the layout, and
 * every action pops the menu afterwards.
 */
package com.zalberex.towerraiders.UI;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.Tower;
import com.zalberex.towerraiders.render.SGValueTextBlock;

public class TowerUI extends TowerBaseUI {
	MountPoint mFocus;
		
	public TowerUI(GameState game_state, String menuname)
	{
		super(game_state, menuname);
		
		//set up some button stuff here as we know that label they have
		UIButton tower1 = mButtons.get("Tower1");
		if (tower1 != null) {
			tower1.Bind(new ActionBuild(this, Tower.MINIGUN1), new ResourceIsEnabled(game_state, Tower.MINIGUN1));
		}
		
		UIButton tower2 = mButtons.get("Tower2");
		if (tower2 != null) {
			tower2.Bind(new ActionBuild(this, Tower.CANNON1), new ResourceIsEnabled(game_state, Tower.CANNON1));
		}
		
		UIButton tower3 = mButtons.get("Tower3");
		if (tower3 != null) {
			tower3.Bind(new ActionBuild(this, Tower.LASER1), new ResourceIsEnabled(game_state, Tower.LASER1));
		}
		
		UIButton tower4 = mButtons.get("Tower4");
		if (tower4 != null) {
			tower4.Bind(new ActionBuild(this, Tower.SLOW1), new ResourceIsEnabled(game_state, Tower.SLOW1));
		}
		
		UIButton cancel = mButtons.get("Cancel");
		if (cancel != null) {
			cancel.Bind(new ActionCancel(), null);
		}
	}

	/**
	 * Called during the superclass constructor, after mState is set; the cost text is written once
	 * there and never refreshed.
	 */
	public void addDynamicValueText(SGValueTextBlock textNode, String label) {
		if (label.equalsIgnoreCase("Tower1")) {
			textNode.setValue(mState.mTowerFactory.getCost(Tower.MINIGUN1));
		}
		else if (label.equalsIgnoreCase("Tower2")) {
			textNode.setValue(mState.mTowerFactory.getCost(Tower.CANNON1));
		}
		else if (label.equalsIgnoreCase("Tower3")) {
			textNode.setValue(mState.mTowerFactory.getCost(Tower.LASER1));
		}
		else if (label.equalsIgnoreCase("Tower4")) {
			textNode.setValue(mState.mTowerFactory.getCost(Tower.SLOW1));
		}
	}

	/**
	 * Only stores the mount point; ActionBuild reads it when pressed.
	 */
	public void setFocus(MountPoint mp) {
		mFocus=mp;
		return;
	}
	
	public MountPoint getFocus() {
		return mFocus;
	}
	
	public class ResourceIsEnabled extends UIButton.IsEnabled {
		/**
		 * Its own copy of the game state, shadowing the enclosing UI's mState.
		 */
		GameState mState;
		int mCost;
		
		public ResourceIsEnabled(GameState game_state, int type) {
			mState = game_state;
			mCost=mState.mTowerFactory.getCost(type);
		}
		
		public boolean Query() {
			return mState.mResources >= mCost;
		}
	}
	
	public class ActionBuild extends UIButton.Action {
		TowerUI mUI;
		int mType;
		
		public ActionBuild(TowerUI the_ui, int type) {
			mUI=the_ui;
			mType=type;
		}
		
		/**
		 * With no focus nothing is built, but the menu still closes.
		 */
		public void Execute() {
			MountPoint mp = mUI.getFocus();
			if (mp != null) {
				mState.buildTower(mp, mType);
			}
			
			//now pop this menu to return to the game
			mState.popUI();
		}
	}

	public class ActionCancel extends UIButton.Action {
		public ActionCancel() {
		}

		public void Execute() {
			//just pop the menu window without doing anything
			mState.popUI();
		}
	}
}
