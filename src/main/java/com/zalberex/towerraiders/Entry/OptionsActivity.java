/*
 * Builds the landscape, full-screen options screen: it shows the build's version name from the
 * package manager, binds three checkboxes to stored boolean options, opens web pages and the
 * Credits activity from image buttons, and shows the player's kill count. Each checkbox is first
 * set from Options and only then given a listener that writes changes back. The audio box also
 * updates MenuMusicService.mAudioEnabled at once. onResume and onPause add and release a
 * MenuMusicService play reference around each visible period.
 */
package com.zalberex.towerraiders.Entry;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Profile;
import com.zalberex.towerraiders.R;

/** Activity showing the game options, build number and links
 * */
public class OptionsActivity extends Activity {

	private Options mOptions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// requestWindowFeature must run before setContentView below, since Android throws if a
		// window feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_options);
		
		// These will let us read the current build number out of our manifest file
		PackageManager pm = this.getPackageManager();
		String build;  		
		PackageInfo pi;
		try {
			// Flags 0 asks only for basic package data, which includes versionName; a package name
			// the manager can't resolve lands in the catch, and the label then reads Unknown.
			pi = pm.getPackageInfo(App.Package(),0);
			build = pi.versionName;
		} catch (NameNotFoundException e) {
			build = "Unknown";
		}
		
		// Next set the build number text
		TextView tv = (TextView) findViewById(R.id.text_build_number);
		tv.setText(build);
		
		ImageButton button = (ImageButton) findViewById(R.id.options_button_forums);
        button.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		startActivity(new Intent(Intent.ACTION_VIEW,
        				Uri.parse("http://forum.example")));
        	}
        });       
        
        ImageButton credits = (ImageButton) findViewById(R.id.options_button_credits);
        credits.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		startActivity(new Intent(getApplicationContext(), Credits.class));
        	}
        });
        
        // One Options instance is shared by all three checkbox listeners through this field.
        mOptions = new Options(this);        
        
    	CheckBox checkbox = (CheckBox) findViewById(R.id.options_enableAudio);
    	// Option index 0 is the audio flag. MenuMusicService.mAudioEnabled follows it at once,
    	// and TowerEntry reads the same index into it when it starts again.
    	checkbox.setChecked(mOptions.getBool(Options.AUDIO_ENABLED));
    	checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			mOptions.setBool(Options.AUDIO_ENABLED,isChecked);
    			MenuMusicService.mAudioEnabled = isChecked;
    		}
    	});
    	
    	CheckBox fairFFcheckbox = (CheckBox) findViewById(R.id.options_enableFairFF);
    	// The checked state is set before the listener is attached, so loading the stored value
    	// does not fire onCheckedChanged and write it straight back; the same order holds for the
    	// other two boxes.
    	fairFFcheckbox.setChecked(mOptions.getBool(Options.FAIRFF_ENABLED));
    	fairFFcheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			mOptions.setBool(Options.FAIRFF_ENABLED,isChecked);   				
    		}
    	});
    	
    	
    	CheckBox confirmRecycle = (CheckBox) findViewById(R.id.options_confirmRecycle);
    	confirmRecycle.setChecked(mOptions.getBool(Options.CONFIRM_RECYCLE));
    	confirmRecycle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton BtnView, boolean isChecked) {
    			mOptions.setBool(Options.CONFIRM_RECYCLE, isChecked);
    			}
    		});
    	
		ImageButton facebook = (ImageButton) findViewById(R.id.options_button_facebook);
		facebook.setOnClickListener(new OnClickListener(){		    
			public void onClick(View v) {	        		
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://social.example/pages/game/100000000000")));	        		
		 	}	        
		});       
	    
	    ImageButton get_help = (ImageButton) findViewById(R.id.options_button_help);
		get_help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	        		
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://forum.example/viewtopic.php?f=18&t=99")));
				}
			});
		
		Profile profile = new Profile(getApplicationContext());
		TextView kills = (TextView) findViewById(R.id.options_kills);
		Resources res = getResources();
		// The label and the count are joined with one space, so a label of Kills: and 12 kills
		// gives Kills: 12.
		kills.setText(new StringBuilder(res.getString(R.string.label_options_kills)).append(" ").append(profile.getKills()).toString());
		
	}
	
	@Override
	 public void onResume() {
	  super.onResume();
	  // Each resume adds one play reference that onPause releases. When moving here from the main
	  // menu, its onPause runs before this onResume, so the release and the add alternate rather
	  // than stacking.
	  MenuMusicService.addPlayRef();
	 }
	
	@Override
	 public void onPause() {
	     super.onPause();
	     MenuMusicService.releasePlayRef();
	 }
}
