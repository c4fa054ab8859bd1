/*
 * Runs the main menu. On create it reads the audio option, hands itself to MenuMusicService and
 * starts that service, sets up a landscape full-screen window, initialises the App singleton and
 * wires the options, new-game and trial-only buy buttons. onDestroy stops the service again.
 * onResume and onPause add and release a play reference around each visible period, and onPause
 * also flushes the player profile and writes its backup.
 */
package com.zalberex.towerraiders.Entry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Profile;
import com.zalberex.towerraiders.R;

/** Class that represents the game launching Activity
 * */
public class TowerEntry extends Activity {
	/**
	 * Holds the activity so that anonymous listeners, where this means the listener, can pass it
	 * as an Intent's Context.
	 */
	TowerEntry mThis;
	Dialog confirm = null;
	boolean mFairFF = false;
	Handler mHandler;
	Profile mPlayerProfile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		Options options = new Options(this); 
		// Set before startService so the flag is already in place when the service starts.
		MenuMusicService.mAudioEnabled = options.getBool(Options.AUDIO_ENABLED);
		
		// Hand this activity to the MenuMusicService and start the service
		try {
			// Any exception here is swallowed, so the menu still opens if the service can't be set
			// up or started.
			MenuMusicService.setMainActivity(this);
			Intent svc = new Intent(this, MenuMusicService.class);
			startService(svc);
		} catch (Exception e) {}
		
		// Get handler
		mHandler = new Handler();

		// Get object to configure window
		Window win = getWindow();

		// Full screen, no title bar
		win.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the Screen Orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Set up the app singleton!!!
		App.Init(this.getApplicationContext());

		mPlayerProfile = new Profile(getApplicationContext());
		
		// Inflate the main content view
		setContentView(R.layout.main);
        ImageButton optionsbtn = (ImageButton) findViewById(R.id.mainmenu_options);
        optionsbtn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		startActivity(new Intent(getApplicationContext(), OptionsActivity.class));
        	}
        });
        
        ImageButton newgame = (ImageButton) findViewById(R.id.mainmenu_newgame);
        newgame.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		startActivity(new Intent(mThis, LevelConfirm.class));
        	}
        });
        
        ImageButton buynow = (ImageButton) findViewById(R.id.mainmenu_buynow);
        // Hidden with GONE outside trial builds so it takes no layout space; only trial builds get
        // a click listener.
        buynow.setVisibility(App.IsTrial() ? View.VISIBLE : View.GONE);
        if (App.IsTrial())
        {
             buynow.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                     "market://details?id=" + App.GoldPackage())));
                 }
             });
        }

	}

	/** Cleanup called when activity destroyed */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent svc = new Intent(this, MenuMusicService.class);
		stopService(svc);
	}

	public void onStart() {
		super.onStart();
		// A new Profile on each start replaces the one from onCreate, so onPause flushes the
		// instance built for the current visible period.
		mPlayerProfile = new Profile(getApplicationContext());
		MenuMusicService.mAudioEnabled = new Options(this).getBool(Options.AUDIO_ENABLED);
	}

	public void onResume() {
		super.onResume();
		MenuMusicService.addPlayRef();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flush and the backup happen on every pause, before the play reference is released.
		mPlayerProfile.flush();
		mPlayerProfile.writeBackup();
		MenuMusicService.releasePlayRef();
	}
}
