/*
 * Plays game sound effects with one MediaPlayer per sound index, created only when the audio
 * option is on. mSoundPoolState marks the looping sounds that onResume should restart after
 * onPause. The aircraft and laser loops are reference counted, so overlapping users share one
 * looping player. The aircraft volume is ramped by Fader tickables attached to the game state's
 * tickable root and advanced on each game tick. initSounds must be called before any other method,
 * since it builds the arrays and fetches the audio service.
 */
package com.zalberex.towerraiders;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zalberex.towerraiders.Entry.Options;
import com.zalberex.towerraiders.Game.GameState;

public class SoundManager {
	
	/**
	 * These values index mSoundPoolMap and mSoundPoolState; count sizes both arrays, so a new
	 * sound needs an index below count and an addSound call in initSounds.
	 */
	public static final int fire_minigun = 0;
	public static final int fire_cannon = 1;
	public static final int fire_laser = 2;
	public static final int fire_mortar = 3;
	public static final int explosion = 4;
	public static final int wave_start = 5;
	public static final int aircraft = 6;
	public static final int count = 7; // number of entries
	
	/**
	 * Read once in initSounds; while it is false every player slot stays null.
	 */
	private boolean mAudioEnabled = false;
	
	/**
	 * Number of aircraft currently wanting the engine loop; the loop fades out only when this
	 * drops back to 0.
	 */
	int aircraftRefCount = 0;
	/**
	 * The current aircraft volume ramp; its volume seeds the next fade so the level doesn't jump
	 * when a fade reverses.
	 */
	Fader fader = null;
	
	/**
	 * Number of active ray shots; only the change from 0 to 1 and the return to 0 touch the laser
	 * player.
	 */
	int rayRefCount = 0;
	Fader rayFader = null;
	
	private MediaPlayer mSoundPoolMap[];
	/**
	 * True for loops that onResume should restart; one-shot sounds never set it.
	 */
	private boolean mSoundPoolState[];

	private AudioManager  mAudioManager;
	private Context       mContext;
	
	/**
	 * mSoundPoolState is left as it is, so onResume can still tell which loops to restart.
	 */
	public void onPause() {
		
		if ( mSoundPoolMap==null || mSoundPoolState==null) {
			return;
		}
		
        // For each mediaplayer in the pool, pause what's playing.
        for (int i = 0; i < count; ++i ) {
            MediaPlayer mp = mSoundPoolMap[i];
            if ( mp != null ) {
            	try {
	            	if ( mp.isPlaying() ) {
	            		mp.pause();
	            	}
            	}
            	catch (IllegalStateException e) {
            		App.Log("Media Player illegal state exception");
            	}
            }
        }
	}
	
	/**
	 * One-shot sounds cut off by onPause are not resumed, because only flagged players are
	 * started.
	 */
	public void onResume() {
		
		if ( ! mAudioEnabled || mSoundPoolMap==null || mSoundPoolState==null) {
			return;
		}
		
		// For each mediaplayer in the pool, resume what's playing.
        for (int i = 0; i < count; ++i ) {
            MediaPlayer mp = mSoundPoolMap[i];
            if ( mp != null ) {
            	try {
	            	if ( mSoundPoolState[i] == true ) {
	            		mp.start();
	            	}
            	}
            	catch (IllegalStateException e) {
            		App.Log("Media Player illegal state exception");
            	}
            }
        }
	}
	
	/**
	 * The audio option is read only here, so a later change takes effect on the next call.
	 */
	public void initSounds(Context theContext) { 

		Options options = new Options(theContext);
		mAudioEnabled = options.getBool(Options.AUDIO_ENABLED);

		mContext = theContext;
		mSoundPoolMap = new MediaPlayer[count];
		mSoundPoolState = new boolean[count];
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		addSound(fire_minigun, R.raw.fire_minigun);
		addSound(fire_cannon, R.raw.fire_cannon);
		addSound(fire_laser, R.raw.fire_laser);
		addSound(fire_mortar, R.raw.fire_mortar);
		addSound(explosion, R.raw.explosion);
		addSound(wave_start, R.raw.wave_start);
		addSound(aircraft, R.raw.aircraft);
	}

	/**
	 * With audio disabled the slot stays null, and the other methods skip null players.
	 */
	public void addSound(int index, int SoundID) 
	{ 
		if ( mAudioEnabled )
			mSoundPoolMap[index] = MediaPlayer.create( mContext, SoundID ); 
	} 

	/**
	 * The volume is the music stream's level scaled to 0–1; for example, level 9 of a maximum 15
	 * gives 0.6. A sound that is already playing is left alone, not restarted or overlapped.
	 */
	public void playSound(int index,int priority){

		if ( mAudioEnabled ) {
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 

			MediaPlayer mp = mSoundPoolMap[index];
			if ( mp != null ) {
				try {
					if ( mp.isPlaying() == false ) {
						mp.setVolume(streamVolume,streamVolume);
						mp.setLooping(false);
						mp.start();
					}
				}
				catch (IllegalStateException e) {
					App.Log("Media Player illegal state exception");
				}
			}
		} 
	} 

