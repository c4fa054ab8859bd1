/*
 * Holds boolean settings stored in the SharedPreferences file named by App.OptionsPreference().
 * The public int constants index the parallel name and default arrays. All values are read once in
 * the constructor, and setBool updates memory and writes the preference immediately.
 */
package com.zalberex.towerraiders.Entry;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalberex.towerraiders.App;

public class Options  {
	
	public static final int AUDIO_ENABLED = 0;
	public static final int FAIRFF_ENABLED = 1;
	public static final int CONFIRM_RECYCLE = 2;
	/**
	 * Index i in both arrays must match option constant i, so a new option needs an entry in each.
	 */
	private static final String boolOptionNames[] = { "audioEnabled", "fairFFEnabled", "confirmRecycle" };
	private static final boolean boolOptionDefaults[] = { true, false, false };
	
	public boolean mAudioEnabled;
	public boolean mFairFFEnabled;
	
	private SharedPreferences mSettings;
	
	public boolean mBoolValues[];

	public Options(Context context)
	{
		mSettings = context.getSharedPreferences(App.OptionsPreference(), Context.MODE_PRIVATE);
		
		mBoolValues = new boolean[boolOptionNames.length];
		for (int index = 0; index < mBoolValues.length; index++) {
			// Keys not yet stored take the default at the same index.
			mBoolValues[index] = mSettings.getBoolean(boolOptionNames[index], boolOptionDefaults[index]);
		}
	}
	
	public boolean getBool(int option)
	{
		boolean result = false;
		// An out-of-range option logs and returns false.
		if ((option >= 0) && (option < mBoolValues.length)) {
			result = mBoolValues[option];
		} else {
			App.Log("Invalid option!");
		}
		
		return result;
	}
	
	public void setBool(int option, boolean newValue)
	{
		if ((option >= 0) && (option < mBoolValues.length)) {
			mBoolValues[option] = newValue;
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean(boolOptionNames[option], newValue);
			// commit writes synchronously before setBool returns.
			editor.commit();
		} else {
			App.Log("Invalid option!");
		}
	}
	
}
