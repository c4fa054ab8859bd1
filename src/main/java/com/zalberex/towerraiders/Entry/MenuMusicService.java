/*
 * Plays the looping main-menu track under a reference count that menu screens raise and lower with
 * addPlayRef and releasePlayRef. A Timer started in onCreate calls tick every 250 ms. tick creates
 * and starts the player when the count is positive and audio is enabled, and ramps the volume
 * toward the music stream's system level. When the count drops, it fades the volume to zero and
 * then releases the player. setMainActivity must have been called before the music first starts,
 * since the player and the audio manager come from that activity.
 */
package com.zalberex.towerraiders.Entry;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.zalberex.towerraiders.R;

import java.util.Timer;
import java.util.TimerTask;

public class MenuMusicService extends Service {
	private MediaPlayer mMediaPlayer;
	/**
	 * Context used to create the MediaPlayer and to read the music stream volume.
	 */
	private static Activity MAIN_ACTIVITY = null;
	private Timer timer = new Timer();
	private static final long UPDATE_INTERVAL = 250L;
	/**
	 * Number of menu screens currently wanting music; each addPlayRef needs a matching
	 * releasePlayRef.
	 */
	private static volatile int mPlayRef = 0;
	public static volatile boolean mAudioEnabled = true;
	
	/**
	 * Seconds for a full 0-to-1 volume ramp upward and downward.
	 */
	private static float fadeInPeriod = 4.0f, fadeOutPeriod = 6.0f;
	private float currentVolume, targetVolume;
	
	public static void setMainActivity(Activity activity) {
		MAIN_ACTIVITY = activity;
	}
	
	public static void addPlayRef() {
		mPlayRef++;
	}
	
	public static void releasePlayRef() {
		mPlayRef--;
	}
	
	public MenuMusicService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		_startService();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			}
			catch (Exception ignore) {
				
			}
			mMediaPlayer.release();
			
			mMediaPlayer = null;
		}
		
		_shutdownService();
	}
	
	private void _startService() {
		// Runs tick on the timer's own thread, starting at once and then every UPDATE_INTERVAL ms.
		timer.scheduleAtFixedRate(new TimerTask(){ public void run() {tick();}}, 0L, UPDATE_INTERVAL);
	}
	
	private void _shutdownService() {
		if (timer != null) timer.cancel();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void tick() {
		//////////////////////////////////////////////////////////////////
		// Handle case: It's time to start the music from the beginning //
		//////////////////////////////////////////////////////////////////
		if ((mMediaPlayer == null) && (mPlayRef > 0) && mAudioEnabled) {
			try {
				// MediaPlayer.create returns null on failure. The NullPointerException that
				// follows leaves no player, so the next tick tries again.
				mMediaPlayer = MediaPlayer.create(MAIN_ACTIVITY, R.raw.main_menu);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			}
			catch (NullPointerException ignore) {
				mMediaPlayer = null;
			}
			
			// New playback starts silent, and the fade steps below raise it.
			currentVolume = 0.0f;
			targetVolume = 0.0f;
		}
		
		if (mMediaPlayer != null) {
			////////////////////////////////////////////////////////////////////////////
			// Handle case: The player has left the menuing system -- shutdown music. //
			////////////////////////////////////////////////////////////////////////////
			if ((mPlayRef == 0) && (currentVolume == 0)) {
				try {
					mMediaPlayer.stop();
				}
				catch (Exception ignore) {
					
				}
				mMediaPlayer.release();
				
				mMediaPlayer = null;
			}
			/////////////////////////////////////////////////////////////////////
			// Handle case: The player has disabled audio. Stop audio and die. //
			/////////////////////////////////////////////////////////////////////
			else if (!mAudioEnabled) {
				try {
					mMediaPlayer.stop();
				}
				catch (Exception ignore) {
					
				}
				mMediaPlayer.release();
				
				mMediaPlayer = null;
			}
			
			////////////////////////////////////////////////////////////////////////
			// Handle fade in and fade out of volume to current volume threshold. //
			///////////////////////////////////////////////////////////////////////
				
			// Fade audio in if invoked, fade out if not
			if ((mPlayRef != 0) && mAudioEnabled) {

				// The target is the stream level as a fraction of its maximum, for example 9 of 15
				// gives 0.6. It is read only while the target is 0, which is just after playback
				// starts or after a fade-out has begun.
				if (targetVolume == 0.0f) {
					AudioManager audioManager = (AudioManager)MAIN_ACTIVITY.getSystemService(Context.AUDIO_SERVICE);
					float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					targetVolume = actualVolume / maxVolume;
				}
			}
			else {
				targetVolume = 0.0f;
			}
			
			/* Step the volume toward the target */
			if ((targetVolume > currentVolume) && (mMediaPlayer != null)) {
				// Each tick adds 250/4000 = 0.0625, so a ramp from 0 to 1 takes 16 ticks, or 4 s.
				currentVolume += (UPDATE_INTERVAL / (1000.0f * fadeInPeriod));
				
				if (currentVolume > targetVolume) {
					currentVolume = targetVolume;
				}
				
				try {
					mMediaPlayer.setVolume(currentVolume, currentVolume);
				}
				catch (Exception ignore) {
					
				}
			}
			else if ((targetVolume < currentVolume) && (mMediaPlayer != null)) {
				// Each tick subtracts 250/6000, about 0.042, so fading out from full volume takes
				// 24 ticks, or 6 s.
				currentVolume -= (UPDATE_INTERVAL / (1000.0f * fadeOutPeriod));
				
				if (currentVolume < targetVolume) {
					currentVolume = targetVolume;
				}
				
				try {
					mMediaPlayer.setVolume(currentVolume, currentVolume);
				}
				catch (Exception ignore) {
					
				}
			}
		}
	}
}