	/**
	 * Works like playSound but loops and flags the index for onResume; stopLoopedSound undoes
	 * both.
	 */
	public void playLoopedSound(int index,int priority,int handle){

		if ( mAudioEnabled ) {
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 

			MediaPlayer mp = mSoundPoolMap[index];
			if ( mp != null ) {
				try {
					if ( mp.isPlaying() == false ) {
						mp.setVolume(streamVolume,streamVolume);
						mp.setLooping(true);
						mp.start();

						mSoundPoolState[index] = true;
					}
				}
				catch (IllegalStateException e) {
					App.Log("Media Player illegal state exception");
				}
			}
		}
	} 

	/**
	 * Starts the engine loop with a 4-second fade-in to the stream volume when it is silent or
	 * fading out. If it is already fading in or steady, only the count changes.
	 */
	public void enterAircraft(GameState gameState) 
	{
		++aircraftRefCount;

		if ( mAudioEnabled ) {
			MediaPlayer mp = mSoundPoolMap[aircraft];
			// A fade-out still running is replaced by a fade-in, so the sound stays on.
			if ( mp != null && ( ! mp.isPlaying() || fader != null && fader.target == 0.0f ) ) {
				// Starting from the old fader's current volume (or 0 if there is none) avoids a
				// jump when a fade-out is reversed.
				float startVolume = 0;
				if ( fader != null ) {
					startVolume = fader.volume;
					fader.destroy();
				}

				float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 

				try {
					mSoundPoolMap[aircraft].setVolume(startVolume,startVolume);
					mSoundPoolMap[aircraft].setLooping(true);
					mSoundPoolMap[aircraft].start();

					// Fade it in to max volume.
					fader = new Fader(gameState,mSoundPoolMap[aircraft],startVolume,streamVolume,4.0f);

					// Loop the sound until it gets told to stop.
					mSoundPoolState[aircraft] = true;
				}
				catch (IllegalStateException e) {
					App.Log("Media Player illegal state exception");
				}
			}
		}
	}

	/**
	 * When the last aircraft leaves, the loop fades from its current volume to 0 over 8 seconds.
	 * It keeps looping meanwhile, and the fader pauses it at 0 so a later enterAircraft can start
	 * it again.
	 */
	public void exitAircraft(GameState gameState) 
	{
		--aircraftRefCount;

		if ( aircraftRefCount == 0 ) {
			MediaPlayer mp = mSoundPoolMap[aircraft];
			if ( mp != null && mp.isPlaying() ) {

				float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 

				float endVolume = 0.0f;
				// Fade it out
				if ( fader != null ) {
					streamVolume = fader.volume;
					fader.destroy();
				}

				try {
					// Loop the sound until it fades to 0.
					mSoundPoolState[aircraft] = false;

					mSoundPoolMap[aircraft].setVolume(streamVolume,streamVolume);
					mSoundPoolMap[aircraft].setLooping(true);
					mSoundPoolMap[aircraft].start();

					fader = new Fader(gameState,mSoundPoolMap[aircraft],streamVolume,endVolume,8.0f);
				}
				catch (IllegalStateException e) {					
					App.Log("Media Player illegal state exception");
				}
			}
		}
	}
	/**
	 * Fades out the aircraft sound quickly.
	 * @param gameState
	 */
	public void killAircraft(GameState gameState) 
	{	
		--aircraftRefCount;

		if ( aircraftRefCount == 0 ) {
			MediaPlayer mp = mSoundPoolMap[aircraft];
			if ( mp != null && mp.isPlaying() ) {

				float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 

				float endVolume = 0.0f;

				// Fade it out
				if ( fader != null ) {
					streamVolume = fader.volume;
					fader.destroy();
				}

				try {
					// Loop the sound until it fades to 0.
					mSoundPoolState[aircraft] = false;

					mSoundPoolMap[aircraft].setVolume(streamVolume,streamVolume);
					mSoundPoolMap[aircraft].setLooping(true);
					mSoundPoolMap[aircraft].start();

					fader = new Fader(gameState,mSoundPoolMap[aircraft],streamVolume,endVolume,0.5f);
				}
				catch (IllegalStateException e) {					
					App.Log("Media Player illegal state exception");
				}
			}
		}
	}

	public void fireRay(GameState gameState) 
	{		
		// The post-increment tests the old count, so only the shot that moves it from 0 to 1
		// starts the loop; overlapping shots are just counted.
		if ( rayRefCount++ == 0 && mAudioEnabled ) {
			MediaPlayer mp = mSoundPoolMap[fire_laser];
			if ( mp != null ) {

				try {
					float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					mSoundPoolMap[fire_laser].setVolume(streamVolume,streamVolume);
					mSoundPoolMap[fire_laser].setLooping(true);
					mSoundPoolMap[fire_laser].start();

					// Loop the sound until it gets told to stop.
					mSoundPoolState[fire_laser] = true;
				}
				catch (IllegalStateException e) {
					App.Log("Media Player illegal state exception");
				}
			}
		}
	}

