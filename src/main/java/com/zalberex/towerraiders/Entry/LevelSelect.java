/*
 * Builds the level-selection screen. Each time the activity starts, it reloads the player profile
 * and parses the "levels" XML resource. Each Level entry in that resource becomes a card showing
 * its image, title, best star result, win-loss record and descriptions. LoadLevelDescXML hands
 * every parsed entry to an OnLevelDescs callback, which records the level's XML file name in
 * mLevelFiles and appends the card to the AvailableRoot layout. A card's play button either starts
 * the game at once at casual difficulty or opens a dialog offering the difficulties the saved
 * record has reached. Launching marks the level as in progress, finishes this activity and starts
 * TowerGame with the level file and the difficulty as extras.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelSelect extends Activity  {

	/**
	 * Name of the resource, looked up with type "xml", that lists every level entry.
	 */
	private final String levelXmlResource = "levels";
	/**
	 * Lets the inner listener classes use the activity as the Context for dialogs and intents.
	 */
	Activity mThisContext;
	Profile mPlayerProfile;
	/**
	 * Maps a level id to the levelXML attribute from the levels resource. It is rebuilt on every
	 * onStart and serves both as the key for profile records and as the "level" extra passed to
	 * the game.
	 */
	HashMap<Integer, String> mLevelFiles;
	
	/**
	 * The currently open difficulty dialog, if any; a difficulty button clears it when it starts a
	 * game.
	 */
	Dialog mDifficultySelect;
	Handler mHandler;
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);		
	    
		mThisContext = this;
		mHandler = new Handler();
		
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before setContentView below, because they can't be
        // changed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		mPlayerProfile = new Profile(getApplicationContext());

		setContentView(R.layout.activity_level_select);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// A fresh Profile is read on every start, so records and unlocks changed by a finished
		// game show up when the player comes back to this screen.
		mPlayerProfile = new Profile(getApplicationContext());
		// The card to highlight is the highest level the profile allows; OnLevelDescs compares
		// each parsed id against this value.
		LevelDescClassHandler.selectedLevel = mPlayerProfile.getMaxLevelAllowed();
        loadLevelDescriptions();
	}
		
	@Override 
	public void onResume() {
		super.onResume();
		// Holds a music reference while the screen is in the foreground; MenuMusicService's timer
		// keeps the menu track playing while the count is above zero.
		MenuMusicService.addPlayRef();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves profile changes whenever the screen leaves the foreground. It also drops the
		// reference taken in onResume, so the track fades out unless another screen still holds
		// one.
		mPlayerProfile.flush();
		MenuMusicService.releasePlayRef();
	}
	
	/**
	 * Rebuilds the list from scratch: it clears the id-to-file map and the card container, then
	 * parses the levels resource, which adds one card per valid entry. A parse or IO error stops
	 * parsing and leaves the cards added before the failure on screen.
	 */
	private void loadLevelDescriptions() {
		mLevelFiles = new HashMap<Integer, String>();

		/* -- construct available level list -- */
		int labelRes = getResources().getIdentifier("label_available_levels", "string", App.Package());
		if (labelRes == 0) App.Log("failed to look up available labels level");
		LinearLayout layout = (LinearLayout)findViewById(R.id.AvailableRoot);
		// onStart runs again every time the activity returns, so without this clearing the cards
		// would be appended a second time.
		layout.removeAllViewsInLayout();
		try {
			LoadLevelDescXML(levelXmlResource, new OnLevelDescs());
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Receives one call per parsed Level element and turns it into a card in AvailableRoot.
	 */
	private class OnLevelDescs extends LevelDescClassHandler {

		@Override
		public void OnLevel(int id, String levelXML, String imageResource,
				String nameResource, String desc1Resource, String desc2Resource, boolean isProVersionOnly) 
		{
			Resources res = getResources();
			// The file name is stored before createLevelButton checks resources, so a level whose
			// card is rejected still has an entry in the map.
			mLevelFiles.put(id, levelXML);
			
			/* -- load and create available level -- */
			int imageRes = res.getIdentifier(imageResource, "drawable", App.Package());
			int titleResource = res.getIdentifier(nameResource, "string", App.Package());
			int Desc1Resource = res.getIdentifier(desc1Resource, "string", App.Package());
			int Desc2Resource = res.getIdentifier(desc2Resource, "string", App.Package());
			LinearLayout levellayout = createLevelButton(id, imageRes, titleResource, Desc1Resource, Desc2Resource, isProVersionOnly);
			if (levellayout == null) return;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.AvailableRoot);
			layout.addView(levellayout);
			// selectedLevel is the static field inherited from LevelDescClassHandler. For example,
			// with a max allowed level of 3, only the card for id 3 gets the translucent grey
			// background.
			if (id == selectedLevel) {
				levellayout.setBackgroundColor(0x40808080);
			}
		}
	}
	
	/**
	 * Clears any previous level in progress and records this one. It then finishes the screen and
	 * starts TowerGame with the level's XML file name and the chosen difficulty.
	 */
	private void LaunchGame(int level, int difficulty) {
		/* Set new level in progress */
		mPlayerProfile.clearLevelInProgress();
		mPlayerProfile.setLevelInProgress(level);

		finish();
		Intent intent = new Intent(mThisContext, TowerGame.class);
		intent.putExtra("level", mLevelFiles.get(level));
		intent.putExtra("difficulty", difficulty);
		startActivity(intent);
	}
	
	/**
	 * Click handler for a card's play button, bound to one level id.
	 */
	private class LaunchDifficulty implements View.OnClickListener {

		private int mLevelToLaunch;
		LaunchDifficulty(int level) {
			mLevelToLaunch = level;
		}
		
		@Override
		public void onClick(View target) {
			int maxDifficulty = LevelRecord.CASUAL; // casual is default
			// Records are keyed by the level's file name, not by its numeric id.
			LevelRecord levelRecord = mPlayerProfile.getLevelRecord(mLevelFiles.get(mLevelToLaunch));
			if (levelRecord != null) {
				maxDifficulty = levelRecord.mMaxDifficulty;
			}
			// When there is no record, or the record's highest reached difficulty is casual, no
			// choice is offered and the game starts directly.
			if (maxDifficulty == LevelRecord.CASUAL) {
				/* Only casual is allowed, so just launch */
				LaunchGame(mLevelToLaunch, maxDifficulty);
			} else {
				mDifficultySelect = new Dialog(mThisContext);
				mDifficultySelect.setContentView(R.layout.popup_difficulty_select);
				
				/* Configure buttons */
				ImageButton button;
				
				button = (ImageButton)mDifficultySelect.findViewById(R.id.difficulty_casual);
				button.setOnClickListener(new LaunchNewGame(mLevelToLaunch, LevelRecord.CASUAL));
				// Each button is enabled only when the record's max difficulty compares >= its
				// constant. A record at HARD therefore enables every button whose constant is at
				// or below HARD.
				button.setEnabled(maxDifficulty >= LevelRecord.CASUAL);
				
				button = (ImageButton)mDifficultySelect.findViewById(R.id.difficulty_touch);
				button.setOnClickListener(new LaunchNewGame(mLevelToLaunch, LevelRecord.TOUGH));
				button.setEnabled(maxDifficulty >= LevelRecord.TOUGH);
				
				button = (ImageButton)mDifficultySelect.findViewById(R.id.difficulty_hard);
				button.setOnClickListener(new LaunchNewGame(mLevelToLaunch, LevelRecord.HARD));
				button.setEnabled(maxDifficulty >= LevelRecord.HARD);
				
				button = (ImageButton)mDifficultySelect.findViewById(R.id.difficulty_suicide);
				button.setOnClickListener(new LaunchNewGame(mLevelToLaunch, LevelRecord.SUICIDE));
				button.setEnabled(maxDifficulty >= LevelRecord.SUICIDE);
				
				mDifficultySelect.setTitle(R.string.dialog_title_difficulty);
				mDifficultySelect.show();	
			}
		}
	}
	
	/**
	 * Click handler for one difficulty button in the dialog, bound to a level and a difficulty.
	 */
	private class LaunchNewGame implements View.OnClickListener {

		private int mLevelToLaunch;
		private int mDifficulty;
		LaunchNewGame(int level, int difficulty) {
			mLevelToLaunch = level;
			mDifficulty = difficulty;
		}
		
		@Override
		public void onClick(View target) {
			// Closes and forgets the dialog before LaunchGame finishes the activity.
			if (mDifficultySelect != null && mDifficultySelect.isShowing()) {
				mDifficultySelect.dismiss();
				mDifficultySelect = null;
			}		

			LaunchGame(mLevelToLaunch, mDifficulty);
		}
	}
	
	/**
	 * Builds one level card. If any resource id is 0, it logs and returns null. Otherwise it
	 * returns a vertical root holding the title, then a horizontal row of the image and a column
	 * with results, descriptions and the play control. mLevelFiles must already hold levelId,
	 * because the record lookup uses it.
	 */
	private LinearLayout createLevelButton(int levelId, int imageRes, int titleResource, int Desc1Resource, int Desc2Resource, boolean isProVersionOnly) {
		if ((imageRes == 0) || (titleResource == 0) || (Desc1Resource == 0) || (Desc2Resource == 0)) {
			App.Log("Invalid Resource!  Ignoring Level");
			return null;
		}
		Resources res = getResources();

		Context context = getApplicationContext();
		ImageView image = new ImageView(context);
		image.setImageResource(imageRes);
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
		
		TextView title = new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Passing a null family name to Typeface.create gives the default family in bold italic.
		title.setTypeface(Typeface.create((String)null, Typeface.BOLD_ITALIC));
		title.setText(res.getText(titleResource));
		title.setPadding(0, 0, 0, 10);
		root.addView(title);
		
		// Without a record, neither the star line nor the win-loss line is shown.
		LevelRecord levelRecord = mPlayerProfile.getLevelRecord(mLevelFiles.get(levelId));
		if (levelRecord != null) {
			/* Display star game results */
			if (levelRecord.mBestCrystalsRemaining > 0) {
				LinearLayout starlayout = new LinearLayout(context);
				starlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				starlayout.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView starText = new TextView(context);
				starText.setText(R.string.label_best_game);
				starlayout.addView(starText);
				
				float starCalc = Profile.computeStarsFromCrystalCount(levelRecord.mBestCrystalsRemaining);
				// Each of the five slots shows a full star when starCalc reaches slot+1, a half
				// star when it reaches slot+0.5, and an empty star otherwise. For example, 2.5
				// gives full, full, half, empty, empty.
				for (int index = 0; index < 5; index++) {
					ImageView star = new ImageView(context);
					
					star.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					if (starCalc >= index + 1.0f) {
						star.setImageResource(R.drawable.star_small_1);
					} else if (starCalc >= index + .5f) {
						star.setImageResource(R.drawable.star_small_half);
					} else {
						star.setImageResource(R.drawable.star_small_0);
					}
					
					starlayout.addView(star);
				}
				
				TextView difficulty = new TextView(context);
				difficulty.setPadding(10, 0, 0, 0);
				// Any difficulty value other than suicide, hard or tough is labelled casual.
				if (levelRecord.mBestCrystalsDifficulty == LevelRecord.SUICIDE) {
					difficulty.setText(R.string.label_suicide);
				} else if (levelRecord.mBestCrystalsDifficulty == LevelRecord.HARD) {
					difficulty.setText(R.string.label_hard);
				} else if (levelRecord.mBestCrystalsDifficulty == LevelRecord.TOUGH) {
					difficulty.setText(R.string.label_tough);
				} else {
					difficulty.setText(R.string.label_casual);
				}
				starlayout.addView(difficulty);
				
				vlayout.addView(starlayout);
			}
			
			TextView recordText = new TextView(context);
			// Shown as the label followed by wins-losses-no decisions, for example "label 4-2-1".
			recordText.setText(context.getResources().getString(R.string.label_player_record) +
					" " + levelRecord.mWins +
					"-" + levelRecord.mLosses + 
					"-" + levelRecord.mNoDecisions );
			recordText.setTypeface(Typeface.create((String)null, Typeface.BOLD_ITALIC));
			recordText.setTextColor(0xFF7F7FFF);
			
			vlayout.addView(recordText);
		}
		
		TextView desc1 = new TextView(context);
		desc1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		desc1.setText(res.getText(Desc1Resource));
		desc1.setPadding(0, 10, 0, 0);
		TextView desc2 = new TextView(context);
		desc2.setText(res.getText(Desc2Resource));
		desc2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		vlayout.addView(desc1);
		vlayout.addView(desc2);

		hlayout.addView(image);
		hlayout.addView(vlayout);

		// The play slot takes one of three forms. Pro-only levels in an unpaid app get a paid-only
		// notice. Levels the profile hasn't unlocked get an unlock notice, except in debug builds.
		// All others get the play button. Each form uses id 52.
		if (isProVersionOnly && !App.IsPaid()) {
			TextView play = new TextView(context);
			play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			play.setText(res.getText(R.string.label_paid_only));
			vlayout.addView(play);
			play.setId(52);
			
		} else if (!mPlayerProfile.playerHasUnlockedLevel(levelId) && !App.IsDebug()) {
			TextView play = new TextView(context);
			play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			play.setText(res.getText(R.string.label_unlock_previous_level));
			vlayout.addView(play);
			play.setId(52);
			
		} else {
			ImageButton play = new ImageButton(context);
			play.setId(52);
			play.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			play.setImageResource(R.drawable.button_play);
			play.setOnClickListener(new LaunchDifficulty(levelId));
			
			vlayout.addView(play);
		}
		root.addView(hlayout);

		return root;
		
	}

	/**
	 * Finds resourcename as an XML resource and walks it with a pull parser. Only elements nested,
	 * at any depth, inside a "root" element are examined, and each "Level" start tag found there
	 * produces one handler call. Tag and attribute names are compared without regard to case.
	 */
	private void LoadLevelDescXML(String resourcename, LevelDescClassHandler handler) throws XmlPullParserException, IOException
	{
		Resources res = this.getApplicationContext().getResources();
		int id = res.getIdentifier(resourcename, "xml", App.Package());
		XmlResourceParser parser = res.getXml(id);
		
		// main event loop
		int eventType;
		
		for(eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if(eventType == XmlPullParser.START_TAG) {
				// a new xml tag found
				String nodeName = parser.getName();
				if(nodeName.equalsIgnoreCase("root")) {
					// Counts open tags, starting with root itself. It drops back to 0 at root's
					// end tag, which ends the inner loop, and the outer loop then goes on after
					// it.
					int nestingLevel = 1;
					while(nestingLevel != 0) {
						eventType = parser.next();
						if(eventType == XmlPullParser.START_TAG)
						{
							nodeName = parser.getName();
							nestingLevel++;
							if(nodeName.equalsIgnoreCase("Level"))
							{
								// Defaults for absent attributes: id 0, null strings, and pro-only
								// true, so a Level without isProOnly counts as paid-only.
								int Id = 0;
								String levelXML = null;
								String imageResource = null;
								String nameResource = null;
								String desc1Resource = null;
								String desc2Resource = null;
								boolean isProOnly = true;
								
								int attribCount = parser.getAttributeCount();
								for(int i = 0; i < attribCount; i++)
								{
									String sname = parser.getAttributeName(i);
									if (sname.equalsIgnoreCase("id")) {
										Id = parser.getAttributeIntValue(i, 0);
									}
									if (sname.equalsIgnoreCase("levelXML")) {
										levelXML = new String(parser.getAttributeValue(i));
									}
									if (sname.equalsIgnoreCase("imageResource")) {
										imageResource = new String(parser.getAttributeValue(i));
									}
									if (sname.equalsIgnoreCase("nameResource")) {
										nameResource = new String(parser.getAttributeValue(i));
									}
									if (sname.equalsIgnoreCase("desc1Resource")) {
										desc1Resource = new String(parser.getAttributeValue(i));
									}
									if (sname.equalsIgnoreCase("desc2Resource")) {
										desc2Resource = new String(parser.getAttributeValue(i));
									}
									if (sname.equalsIgnoreCase("isProOnly")) {
										// parseBoolean gives true only for "true" in any case; any
										// other text makes the level free.
										isProOnly = Boolean.parseBoolean(parser.getAttributeValue(i));
									}
								}
								// Called while the parser sits on the Level start tag; that
								// element's own end tag later brings nestingLevel back down.
								handler.OnLevel(Id, levelXML, imageResource, nameResource, desc1Resource, desc2Resource, isProOnly);
							}
						} else if(eventType == XmlPullParser.END_TAG)
						{
							nestingLevel--;
						} else if(eventType == XmlPullParser.END_DOCUMENT)
						{
							// document ended before the root tag was closed
							nestingLevel = 0;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Base type for the per-level callback. Its static selectedLevel is written by onStart before
	 * parsing and read by OnLevelDescs.
	 */
	private static abstract class LevelDescClassHandler {
		public abstract void OnLevel(int id, String levelXML, String imageResource, String nameResource, String desc1Resource, String desc2Resource, boolean isProVersionOnly);
		
		/**
		 * Stays -1 until onStart sets it, so before then no card with a non-negative id is
		 * highlighted.
		 */
		static public int selectedLevel = -1;
	}
}
