/*
 * Shows details of the tower on a selected mount point and offers recycle, upgrade and cancel
 * buttons. During the superclass layout load, the hooks capture named text blocks and build three
 * Meter bars from named rectangles, and the constructor then binds recycle and Cancel. setFocus
 * fills text, sprites and meters from the tower factory's description and rebinds the upgrade
 * button on each call, so the window shows stale or empty values until it is called. Each action
 * works on the current focus and then pops the UI.
 */
package com.zalberex.towerraiders.UI;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.TowerFactory;
import com.zalberex.towerraiders.render.SGDynamicTextBlock;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGRect;
import com.zalberex.towerraiders.render.SGStaticSprite;
import com.zalberex.towerraiders.render.SGValueTextBlock;

public class TowerStatusUI extends TowerBaseUI {
	/**
	 * Mount point being inspected; ActionRecycle and ActionUpgrade read it when pressed, not when
	 * bound.
	 */
	MountPoint mFocus;

	SGDynamicTextBlock mUnitName;
	SGDynamicTextBlock mUnitDesc1;
	SGDynamicTextBlock mUnitDesc2;
	
	SGDynamicTextBlock mUnitStrongs;
	SGDynamicTextBlock mUnitWeaks;
	
	SGDynamicTextBlock mUnitUpgrade;
	SGValueTextBlock mUpgradeCostText;
	
	SGValueTextBlock mRecycleValueText;

	Meter mDamageMeter;
	Meter mRangeMeter;
	Meter mRateMeter;
	
	public TowerStatusUI(GameState the_state, String menuname)
	{
		super(the_state, menuname);
		
		// Button labels are HashMap keys and so case sensitive, unlike the equalsIgnoreCase
		// matching of text labels; a label missing from the layout is skipped.
		UIButton recycle = mButtons.get("recycle");
		if (recycle != null) {
			recycle.Bind(new ActionRecycle(this), null);
		}
		
		UIButton cancel = mButtons.get("Cancel");
		if (cancel != null) {
			cancel.Bind(new ActionCancel(), null);
		}
	}
	

	/**
	 * Runs inside the superclass constructor for each value text block; these fields have no
	 * initializers, so the assignment survives after super() returns.
	 */
	public void addDynamicValueText(SGValueTextBlock textNode, String label) {
		if (label.equalsIgnoreCase("upgrade_cost")) {
			mUpgradeCostText = textNode;
		}
		else if (label.equalsIgnoreCase("recycle_value")) {
			mRecycleValueText = textNode;
		}
	}
	
	protected void addDynamicText(SGDynamicTextBlock textNode, String label) {
		if (label.equalsIgnoreCase("unit_name")) {
			mUnitName = textNode;
		}
		else if (label.equalsIgnoreCase("unit_desc1")) {
			mUnitDesc1 = textNode;
		}
		else if (label.equalsIgnoreCase("unit_desc2")) {
			mUnitDesc2 = textNode;
		}
		else if (label.equalsIgnoreCase("strong_units")) {
			mUnitStrongs = textNode;
		}
		else if (label.equalsIgnoreCase("weak_units")) {
			mUnitWeaks = textNode;
		}
		else if (label.equalsIgnoreCase("upgrade_unit")) {
			mUnitUpgrade = textNode;
		}
	}

	protected void addRect(String Name, String Metadata, 
			int horizontalAlignment, int verticalAlignment, float[] Margin,
			float height, float width,
			float rotation, float[] renderTransformOrigin, float[] scale) {
		
		Matrix m=new Matrix();
		float[] margins=new float[4];
		// ComputeBounds fills m and margins from the layout, and the meter and all three of its
		// rectangles share them.
		SGNode.ComputeBounds(m, margins, mLayoutWidth, mLayoutHeight, horizontalAlignment, verticalAlignment, Margin, width, height, rotation, renderTransformOrigin, scale);

		if (Name.compareToIgnoreCase("fill_damage") == 0)
		{
			mDamageMeter = new Meter(sgnode, m, margins);
		}
		else if (Name.compareToIgnoreCase("fill_rate") == 0)
		{
			mRateMeter = new Meter(sgnode, m, margins);
		}
		else if (Name.compareToIgnoreCase("fill_range") == 0)
		{
			mRangeMeter = new Meter(sgnode, m, margins);
		}
	}

	public MountPoint getFocus() {
		return mFocus;
	}
	
