/*
 * Full-screen landscape activity that shows the credits layout and holds a menu music reference
 * while in the foreground.
 */
package com.zalberex.towerraiders.Entry;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zalberex.towerraiders.R;

public class Credits extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // Hide Status Bar!
	    Window win = getWindow();
	    win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_credits);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with releasePlayRef in onPause, so references stay balanced across pause and
		// resume.
		MenuMusicService.addPlayRef();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		MenuMusicService.releasePlayRef();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
