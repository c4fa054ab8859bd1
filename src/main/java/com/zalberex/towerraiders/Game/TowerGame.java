/*
 * Runs one level of the tower game as an Android activity. It builds a GameState either from a
 * saved game or from the level and difficulty in the Intent, and hands it to the GameView. It also
 * hosts the dialogs for building, inspecting, upgrading and recycling towers, and for pause,
 * victory and defeat. Dialog and menu choices are wrapped in BaseUI.HitListener objects and passed
 * to GameView.submitHit rather than changing GameState in the click handler. The game reports
 * resources back through setResourceCount, which keeps buy and upgrade buttons enabled only when
 * they are affordable. mPlayState is re-applied in onStart, and onPause always pauses the game and
 * saves it through the player Profile.
 */
package com.zalberex.towerraiders.Game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Entry.Options;
import com.zalberex.towerraiders.Profile;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.TowerFactory;
import com.zalberex.towerraiders.UI.BaseUI;
import com.zalberex.towerraiders.UI.StatsBar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TowerGame extends Activity
{
	private GameView mGameView;
    private GameState mGameState;
    private Dialog mTowerStatusDialog;
    private Dialog mTowerBuildDialog;
    /**
     * Towers offered by the open build dialog, kept so setResourceCount can re-check each slot's
     * cost while the dialog stays up. Null until the build dialog is first shown.
     */
    private TowerFactory.TowerDesc mBuildTowers[];
    /**
     * Cost of the upgrade offered in the status dialog, or -1 when the tower has no upgrade. Only
     * values above zero make setResourceCount re-evaluate the upgrade button, so both 0 and -1
     * leave it untouched.
     */
    private int mTowerStatusUpgradeResourcesRequired = 0;
    /**
     * The pause dialog; its dismiss listener resumes play only if mPlayState is still
     * state_paused.
     */
    private Dialog mPauseUI = null;
    /**
     * Non-null only while the confirm-recycle option was on at the last onStart; showTowerStatusUI
     * uses that to choose between recycling at once or confirming first.
     */
    private Dialog mRecycleConfirm = null;
    
	/**
	 * Screen-dim wake lock, acquired in onResume and released in onPause so the two calls stay
	 * paired.
	 */
	private PowerManager.WakeLock mWakeLock;
	private Profile mPlayerProfile;

    /**
     * Fair fast-forward option, reread from Options on every onStart; static, so it can be read
     * without an instance of this activity.
     */
    public static boolean mFairFF;

    /**
     * Values for mPlayState. The field defaults to 0, which matches none of them, so onStart
     * re-applies nothing until a state has been set.
     */
    public static final int state_fast_forward = 3;
    public static final int state_paused = 2;
    public static final int state_play = 1;
    /**
     * Values for mZoomState; onPrepareOptionsMenu disables zoom out at state_zoom_min and zoom in
     * at state_zoom_max.
     */
    public static final int state_zoom_min = 2;
    public static final int state_zoom_max = 1;
    public static final int state_zoom_neutral = 0;
    public int mPlayState;
    public int mZoomState;
    public Handler mUIHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        // A saved instance state means the activity is being recreated. Setting state_paused here
        // makes onStart call pause(), which shows the pause dialog instead of resuming play at
        // once.
        if ( savedInstanceState != null )
        {
        	if ( savedInstanceState.getBoolean("wasRunning", false) )
        	{
            	mPlayState = TowerGame.state_paused;
        	}
        }
        
        // Initialised before the Profile is built so that App is set up for everything created
        // after it.
        App.Init(this.getApplicationContext());
        mPlayerProfile = new Profile(this.getApplicationContext());
        
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, which is done below, or Android
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TowerRaidersGame");
        
        mUIHandler = new Handler();
        
        setContentView(R.layout.game);

        mGameView = (GameView) findViewById(R.id.gameview);

        mTowerStatusDialog = new Dialog(this);
        mTowerStatusDialog.setContentView(R.layout.tower_status);
        mTowerStatusDialog.setCanceledOnTouchOutside(true);

        mTowerBuildDialog = new Dialog(this);
        mTowerBuildDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTowerBuildDialog.setContentView(R.layout.tower_build);
        mTowerBuildDialog.setCanceledOnTouchOutside(true);

        mPauseUI = new Dialog(this);
        mPauseUI.setContentView(R.layout.popup_pause);
        mPauseUI.setTitle(R.string.label_paused);
		// play() and fast_forward() change mPlayState before they dismiss this dialog, so the
		// check below fails for them and play is not started a second time. Only a dismissal by
		// the user while paused resumes the game.
		mPauseUI.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
				if (mPlayState == TowerGame.state_paused)
				{
					mPlayState = TowerGame.state_play;
					mGameView.play();
				}
			}
		});
	    boolean didStart = false;	    
	    Intent intent = getIntent();
	    String level = intent.getStringExtra("level");
	    int diff = intent.getIntExtra("difficulty", 0);
		// A saved game takes priority over the level in the Intent. If the profile has one, it is
		// loaded even when a level was passed.
		FileInputStream fs = mPlayerProfile.getSavedGameForRead();
	    if ( fs != null)
	    {
	    	// Restore game
	    	didStart = LoadGame(fs);
	    	try
	    	{
	    		fs.close();
	    	}
	    	catch (IOException e)
	    	{
	    	}
	    } 
	    else if ( level != null )
	    {
	    	// Start new game
	        NewGame(level, diff);
	        didStart = true;
	    }
		// Neither a loadable save nor a level name was found. With no GameState there is nothing
		// to run, so the activity closes.
		if ( !didStart )
		{
			App.Log("Failed to get it goin' on.");
			finish();
		}
    }
    
    /**
     * Fills the eight fixed slots of the build dialog by position. Slot i is shown only if
     * availableTowers has more than i entries, and it takes its type and cost from that entry, not
     * from the slot's layout name. For example, with 3 towers the minigun, cannon and laser slots
     * are shown and the other five are GONE. availableTowers must not be null, because its length
     * is read directly.
     */
    public void showTowerBuildUI(final MountPoint focus, TowerFactory.TowerDesc[] availableTowers)
    {
        if (mTowerStatusDialog != null && mTowerStatusDialog.isShowing())
        {
            mTowerStatusDialog.dismiss();
        }
        // Kept so that setResourceCount can refresh the same slots if the resource count changes
        // while this dialog is open.
        mBuildTowers = availableTowers;
        int numTowers = mBuildTowers.length;
        
        ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_minigun);

        TextView costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_minigun_cost);
        TextView nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_minigun_name);
        
        if ( numTowers >= 1 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[0].mType));
            // A slot is enabled when cost <= mResourcesShadow. With 100 resources, a tower costing
            // 100 is buyable and one costing 101 is greyed out.
            button.setEnabled(availableTowers[0].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[0].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }
        
        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_cannon);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_cannon_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_cannon_name);
        
        if ( numTowers >= 2 ) 
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[1].mType));
            button.setEnabled(availableTowers[1].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[1].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }
        
        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_laser);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_laser_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_laser_name);
        
        if ( numTowers >= 3 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[2].mType));
            button.setEnabled(availableTowers[2].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[2].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }

        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_slow);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_slow_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_slow_name);
        
        if ( numTowers >= 4 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[3].mType));
            button.setEnabled(availableTowers[3].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[3].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }

        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_fire);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_fire_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_fire_name);
        
        if ( numTowers >= 5 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[4].mType));
            button.setEnabled(availableTowers[4].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[4].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }
        
        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_mortar);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_mortar_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_mortar_name);
        
        if ( numTowers >= 6 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[5].mType));
            button.setEnabled(availableTowers[5].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[5].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }
        
        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_aa);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_aa_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_aa_name);
        
        if ( numTowers >= 7 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[6].mType));
            button.setEnabled(availableTowers[6].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[6].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }

        button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_resource);

        costText = (TextView) mTowerBuildDialog.findViewById(R.id.build_resource_cost);
        nameText = (TextView) mTowerBuildDialog.findViewById(R.id.build_resource_name);

        if ( numTowers >= 8 )
        {
            button.setOnClickListener(new BuildOnClick(focus, availableTowers[7].mType));
            button.setEnabled(availableTowers[7].mCost <= mResourcesShadow);
            costText.setText("" + availableTowers[7].mCost);
            button.setVisibility(View.VISIBLE);
            costText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
            costText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        }

        mTowerBuildDialog.show();
    }

    /**
     * Shows a tower's stats, its upgrade (if upgradeDesc is non-null) and its recycle value. Each
     * StatsBar is scaled against the TowerFactory maximums. The upgrade button is enabled from
     * mResourcesShadow and later refreshed by setResourceCount through
     * mTowerStatusUpgradeResourcesRequired.
     */
    public void showTowerStatusUI(final MountPoint focus,
                                  TowerFactory.TowerDesc unitDesc,
                                  TowerFactory.TowerDesc upgradeDesc)
    {
        if (mTowerBuildDialog != null && mTowerBuildDialog.isShowing())
        {
            // Never show both dialogs at once
            mTowerBuildDialog.dismiss();
        }
        mTowerStatusDialog.setTitle(unitDesc.mName);
        ImageView image = (ImageView) mTowerStatusDialog.findViewById(R.id.status_image_unit);
        image.setImageBitmap(mGameState.mLoader.LoadBitmap(unitDesc.mMenuSprite));                

        TextView text = (TextView) mTowerStatusDialog.findViewById(R.id.status_text_desc1);
        text.setText(unitDesc.mDesc);
        
        text = (TextView) mTowerStatusDialog.findViewById(R.id.status_text_unit_strong);
        text.setText(unitDesc.mStrongAgainst);
        
        text = (TextView) mTowerStatusDialog.findViewById(R.id.status_text_unit_weak);
        text.setText(unitDesc.mWeakAgainst);
        
        StatsBar stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_damage);
        stat.setValue(unitDesc.mFireDamage, TowerFactory.MAX_FIRE_DAMAGE);
        
        // Fire periods are in milliseconds; shown as shots per second
        final float MAX_FIRE_RATE = 1000.0f / TowerFactory.MIN_FIRE_PERIOD;
        // A fire period of 500 ms gives a rate of 1000 / 500 = 2 shots per second. The bar shows
        // that rate against the rate of the shortest allowed period.
        float rate = 1000.0f / unitDesc.mFirePeriod;
        stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_firerate);
        stat.setValue(rate, MAX_FIRE_RATE);
        
        stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_range);
        stat.setValue(unitDesc.mFireRange, TowerFactory.MAX_FIRE_RANGE);
        
        TextView upgradeCostText = (TextView) mTowerStatusDialog.findViewById(R.id.status_upgrade_cost);
        TextView upgradeNameText = (TextView) mTowerStatusDialog.findViewById(R.id.status_upgrade_name);
        ImageButton upgradeButton = (ImageButton) mTowerStatusDialog.findViewById(R.id.status_button_upgrade);
        if (upgradeDesc != null)
        {
            StatsBar upgradeStat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_damage);
            upgradeStat.setUpgradeValue(upgradeDesc.mFireDamage, TowerFactory.MAX_FIRE_DAMAGE);
            
            float upgradeRate = 1000.0f / upgradeDesc.mFirePeriod;
            upgradeStat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_firerate);
            upgradeStat.setUpgradeValue(upgradeRate, MAX_FIRE_RATE);
            
            // stat still refers to the range bar assigned above, so this sets the range upgrade
            // value.
            stat.setUpgradeValue(upgradeDesc.mFireRange, TowerFactory.MAX_FIRE_RANGE);
            
            String costString = getResources().getString(R.string.label_upgrade_cost);
            costString += upgradeDesc.mCost;
            upgradeCostText.setText(costString);
            upgradeCostText.setVisibility(View.VISIBLE);
            upgradeNameText.setText(upgradeDesc.mName);
            upgradeNameText.setVisibility(View.VISIBLE);
            // The upgrade type comes from unitDesc.mUpgrade, while the cost and stats shown come
            // from upgradeDesc.
            upgradeButton.setOnClickListener(new UpgradeOnClick(focus, unitDesc.mUpgrade));
            upgradeButton.setVisibility(View.VISIBLE);
            mTowerStatusUpgradeResourcesRequired = upgradeDesc.mCost;
            upgradeButton.setEnabled(mResourcesShadow >= mTowerStatusUpgradeResourcesRequired);
            // The upgrade button doubles as the thumbnail of the upgraded tower.
            image = (ImageView) mTowerStatusDialog.findViewById(R.id.status_button_upgrade);
            image.setImageBitmap(mGameState.mLoader.LoadBitmap(upgradeDesc.mThumbSprite));
        }
        else
        {
            stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_damage);
            // Upgrade values of zero clear any upgrade marks left on the bars from a tower shown
            // earlier, because the dialog is reused.
            stat.setUpgradeValue(0, 0);
            stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_firerate);
            stat.setUpgradeValue(0, 0);
            stat = (StatsBar) mTowerStatusDialog.findViewById(R.id.status_progress_range);
            stat.setUpgradeValue (0, 0);

            upgradeButton.setVisibility(View.INVISIBLE);
            // -1 stops setResourceCount from enabling the hidden upgrade button.
            mTowerStatusUpgradeResourcesRequired = -1;
            upgradeCostText.setVisibility(View.INVISIBLE);
            upgradeNameText.setVisibility(View.INVISIBLE);
        }

        TextView valueText = (TextView)
        	mTowerStatusDialog.findViewById(R.id.status_label_recycle);
        String valueStr = getResources().getString(R.string.label_recycle_value);
        valueStr += unitDesc.mValue;
        valueText.setText(valueStr);
	
        ImageButton button = (ImageButton) mTowerStatusDialog.findViewById(R.id.status_button_recycle);
		// mRecycleConfirm exists only when option 2 was on at the last onStart. Then recycling
		// first opens the confirm dialog instead of acting at once.
		if ( mRecycleConfirm == null )
		{
			button.setOnClickListener(new RecycleOnClick(focus));
		}
		else
		{
	        button.setOnClickListener(new ConfirmOnClick(focus));
		}
		
        mTowerStatusDialog.show();
	}
    
    // Last resource count reported by the game, used to enable the buy buttons
    private int mResourcesShadow = 0;
    
    /**
     * Records the latest resource count and re-evaluates every buy or upgrade button in whichever
     * dialog is currently showing. The same rule is used as when the dialogs were opened: a button
     * is enabled when cost <= count. Dialogs that are not showing are refreshed the next time they
     * are opened.
     */
    public void setResourceCount(int count)
    {
        mResourcesShadow = count;
        if (mTowerStatusDialog != null && mTowerStatusDialog.isShowing())
        {
            if (mTowerStatusUpgradeResourcesRequired > 0)
            {
                ImageButton button = (ImageButton) mTowerStatusDialog.findViewById(R.id.status_button_upgrade);
                button.setEnabled(mResourcesShadow >= mTowerStatusUpgradeResourcesRequired);
            }
        }
        if (mTowerBuildDialog != null && mTowerBuildDialog.isShowing() && mBuildTowers != null)
        {
            int numTowers = mBuildTowers.length;
            if ( numTowers >= 1 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_minigun);
                button.setEnabled(mBuildTowers[0].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 2 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_cannon);
                button.setEnabled(mBuildTowers[1].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 3 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_laser);
                button.setEnabled(mBuildTowers[2].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 4 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_slow);
                button.setEnabled(mBuildTowers[3].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 5 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_fire);
                button.setEnabled(mBuildTowers[4].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 6 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_mortar);
                button.setEnabled(mBuildTowers[5].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 7 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_aa);
                button.setEnabled(mBuildTowers[6].mCost <= mResourcesShadow);
            }
            if ( numTowers >= 8 )
            {
                ImageButton button = (ImageButton) mTowerBuildDialog.findViewById(R.id.build_button_resource);
                button.setEnabled(mBuildTowers[7].mCost <= mResourcesShadow);
            }
        }
    }
    
    /**
     * mGameView is paused even when no dialog can be shown. The dialog is skipped if it is already
     * up, or while the activity is stopped (mAppStopped), so a dialog is not shown over a stopped
     * activity.
     */
    public void pause()
    {
    	mPlayState = TowerGame.state_paused;
    	mGameView.pause();
        if (mPauseUI.isShowing() || mAppStopped) return;
        mPauseUI.show();
    }
    
    /**
     * Sets mPlayState before dismissing, so the pause dialog's dismiss listener sees state_play
     * and does not call mGameView.play() again.
     */
    public void play()
    {
    	mPlayState = TowerGame.state_play;
    	mGameView.play();
        if (mPauseUI.isShowing() == false || mAppStopped) return;
        mPauseUI.dismiss();
    }

    /**
     * As with play(), the new state is stored first, so dismissing the pause dialog does not drop
     * back to normal speed.
     */
    public void fast_forward()
    {
    	mPlayState = TowerGame.state_fast_forward;
    	mGameView.fast_forward();
        if (mPauseUI.isShowing() == false || mAppStopped) return;
        mPauseUI.dismiss();
    }

    /**
     * Created only when the level ends. onResume finishes the activity once either one exists, so
     * returning to a finished level leaves it.
     */
    Dialog mVictoryUI = null;
    Dialog mDefeatUI = null;
    
    /**
     * Closes any tower dialogs first so they cannot act on a level that is over. Both the
     * main-menu button and any dismissal of the dialog end the activity.
     */
    public void showVictoryUI(int crystals)
    {
		if (mTowerStatusDialog != null &&
			mTowerStatusDialog.isShowing() )
		{
			mTowerStatusDialog.dismiss();
		}
		if (mTowerBuildDialog != null &&
			mTowerBuildDialog.isShowing() )
		{
			mTowerBuildDialog.dismiss();
		}
		if (mRecycleConfirm != null &&
			mRecycleConfirm.isShowing())
	    {
			mRecycleConfirm.dismiss();
	    }
    
	    mVictoryUI = new Dialog(this);
	    mVictoryUI.setContentView(R.layout.popup_victory);
	    mVictoryUI.setTitle(R.string.label_victory);
	    
	    ImageButton button = (ImageButton) mVictoryUI.findViewById(R.id.victory_button_main_menu);
	    button.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
		        TowerGame.this.finish();
			}
	    });

	    mVictoryUI.setOnDismissListener(new DialogInterface.OnDismissListener()
	    {
			public void onDismiss(DialogInterface arg0)
			{
		        TowerGame.this.finish();
			}
		});

	    // The first three stars are always full. Star four is full at 4 or more, half above 3, and
	    // empty otherwise; star five works the same with 5 and 4. For example, 3.5 stars gives
	    // half and empty, and 4.5 gives full and half.
	    float stars = Profile.computeStarsFromCrystalCount(crystals);
	    
	    ImageView  star = (ImageView ) mVictoryUI.findViewById(R.id.victory_star_1);
	    star.setImageResource(R.drawable.star_1);
	    
	    star = (ImageView ) mVictoryUI.findViewById(R.id.victory_star_2);
	    star.setImageResource(R.drawable.star_1);

	    star = (ImageView ) mVictoryUI.findViewById(R.id.victory_star_3);
	    star.setImageResource(R.drawable.star_1);

	    star = (ImageView ) mVictoryUI.findViewById(R.id.victory_star_4);
	    if ( stars >= 4.0f ) star.setImageResource(R.drawable.star_1);
	    else if( stars > 3.0f ) star.setImageResource(R.drawable.star_half);
	    else star.setImageResource(R.drawable.star_0);

	    star = (ImageView ) mVictoryUI.findViewById(R.id.victory_star_5);
	    if ( stars >= 5.0f ) star.setImageResource(R.drawable.star_1);
	    else if( stars > 4.0f ) star.setImageResource(R.drawable.star_half);
	    else star.setImageResource(R.drawable.star_0);
	    
	    mVictoryUI.show();
    }
    
    /**
     * msg is a string resource name, not display text. It is looked up with getIdentifier, and an
     * unknown name is only logged, leaving the layout's default text.
     */
    public void showDefeatUI(String msg)
    {
		if (mTowerStatusDialog != null &&
			mTowerStatusDialog.isShowing() )
		{
			mTowerStatusDialog.dismiss();
		}
		if (mTowerBuildDialog != null &&
			mTowerBuildDialog.isShowing() )
		{
			mTowerBuildDialog.dismiss();
		}
		if (mRecycleConfirm != null &&
			mRecycleConfirm.isShowing())
	    {
			mRecycleConfirm.dismiss();
	    }

        mDefeatUI = new Dialog(this);
        mDefeatUI.setContentView(R.layout.popup_defeat);
        mDefeatUI.setTitle(R.string.label_defeat);

        ImageButton button = (ImageButton) mDefeatUI.findViewById(R.id.defeat_button_main_menu);
        button.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                TowerGame.this.finish();
            }
        });

        button = (ImageButton) mDefeatUI.findViewById(R.id.defeat_button_help);
        button.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                Intent pageLink = new Intent(Intent.ACTION_VIEW, 
        					                 Uri.parse("http://forum.example/viewtopic.php?f=18&t=99"));
                startActivity(pageLink);
            }
        });

        mDefeatUI.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
		        TowerGame.this.finish();
			}
		});
        
		if ( msg != null )
		{
	        int resource = this.getResources().getIdentifier(msg, "string", App.Package());
	        if ( resource != 0 )
	        {
		        TextView tv = (TextView) mDefeatUI.findViewById(R.id.defeat_text_desc);
		        tv.setText(resource);
	        }
	        else
	        {
	        	App.Log("Missing string resource: " + msg);
	        }
	        LinearLayout layout = (LinearLayout) mDefeatUI.findViewById(R.id.defeat_root);
	        // The text length may have changed, so the root is laid out again before the dialog is
	        // shown.
	        layout.requestLayout();
		}
        
        mDefeatUI.show();
    }

    MenuItem mMenuPause;
    MenuItem mMenuPlay;
    MenuItem mMenuFastForward;
    MenuItem mMenuZoomIn;
    MenuItem mMenuZoomOut;
    
    /**
     * The items are kept in fields so onPrepareOptionsMenu can enable or disable them each time
     * the menu opens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        
       mMenuPause = menu.add(this.getResources().getString(R.string.pause));
       mMenuPause.setOnMenuItemClickListener(new pauseListener());
       mMenuPause.setIcon(R.drawable.icon_pause);
       
       mMenuPlay = menu.add(this.getResources().getString(R.string.play));
       mMenuPlay.setOnMenuItemClickListener(new playListener());
       mMenuPlay.setIcon(R.drawable.icon_play);
       
       mMenuFastForward = menu.add(this.getResources().getString(R.string.fast_forward));
       mMenuFastForward.setOnMenuItemClickListener(new ffListener());
       mMenuFastForward.setIcon(R.drawable.icon_fast_forward);
       
       mMenuZoomOut = menu.add(this.getResources().getString(R.string.zoom_out));
       mMenuZoomOut.setOnMenuItemClickListener(new zoomOutListner());
       mMenuZoomOut.setIcon(R.drawable.icon_zoom_out);

       mMenuZoomIn = menu.add(this.getResources().getString(R.string.zoom_in));
       mMenuZoomIn.setOnMenuItemClickListener(new zoomInListner());
       mMenuZoomIn.setIcon(R.drawable.icon_zoom_in);
       
       return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Each play-state item is disabled while that state is current, so choosing it is never a
    	// no-op.
    	mMenuPause.setEnabled(mPlayState != TowerGame.state_paused);
    	mMenuPlay.setEnabled(mPlayState != TowerGame.state_play);
    	mMenuFastForward.setEnabled(mPlayState != TowerGame.state_fast_forward);
    	mMenuZoomOut.setEnabled(mZoomState != TowerGame.state_zoom_min);
    	mMenuZoomIn.setEnabled(mZoomState != TowerGame.state_zoom_max);
    	
    	return true;
    }
    
    /**
     * Builds a tower of mType at mFocus. The build is passed to the game view as a HitListener
     * rather than run on mGameState inside the click, then the build dialog is closed.
     */
    class BuildOnClick implements View.OnClickListener 
    {
        BuildOnClick(MountPoint focus, int unitType)
        {
            mFocus = focus;
            mType = unitType;
        }
        public void onClick(View v) 
        {
            BaseUI.HitListener hl = new BaseUI.HitListener() 
            {
                public void Action()
                {
                    mGameState.buildTower(mFocus, mType);
                }
            };
            mGameView.submitHit(hl);
            if (mTowerBuildDialog.isShowing())
            {
                mTowerBuildDialog.dismiss();
            }
        }
        MountPoint mFocus;
        int mType;
    }

    /**
     * Recycles the tower at mFocus. It is used either directly on the status dialog or as the
     * confirm dialog's yes action, so it closes whichever of the two dialogs is open.
     */
    class RecycleOnClick implements View.OnClickListener 
    {
        RecycleOnClick(MountPoint focus)
        {
            mFocus = focus;
        }
        public void onClick(View v)
        {
            BaseUI.HitListener hl = new BaseUI.HitListener() 
            {
                public void Action()
                {
                    mGameState.recycleTower(mFocus);
                }
            };
            mGameView.submitHit(hl);
            if (mTowerStatusDialog.isShowing())
            {
                mTowerStatusDialog.dismiss();
            }
            if (mRecycleConfirm != null && mRecycleConfirm.isShowing())
            {
            	mRecycleConfirm.dismiss();
            }
        }
        MountPoint mFocus;
    }

    /**
     * Rebinds the confirm dialog's yes button on every click, so the confirmation always recycles
     * the tower whose status dialog was just open, not an earlier one.
     */
    class ConfirmOnClick implements View.OnClickListener 
    {
        ConfirmOnClick(MountPoint focus)
        {
            mFocus = focus;
        }
        public void onClick(View v)
        {
            ImageButton button = (ImageButton) mRecycleConfirm.findViewById(R.id.confirm_recycle_yes);
            button.setOnClickListener(new RecycleOnClick(mFocus));
            
			if ( mTowerStatusDialog.isShowing() )
			{
				mTowerStatusDialog.dismiss();
			}
			if ( mRecycleConfirm != null )
			{
				mRecycleConfirm.show();
			}
        }
        MountPoint mFocus;
    }

    /**
     * mType is the target type taken from the current tower's mUpgrade. The change runs through
     * submitHit like a build.
     */
    class UpgradeOnClick implements View.OnClickListener
    {
        UpgradeOnClick(MountPoint focus, int unitType)
        {
            mFocus = focus;
            mType = unitType;
        }
        public void onClick(View v)
        {
            BaseUI.HitListener hl = new BaseUI.HitListener() 
            {
                public void Action()
                {
                    mGameState.upgradeTower(mFocus, mType);
                }
            };
            mGameView.submitHit(hl);
            if (mTowerStatusDialog.isShowing())
            {
                mTowerStatusDialog.dismiss();
            }
        }
        MountPoint mFocus;
        int mType;
    }
    
    private class pauseListener implements MenuItem.OnMenuItemClickListener
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            TowerGame.this.pause();
            return true;
        }
    }
    
    private class playListener implements MenuItem.OnMenuItemClickListener
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            TowerGame.this.play();
            return true;
        }
    }
    
    private class ffListener implements MenuItem.OnMenuItemClickListener
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            TowerGame.this.fast_forward();
            return true;
        }
    }

    private class zoomInListner implements MenuItem.OnMenuItemClickListener
    {
        public boolean onMenuItemClick(MenuItem item)
        {
        	if ( TowerGame.this.mGameView != null )
        	{
        		TowerGame.this.mGameView.submitHit(new zoomInHit());
        	}
            return true;
        }
    }
    
    /**
     * Runs through submitHit like tower actions, and does nothing if no GameState was created.
     */
    private class zoomInHit extends BaseUI.HitListener
    {
        public void Action()
        {
        	if ( TowerGame.this.mGameState != null )
        	{
        		TowerGame.this.mGameState.mCamera.zoomIn();
        	}
        }
    }
    
    private class zoomOutListner implements MenuItem.OnMenuItemClickListener
    {
        public boolean onMenuItemClick(MenuItem item)
        {
        	if ( TowerGame.this.mGameView != null )
        	{
        		TowerGame.this.mGameView.submitHit(new zoomOutHit());
        	}
            return true;
        }
    }
    
    private class zoomOutHit extends BaseUI.HitListener
    {
        public void Action()
        {
        	if ( TowerGame.this.mGameState != null )
        	{
        		TowerGame.this.mGameState.mCamera.zoomOut();
        	}
        }
    }
    
    /**
     * Starts true because dialogs cannot be shown before onStart. pause(), play() and
     * fast_forward() check it so they skip dialog changes while stopped.
     */
    private boolean mAppStopped = true;
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	mAppStopped = false;
    	// Re-applies the stored play state. After onPause has saved and paused the game, a stop
    	// and restart arrives here with state_paused and shows the pause dialog.
    	if ( mPlayState == TowerGame.state_paused)
    	{
    		pause();
    	}
        else if ( mPlayState == TowerGame.state_play)
        {
        	play();
        }
        else if ( mPlayState == TowerGame.state_fast_forward)
    	{
            fast_forward();
    	}
    	Options option = new Options(this);
    	// Option 1: fair fast forward
    	mFairFF = option.getBool(Options.FAIRFF_ENABLED);
        // Option 2: confirm before recycling a tower
        boolean confirm_recycle = option.getBool(Options.CONFIRM_RECYCLE);
        // A new confirm dialog is built on each start while the option is on. If the option is
        // turned off, the field is set to null and recycling happens without confirmation.
        if (confirm_recycle)
        {
            mRecycleConfirm = new Dialog(this);
            mRecycleConfirm.setContentView(R.layout.popup_confirm_recycle);
            mRecycleConfirm.setTitle(R.string.dialog_confirmation);
            mRecycleConfirm.setCanceledOnTouchOutside(true);
        }
        else
        {
            mRecycleConfirm = null;
        }
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	App.Init(this.getApplicationContext());
        if (mWakeLock != null)
        {
        	mWakeLock.acquire();
        }
        
        // A victory or defeat dialog exists only after the level ended, so resuming closes the
        // activity instead of showing the finished game.
        if (mDefeatUI != null ||
            mVictoryUI != null ) 
        {
        	finish();
        }
        if ( mGameState != null &&
        	 mGameState.mSoundManager != null )
        {
        	mGameState.mSoundManager.onResume();
        }
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Every pause of the activity stops the game and writes a save, so a later onCreate can
    	// restore the level from the profile.
    	mPlayState = TowerGame.state_paused;
    	mGameView.pause();
    	SaveGame();
        if (mWakeLock != null)
        {
        	mWakeLock.release();
        }
        if ( mGameState != null &&
       	 	 mGameState.mSoundManager != null )
        {
        	mGameState.mSoundManager.onPause();
        }
    }

    @Override
    protected void onStop()
    {
   		super.onStop();
   		mAppStopped = true;
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mWakeLock = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        // Marks that a game was running, which makes onCreate start the recreated activity paused.
        savedInstanceState.putBoolean("wasRunning", true);
    }
    
	/**
	 * Uses the same order as LoadGame: newStateBegin, then create the GameState, then newStateEnd
	 * with a margin listener bound to that state.
	 */
	public void NewGame(String sceneFile, int difficulty)
	{
		mGameView.newStateBegin();
		
		mGameState = new GameState(this, mGameView, mPlayerProfile);
		mGameState.New(sceneFile, difficulty);
		
		GameView.MarginListener listener = mGameView.new StateMarginListener(mGameState);

		if ( mGameState != null )
		{
			mGameView.newStateEnd(mGameState, listener);
		}
	}	
	
	public boolean LoadGame(FileInputStream fs)
	{
		boolean didLoad = true;
		mGameView.newStateBegin();

		mGameState = new GameState(this, mGameView, mPlayerProfile);
		DataInputStream dis = new DataInputStream(fs);
		// On a failed load mGameState is left null and newStateEnd is not called. onCreate then
		// sees false and finishes the activity.
		if ( mGameState.Load(dis) == false )
		{
			mGameState = null;
			didLoad = false;
		}
		else
		{
			GameView.MarginListener listener = mGameView.new StateMarginListener(mGameState);

			if (mGameState != null)
			{
				mGameView.newStateEnd(mGameState, listener);
			}
		}
		return(didLoad);
	}

	public void SaveGame()
	{
		// The profile is flushed even when there is no game to store.
		mPlayerProfile.flush();
		
		if ( mGameState != null )
		{
			boolean saved = true;
			FileOutputStream fs = mPlayerProfile.getSavedGameForWrite();
			if ( fs == null )
			{
				saved = false;
			}
			if ( saved == true )
			{
				try
				{
					DataOutputStream dos = new DataOutputStream(fs);
					saved = mGameState.Store(dos);
					fs.close();
				}
				catch(IOException e)
				{
					saved = false;
				}
			}
			
			// If the game cannot be written, the profile no longer marks a level in progress, so a
			// broken save is not offered for restoring later.
			if ( saved == false )
			{
				App.Log("Failed to save game!");
				mPlayerProfile.clearLevelInProgress();
			}
		}
	}
}