	/**
	 * Pausing rather than stopping keeps the player ready, so the next fireRay can start it
	 * straight away.
	 */
	public void unfireRay(GameState gameState) {

		--rayRefCount;
		if (rayRefCount == 0 ) {
			MediaPlayer mp = mSoundPoolMap[fire_laser];
			if ( mp != null && mp.isPlaying() ) {							
				try {
					// Pause the looping ray sound once no ray is firing.
					mSoundPoolMap[fire_laser].pause();
					mSoundPoolState[fire_laser] = false;
				}
				catch (IllegalStateException e) {					
					App.Log("Media Player illegal state exception");
				}
			}
		}
	}

	/**
	 * The resume flag is cleared even when the player wasn't playing.
	 */
	public void stopLoopedSound(int index) { 

		if ( mAudioEnabled ) {
			MediaPlayer mp = mSoundPoolMap[index];
			try {
				if ( mp.isPlaying() ) {
					mp.stop();					
					// prepareAsync must be called to reset the player back in its initialized state.
					mp.prepareAsync();
				}
			}
			catch (IllegalStateException e) {
				App.Log("Media Player illegal state exception");
			}
			// Not likely to get the looped sound callback so set state here.
			mSoundPoolState[index] = false;
		}
	}

	/**
	 * The Looper isn't kept; the completion listener it installs on the player carries on the
	 * counting.
	 */
	public void playLoops(int index,int priority,int loops){

		if ( mAudioEnabled ) {			
			@SuppressWarnings("unused")
			Looper looper = new Looper(mSoundPoolMap[index],loops);
		}
	}


	/**
	 * ----------------------------------------------------------------
	 *	INNER CLASSES for loops and fades
	 * ----------------------------------------------------------------
	 */
	
	/**
	 * Handles counting loops and restarting.
	 *
	 */
	class Looper {

		MediaPlayer mMediaPlayer;
		int mLoops;

		/**
		 * Does nothing if the player is already playing. Otherwise each completion decrements
		 * mLoops and restarts while it stays above 0, so loops 3 plays three times and 0 or 1
		 * plays once. The listener removes itself after the last play.
		 */
		Looper(MediaPlayer mp,int loops) {
			mLoops = loops;
			mMediaPlayer = mp ;

			try {
				if ( mMediaPlayer != null ) {
					if ( mMediaPlayer.isPlaying() == false ) {
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								try {
									if ( --mLoops > 0 ) {
										mMediaPlayer.start();
									}
									else {
										mMediaPlayer.setOnCompletionListener(null);
									}
								}
								catch (IllegalStateException e) {
									App.Log("Media Player illegal state exception");
								}
							}
						});	

						// Looping must be off, or the player never completes and the listener
						// never runs.
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
					}
				}
			}
			catch (IllegalStateException e) {
				App.Log("Media Player illegal state exception");
			}
		}
	}

	/**
	 * Fades the volume from one value to another for fade-in and fade-out of sounds.
	 * This fader pauses the sound at the end if the ending value is 0, so it can start again.
	 */
	class Fader extends Tickable {
		
		/**
		 * Updated on each tick and read back by SoundManager to seed the next fade.
		 */
		public float volume;
		/**
		 * A target of 0 marks a fade-out, which pauses the player when it finishes.
		 */
		public float target;
		public float speed;
		public MediaPlayer mMediaPlayer;
		
		/**
		 * Runs on each game tick until it reaches the target or destroy detaches it.
		 */
		Fader (GameState gameState,MediaPlayer mp, float startVolume,float endVolume,float time) {

			volume = startVolume;
			target = endVolume;

			// The rate covers |end - start| in time seconds, e.g. a fade from 0 to 0.8 over 4
			// seconds moves 0.2 per second.
			speed = target - volume;
			if ( speed < 0.0 ) {
				speed = -speed;
			}
			speed /= time;

			mMediaPlayer = mp;
			Attach(gameState.mTickableRoot);
		}

		void destroy() {
			Detach();
		}

		@Override
		protected void Tick(float elapsedTime) {

			try {
				if ( volume < target ) {
					volume += speed * elapsedTime;
					if ( volume >= target ) {
						volume = target;
						Detach();
					}
				}
				else {
					volume -= speed * elapsedTime;
					if ( volume <= target ) {
						volume = target;
						Detach();
					}

					if ( volume == target && target == 0.0f ) {
						mMediaPlayer.pause();
					}
				}

				// Set on every tick, including the final clamped one.
				mMediaPlayer.setVolume(volume,volume);
			}
			catch (IllegalStateException e) {
				App.Log("Media Player illegal state exception");
			}
		}
	}

}