	public void setFocus(MountPoint mp) {
		mFocus=mp;
		if (mFocus != null)
		{
			// A mount point with no tower leaves every field as the previous focus left it.
			if (mFocus.getTowerRef() != null) {
				//set up all the text on the window
				int type = mFocus.getTowerRef().getType();
				TowerFactory.TowerDesc desc = mState.mTowerFactory.getDesc(type);
				
				mRecycleValueText.setValue(mState.mTowerFactory.getRecycleValue(type));
				
				mUnitName.setText(mState.mContext.getResources().getString(desc.mName));
				mUnitDesc1.setText(mState.mContext.getResources().getString(desc.mDesc));
				
				mUnitStrongs.setText(mState.mContext.getResources().getString(desc.mStrongAgainst));
				mUnitWeaks.setText(mState.mContext.getResources().getString(desc.mWeakAgainst));
				
				SGStaticSprite sprite = mSprites.get("unit_sprite");				
				sprite.reloadBitmap(mState, desc.mMenuSprite);
				
				// A positive mUpgrade is the type this tower upgrades to; zero or less takes the
				// no-upgrade branch.
				if (desc.mUpgrade > 0)
				{
					TowerFactory.TowerDesc upgrade = mState.mTowerFactory.getDesc(desc.mUpgrade);
					
					mUnitUpgrade.setText(mState.mContext.getResources().getString(upgrade.mName));
					mUpgradeCostText.setValue(upgrade.mCost);
					
					sgnode.setDisabledLayerAlpha(60);
					
					UIButton button = mButtons.get("upgrade");
					// The upgrade button is enabled only while resources cover the upgrade type's
					// cost, which UIButton.Tick checks on every tick.
					button.Bind(new ActionUpgrade(this, desc.mUpgrade), new ResourceIsEnabled(desc.mUpgrade));
					
					SGStaticSprite s = mSprites.get("upgrade_sprite");
					s.reloadBitmap(mState, upgrade.mMenuSprite);
					
					mDamageMeter.setValues(desc.mFireDamage, upgrade.mFireDamage, TowerFactory.MAX_FIRE_DAMAGE);
					mRangeMeter.setValues(desc.mFireRange, upgrade.mFireRange, TowerFactory.MAX_FIRE_RANGE);
					// Rate is plotted as the inverse of the firing period, so a shorter period
					// fills more; e.g. period 0.5 with MIN_FIRE_PERIOD 0.25 gives 2 of a maximum
					// 4, half the bar.
					mRateMeter.setValues(1.0f / desc.mFirePeriod, 1.0f / upgrade.mFirePeriod, 1.0f / TowerFactory.MIN_FIRE_PERIOD);
				}
				else
				{
					UIButton button = mButtons.get("upgrade");
					// With no upgrade the button has no action, and NeverIsEnabled keeps it
					// disabled.
					button.Bind(null, new NeverIsEnabled());
					
					sgnode.setDisabledLayerAlpha(0);
					
					// Upgrade and base values are equal, so the upgrade bar has the same length as
					// the base bar drawn over it.
					mDamageMeter.setValues(desc.mFireDamage, desc.mFireDamage, TowerFactory.MAX_FIRE_DAMAGE);
					mRangeMeter.setValues(desc.mFireRange, desc.mFireRange, TowerFactory.MAX_FIRE_RANGE);
					mRateMeter.setValues(1.0f / desc.mFirePeriod, 1.0f / desc.mFirePeriod, 1.0f / TowerFactory.MIN_FIRE_PERIOD);
				}
			}
		}
		return;
	}
	
	public class ResourceIsEnabled extends UIButton.IsEnabled {
		int mCost;
		
		public ResourceIsEnabled(int type) {
			// The cost is read once, when the button is bound; Query only compares it with the
			// current resources.
			mCost=mState.mTowerFactory.getCost(type);
		}
		
		public boolean Query() {
			return mState.mResources >= mCost;
		}
	}
	
	public class NeverIsEnabled extends UIButton.IsEnabled {
		public boolean Query() {
			return false;
		}
	}
	
	public class ActionRecycle extends UIButton.Action {
		TowerStatusUI mUI;
		
		public ActionRecycle(TowerStatusUI the_ui) {
			mUI=the_ui;
		}
		
		/**
		 * The UI is popped even when there is no focus.
		 */
		public void Execute() {
			MountPoint mp = mUI.getFocus();
			if (mp != null) {
				mState.recycleTower(mp);
			}
			mState.popUI();
		}
	}

	public class ActionUpgrade extends UIButton.Action {
		TowerStatusUI mUI;
		int mType;
		
		public ActionUpgrade(TowerStatusUI the_ui, int type) {
			mUI=the_ui;
			mType=type;
		}
		
		public void Execute() {
			MountPoint mp = mUI.getFocus();
			if (mp != null) {
				mState.upgradeTower(mp, mType);
			}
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

	/**
	 * A bar made of three rectangles attached to Parent rather than to the Meter node: a
	 * full-length background, an upgrade bar and a base bar, the last two each as long as their
	 * value's share of the maximum.
	 */
	protected class Meter extends SGNode {
		protected float mBaseValue;
		protected float mUpgradeValue;
		protected float mMaxValue;
		protected SGRect mBase;
		protected SGRect mUpgrade;
		protected SGRect mEmpty;
		protected float[] mMargins;
		
		private final int baseColor = 0xFF20FF20;		
		private final int upgradeColor = 0xFFEFE701;	
		private final int emptyColor   = 0xFF404040;
		
		public Meter(SGNode Parent, Matrix m, float[] margins) {
			super(Parent, m);
			// Until setValues runs, all three rectangles keep the full margins passed to the
			// constructor.
			mBaseValue=1.0f;
			mUpgradeValue=1.0f;
			mMaxValue=1.0f;
			
			// Copied so that setExtents always scales from the original bounds, not from a bar
			// already shortened.
			mMargins=margins.clone();
			
			//order here matters! keep upgrade on the bottom and base on the top
			mEmpty=new SGRect(Parent, m, emptyColor, margins);
			mUpgrade=new SGRect(Parent, m, upgradeColor, margins);
			mBase=new SGRect(Parent, m, baseColor, margins);
		}
		
		public void setValues(float BaseValue, float UpgradeValue, float MaxValue) {
			mBaseValue=BaseValue;
			mUpgradeValue=UpgradeValue;
			mMaxValue=MaxValue;
			
			setExtents();
		}
		
		void setExtents() {
			float[] margins=mMargins.clone();
			
			//compute margins for upgrade quad margins
			margins[2] = margins[0] + (mUpgradeValue / mMaxValue)*(mMargins[2] - mMargins[0]);
			mUpgrade.setMargins(margins);
			
			margins[2] = margins[0] + (mBaseValue / mMaxValue)*(mMargins[2] - mMargins[0]);
			mBase.setMargins(margins);
		}
	}
}
