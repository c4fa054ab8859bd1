/*
 * Shows a full-screen landscape list of bonus levels read from an XML resource, and starts the
 * game activity for the one the player picks. Each time the activity starts, LoadLevelDescXML
 * walks the level list and hands each Level element inside a root element to OnLevelDescs.
 * OnLevelDescs records the level file under its id in mLevelFiles and adds a row built by
 * createLevelButton. A row's play button runs LaunchDifficulty, which either launches at once or
 * shows a difficulty dialog whose buttons use LaunchNewGame, and both paths end in LaunchGame. The
 * Profile is recreated in onStart and flushed in onPause.
 */
package com.zalberex.towerraiders.Entry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.TowerGame;
import com.zalberex.towerraiders.LevelRecord;
import com.zalberex.towerraiders.Profile;
import com.zalberex.towerraiders.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class BonusSelect extends Activity {
	
	/**
	 * The activity itself, used as the Context for the game Intent and the difficulty dialog.
	 */
	Activity mThisContext;
	Handler mHandler;
	/**
	 * The open difficulty dialog, or null; LaunchNewGame dismisses and clears it before launching.
	 */
	Dialog mDifficultySelect;
	/**
	 * Created in onCreate and again in onStart, and flushed in onPause; read for level records,
	 * the unlock threshold and beta status.
	 */
	Profile mPlayerProfile;
	/**
	 * Maps a level id to its levelXML attribute; rebuilt on every load, and used both to look up
	 * records and as the level extra passed to the game.
	 */
	HashMap<Integer,String> mLevelFiles;
	

	/**
	 * Callback that receives one parsed Level element's attributes as raw strings, before any
	 * resource lookup.
	 */
	private abstract static class LevelDescClassHandler {
		public abstract void OnLevel(int id, String levelXML, String imageResource, String nameResource, String desc1Resource, String desc2Resource, boolean isProVersionOnly);		
	}

	/**
	 * Name of the xml resource holding the bonus level list, resolved by getIdentifier at load
	 * time.
	 */
	private final String levelXmlResource = "levels_bonus";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mThisContext = this;
        mHandler = new Handler();

	    // Hide Status Bar!
	    Window win = getWindow();
	    win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    mPlayerProfile = new Profile(getApplicationContext());
		
        setContentView(R.layout.activity_bonus_select);
    }
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs on every return to the activity, so the list is rebuilt from a freshly created Profile
	 * each time, not only in onCreate.
	 */
	public void onStart() {
		super.onStart();
		
		// reload the profile
	    mPlayerProfile = new Profile(getApplicationContext());

	    loadLevelDescriptions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Balanced by releasePlayRef in onPause, so each visible period holds one reference.
		MenuMusicService.addPlayRef();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Writes profile changes before the activity is left, including the in-progress level set
        // by LaunchGame.
        mPlayerProfile.flush();

		MenuMusicService.releasePlayRef();
	}
	
	/**
	 * Clears the AvailableRoot container and the id map, then refills both from the XML; clearing
	 * first keeps repeated onStart calls from stacking duplicate rows.
	 */
	private void loadLevelDescriptions() {
		mLevelFiles = new HashMap<Integer, String>();
		
		int labelRes = getResources().getIdentifier("label_available_levels", "string", App.Package());
		if (labelRes == 0) App.Log("failed to look up available labels level");
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.AvailableRoot);
		layout.removeAllViewsInLayout();

		// With a max allowed level of 5 or lower, an explanatory text goes above the list;
		// createLevelButton uses the same threshold to withhold play buttons.
		if (mPlayerProfile.getMaxLevelAllowed() <= 5) {
			TextView rant = new TextView(this);
			Resources res = getResources();
			rant.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			rant.setText(res.getText(R.string.label_bonus_rant));
			layout.addView(rant);
		}
		
		// A parse or read failure ends loading without a message and keeps the rows already added.
		try {
			LoadLevelDescXML(levelXmlResource, new OnLevelDescs());
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Records the launch in the profile, closes this screen, and starts TowerGame with the level
	 * file and the chosen difficulty.
	 */
	private void LaunchGame(int levelToLaunch, int difficulty) {
		// remember that we started a game here
		mPlayerProfile.clearLevelInProgress();
		// The id is stored negated, so bonus level 3 is recorded as -3.
		mPlayerProfile.setLevelInProgress(-levelToLaunch);
		
		finish();
		
		Intent intent = new Intent(mThisContext, TowerGame.class);
		intent.putExtra("level", mLevelFiles.get(levelToLaunch));
		intent.putExtra("difficulty", difficulty);
		startActivity(intent);
	}
	
	/**
	 * Play button listener for one level; it picks between a direct launch and the difficulty
	 * dialog from the best difficulty in the level's record.
	 */
	private class LaunchDifficulty implements View.OnClickListener
	{
		private int mLevelToLaunch;

		LaunchDifficulty(int levelToLaunch)
		{
			mLevelToLaunch = levelToLaunch;
		}

		public void onClick(View v)
		{
			// A level with no record yet is treated as unlocked only at casual.
			int maxDifficulty = LevelRecord.CASUAL;
			
			LevelRecord levelRecord = mPlayerProfile.getLevelRecord(mLevelFiles.get(mLevelToLaunch));
			
			if (levelRecord != null) {
				maxDifficulty = levelRecord.mMaxDifficulty;
			}
			
			if (maxDifficulty == LevelRecord.CASUAL) {
				// only one difficulty, launch it!
				LaunchGame(mLevelToLaunch, maxDifficulty);
			} else {
				// more than one difficulty, ask which one they want!
				mDifficultySelect = new Dialog(mThisContext);
				mDifficultySelect.setContentView(R.layout.popup_difficulty_select);

				// Each button is enabled only when maxDifficulty is at least that button's
				// difficulty constant, so difficulties are compared as an ordered scale.
				ImageButton casualbutton = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_casual);
				casualbutton.setOnClickListener(new LaunchNewGame(mLevelToLaunch,LevelRecord.CASUAL));
				casualbutton.setEnabled(maxDifficulty >= LevelRecord.CASUAL);
				
				ImageButton toughbutton = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_touch);
				toughbutton.setOnClickListener(new LaunchNewGame(mLevelToLaunch,LevelRecord.TOUGH));
				toughbutton.setEnabled(maxDifficulty >= LevelRecord.TOUGH);
				
				ImageButton hardbutton = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_hard);
				hardbutton.setOnClickListener(new LaunchNewGame(mLevelToLaunch,LevelRecord.HARD));
				hardbutton.setEnabled(maxDifficulty >= LevelRecord.HARD);

				ImageButton suicidebutton = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_suicide);
				suicidebutton.setOnClickListener(new LaunchNewGame(mLevelToLaunch,LevelRecord.SUICIDE));
				suicidebutton.setEnabled(maxDifficulty >= LevelRecord.SUICIDE);

				mDifficultySelect.setTitle(R.string.dialog_title_difficulty);
				mDifficultySelect.show();
			}
		}
	}
	
	/**
	 * Listener for a difficulty-dialog button, carrying a fixed level and difficulty.
	 */
	private class LaunchNewGame implements View.OnClickListener
	{
		private int mLevelToLaunch;
		private int mDifficulty;

		LaunchNewGame(int levelToLaunch, int difficulty)
		{
			mLevelToLaunch = levelToLaunch;
			mDifficulty = difficulty;
		}

		public void onClick(View v)
		{
			// The dialog is closed and cleared first, so the next LaunchDifficulty click starts
			// from null.
			if (mDifficultySelect != null && mDifficultySelect.isShowing()) {
				mDifficultySelect.dismiss();
				mDifficultySelect = null;
			}
			
			LaunchGame(mLevelToLaunch, mDifficulty);
		}
	}
	
	/**
	 * Builds one level row from a title, optional best-result stars and a win record, two
	 * description lines, and a play control chosen by paid, beta and unlock state. Returns null,
	 * and the caller then skips the level, when any of the four resource ids is 0, which
	 * getIdentifier returns for a name it cannot find.
	 */
	private LinearLayout createLevelButton(int id, int imageResource, int titleResource, int Desc1Resource, int Desc2Resource, boolean isProVersionOnly) {
		if (imageResource == 0 || titleResource == 0 || Desc1Resource == 0 || Desc2Resource == 0) {
			App.Log("Invalid Resource!  Ignoring Level");
			return null;
		}

		Context context = getApplicationContext();
		Resources res = getResources();

		ImageView image = new ImageView(context);
		image.setImageResource(imageResource);
		image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		image.setPadding(10, 10, 10, 10);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		root.setPadding(10, 10, 10, 0);

		LinearLayout hlayout = new LinearLayout(context);
		hlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		hlayout.setOrientation(LinearLayout.HORIZONTAL);
		hlayout.setPadding(10, 10, 10, 10);

		LinearLayout vlayout = new LinearLayout(context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		vlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// add title over the top
		TextView title = new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title.setTypeface(Typeface.create((String)null, Typeface.BOLD_ITALIC));
		title.setText(res.getText(titleResource));
		title.setPadding(0, 0, 0, 10);
		root.addView(title);
		
		// add the last completed stats
		LevelRecord levelRecord = mPlayerProfile.getLevelRecord(mLevelFiles.get(id));
		// Stats appear only for levels the profile holds a record for, keyed by the level file.
		if (levelRecord != null) {
			// add the star rating
			if (levelRecord.mBestCrystalsRemaining > 0) {
				LinearLayout starlayout = new LinearLayout(context);
				starlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				starlayout.setOrientation(LinearLayout.HORIZONTAL);

				TextView starText = new TextView(context);
				starText.setText(R.string.label_best_game);
				starlayout.addView(starText);

				// add the stats
				float stars = Profile.computeStarsFromCrystalCount(levelRecord.mBestCrystalsRemaining);
				// Each of the five slots is whole, half or empty by comparing it with the star
				// value; for example 3.5 stars gives three whole stars, one half star (3.5 >= 3.5)
				// and one empty slot.
				for (int i=0;i<5;i++) {
					ImageView star = new ImageView(context);
					star.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					if (stars >= (i+1)) {
						star.setImageResource(R.drawable.star_small_1); // whole star
					} else if (stars >= i+0.5f) {
						star.setImageResource(R.drawable.star_small_half); // half star
					} else {
						star.setImageResource(R.drawable.star_small_0); // empty star
					}
					starlayout.addView(star);
				}

				TextView bestDifficulty = new TextView(context);
				bestDifficulty.setPadding(10, 0, 0, 0);
				// Any difficulty value not matched here is labelled casual.
				if (levelRecord.mBestCrystalsDifficulty == LevelRecord.SUICIDE) bestDifficulty.setText(R.string.label_suicide);
				else if (levelRecord.mBestCrystalsDifficulty == LevelRecord.HARD) bestDifficulty.setText(R.string.label_hard);
				else if (levelRecord.mBestCrystalsDifficulty == LevelRecord.TOUGH) bestDifficulty.setText(R.string.label_tough);
				else bestDifficulty.setText(R.string.label_casual);
				starlayout.addView(bestDifficulty);

				vlayout.addView(starlayout);
			}

			TextView playerscore = new TextView(context);
			// Shown as wins-losses-no decisions after the label, for example 4-2-1.
			playerscore.setText(context.getResources().getString(R.string.label_player_record) + " " + levelRecord.mWins + "-" + levelRecord.mLosses + "-" + levelRecord.mNoDecisions);
			playerscore.setTypeface(Typeface.create((String)null,Typeface.BOLD_ITALIC));
			playerscore.setTextColor(0xFF7F7FFF);
			vlayout.addView(playerscore);
		}

		// add two lines of text
		TextView desc1 = new TextView(context);
		desc1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		desc1.setText(res.getText(Desc1Resource));
		desc1.setPadding(0, 10, 0, 0);
		TextView desc2 = new TextView(context);
		desc2.setText(res.getText(Desc2Resource));
		desc2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		vlayout.addView(desc1);
		vlayout.addView(desc2);
		
		hlayout.addView(image);
		hlayout.addView(vlayout);
		
		// Three outcomes: a pro-only level for a non-paid, non-beta player shows only a paid-only
		// note; a pro-only level for a non-paid beta tester adds a beta note and continues;
		// anything else goes straight to the unlock check.
		if (isProVersionOnly && !App.IsPaid() && !mPlayerProfile.wasBetaTester()) {
			// need paid version!
			TextView play = new TextView(context);
			play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			play.setText(res.getText(R.string.label_paid_only));
			vlayout.addView(play);
			play.setId(52);
		} else {
			if (isProVersionOnly && !App.IsPaid()) {
				TextView beta = new TextView(context);
				beta.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				beta.setText(res.getText(R.string.label_bonus_beta));
				vlayout.addView(beta);
			}
			
			// ok, this level is allowed, make a play button or say you have to play another level first
			if (mPlayerProfile.getMaxLevelAllowed() > 5) {
				ImageButton play = new ImageButton(context);
				play.setId(52);
				play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				play.setImageResource(R.drawable.button_play);
				play.setOnClickListener(new LaunchDifficulty(id));
				vlayout.addView(play);
			} else {
				TextView play = new TextView(context);
				play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				play.setText(res.getText(R.string.label_advanced_level));
				vlayout.addView(play);
				play.setId(52);
			}
		}
		
		root.addView(hlayout);
		
		return root;
	}
	
	/**
	 * Turns each parsed Level into a row: it registers the file, resolves the resource names in
	 * this app's package, and appends the row to AvailableRoot.
	 */
	private class OnLevelDescs extends LevelDescClassHandler {
		public void OnLevel(int id, String levelXML, String imageResource, String nameResource, String desc1Resource, String desc2Resource, boolean isProVersionOnly) {
			Resources res = getResources();

			// Stored before the resource check, so a level whose row is skipped still stays in the
			// map; a repeated id replaces the earlier file, and both rows then launch the later
			// one.
			mLevelFiles.put(id, levelXML);
			
			int imageRes = res.getIdentifier(imageResource, "drawable", App.Package());
			int titleResource = res.getIdentifier(nameResource, "string", App.Package());
			int Desc1Resource = res.getIdentifier(desc1Resource, "string", App.Package());
			int Desc2Resource = res.getIdentifier(desc2Resource, "string", App.Package());
			
			LinearLayout levellayout = createLevelButton(id,imageRes, titleResource, Desc1Resource, Desc2Resource, isProVersionOnly);
			if (levellayout == null) return;

			// add it to the layout
			LinearLayout layout = (LinearLayout) findViewById(R.id.AvailableRoot);
			layout.addView(levellayout);
	    }
	}
	
	/**
	 * Streams the named xml resource and calls the handler once per Level start tag found inside a
	 * root element, in document order.
	 */
	private void LoadLevelDescXML(String resourcename, LevelDescClassHandler theClassHandler) throws XmlPullParserException, IOException
	{
		Resources res = getApplicationContext().getResources();
		int xmlResource = res.getIdentifier(resourcename, "xml", App.Package());
	    XmlResourceParser xmlParser = res.getXml(xmlResource);
	    for (int eventType = xmlParser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xmlParser.next()) {
	    	if (eventType == XmlResourceParser.START_DOCUMENT) {
	    	} else if (eventType == XmlResourceParser.START_TAG) {
	    		String nodename = xmlParser.getName();
	    		if (nodename.equalsIgnoreCase("root")) {
	    		    // nest counts the open tags from root down: each start tag adds one and each
	    		    // end tag removes one, so the loop ends at root's own end tag or at the end of
	    		    // the document.
	    		    int nest=1;
	    		    while (nest != 0) {
	    			    eventType = xmlParser.next();
	    	    		if (eventType == XmlResourceParser.START_TAG) {
	    	    			nest++;
	    	    			String lname = xmlParser.getName();
	    	    			if (lname.equalsIgnoreCase("Level")) {
	    	    				// parse level descs
		    	        		int i;
		    	        		int levelId = 0;
		    	        		String levelXML = null;
		    	        		String imageResource = null, nameResource = null, desc1Resource = null, desc2Resource = null;
		    	        		// Missing attributes keep these defaults: id 0, null strings, and
		    	        		// pro-only true.
		    	        		boolean isProVersionOnly = true;
	
		    	        		for (i=0;i<xmlParser.getAttributeCount();i++) {
		    	        			String sname = xmlParser.getAttributeName(i);
		    	        			
		    	        			if (sname.equalsIgnoreCase("id")) {
		    	        				levelId = xmlParser.getAttributeIntValue(i, 0);
		    	        			} else if (sname.equalsIgnoreCase("levelXML")) {
		    	        				levelXML = new String(xmlParser.getAttributeValue(i));
		    	        			} else if (sname.equalsIgnoreCase("imageResource")) {
		    	        				imageResource = new String(xmlParser.getAttributeValue(i));
		    	        			} else if (sname.equalsIgnoreCase("nameResource")) {
		    	        				nameResource = new String(xmlParser.getAttributeValue(i));
		    	        			} else if (sname.equalsIgnoreCase("desc1Resource")) {
		    	        				desc1Resource = new String(xmlParser.getAttributeValue(i));
		    	        			} else if (sname.equalsIgnoreCase("desc2Resource")) {
		    	        				desc2Resource = new String(xmlParser.getAttributeValue(i));
		    	        			} else if (sname.equalsIgnoreCase("isProOnly")) {
		    	        				// Boolean.parseBoolean returns true only for "true" in any
		    	        				// letter case, so any other value marks the level as not
		    	        				// pro-only.
		    	        				isProVersionOnly = Boolean.parseBoolean(xmlParser.getAttributeValue(i));
		    	        			}
		    	        		}
		    	        			
		    	        		// call class and give them that record!
		    	        		theClassHandler.OnLevel(levelId, levelXML, imageResource, nameResource, desc1Resource, desc2Resource, isProVersionOnly);
	    	    			}
	    	    		} else if (eventType == XmlResourceParser.END_TAG) {
	    	    			nest--;
	    	    		} else if (eventType == XmlResourceParser.END_DOCUMENT) {
	    	    			nest = 0;
	    	    		}
	    		    }
	    		}
	    	}
	    }
	}
}
