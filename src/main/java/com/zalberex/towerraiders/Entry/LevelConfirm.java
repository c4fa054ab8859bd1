/*
 * Shows the panel that comes before play. It finds the level the saved profile has in progress,
 * where a negative number is a bonus level, a positive one is a campaign level, and zero means
 * none. It reads that level's entry from a level-list XML resource and builds a panel with its
 * image, title, record and descriptions, plus play, resume or restart controls. Each onResume runs
 * getLevelDescription, then loadLevelDescription, then LoadLevelDescXML with an OnLevelDescs
 * callback that fills the m* fields; createLevelButton then reads those fields. Starting a game
 * goes through LaunchDifficulty, an optional difficulty dialog, LaunchNewGame and RestartGame,
 * sharing the confirm and mDifficultySelect dialog fields.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelConfirm extends Activity {

	/**
	 * Level file name taken from the matched XML entry; RestartGame passes it to TowerGame, and
	 * the panel and difficulty logic use it to look up the player's LevelRecord.
	 */
	String mLevelXmlFile; // reference during XML buildup
	/**
	 * Resource ids resolved by name from the matched level entry; a name that does not resolve
	 * leaves 0, which createLevelButton logs.
	 */
	int mImageRes;
	int mTitleResource;
	int mDesc1Resource;
	int mDesc2Resource;
	Activity mThisContext;
	/**
	 * Name of the XML resource to parse: "levels_bonus" for a bonus level in progress, otherwise
	 * "levels".
	 */
	private String levelXmlResource;
	Profile mPlayerProfile;
	boolean mIsGameInProgress;
	Dialog mDifficultySelect;
	Handler mHandler;
	/**
	 * Holds whichever confirmation dialog is currently open, so a later click handler can dismiss
	 * it and clear the field.
	 */
	Dialog confirm;
	
	/**
	 * Level number shown on the panel; it stays negative for a bonus level, and OnLevelDescs takes
	 * its absolute value.
	 */
	int mSelectedLevel = 0;
	/**
	 * Default used until a matched entry overrides it; XML entries without isProOnly are also
	 * treated as pro-only.
	 */
	boolean mIsProVersionOnly = true;
	boolean mLevelFound = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThisContext = this;
		
		mHandler = new Handler();
		
		Window win = getWindow();
		// requestWindowFeature has to run before setContentView below, or Android rejects the
		// request.
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// get a player and access their saved information
		mPlayerProfile = new Profile(getApplicationContext());
		
		// set up the view for the panel
		setContentView(R.layout.activity_level_confirm);

		// set up the new campaign button
		ImageButton campaign = (ImageButton) findViewById(R.id.confirm_button_campaign);
		// Both buttons lead to a selection screen, and each asks for confirmation first when a
		// level is already in progress.
		campaign.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				newCampaignGame();
			}
		});
		ImageButton bonus = (ImageButton) findViewById(R.id.confirm_button_bonus);
		bonus.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				newBonusGame();
			}
		});

	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		// Paired with releasePlayRef in onPause, so the menu music holds one reference while this
		// screen is visible.
		MenuMusicService.addPlayRef();
		// get a player and access their saved information for the new level
		mPlayerProfile = new Profile(getApplicationContext());
		// Re-reads the profile on every resume, so a level started, finished or abandoned in the
		// game is reflected when the player returns.
		getLevelDescription();
		
		if (mLevelFound == true) {
			//create the level displays and buttons
						
			LinearLayout levellayout = createLevelButton();
			
			// loadLevelDescription has already emptied this container, so each resume shows
			// exactly one panel rather than stacking a new one on top.
			LinearLayout layout = (LinearLayout) findViewById(R.id.AvailableRoot);
			layout.addView(levellayout);
		}
		
		
		
	}
	
	public void onPause() {
		super.onPause();
		// store the player profile information
		mPlayerProfile.flush();
		MenuMusicService.releasePlayRef();
	}
	
	/**
	 * Picks which list to read and which level to show: a level in progress (bonus if negative,
	 * campaign if positive) or, with none in progress, the highest campaign level the player may
	 * play.
	 */
	private void getLevelDescription() {
		int level = mPlayerProfile.currentLevelInProgress();
		if (level < 0) {
			mIsGameInProgress = true;
			mSelectedLevel = level;
			levelXmlResource = "levels_bonus";
		} else if (level > 0) {
			mIsGameInProgress = true;
			mSelectedLevel = level;
			levelXmlResource = "levels";
		} else {
			mIsGameInProgress = false;
			levelXmlResource = "levels";
			mSelectedLevel = mPlayerProfile.getMaxLevelAllowed();
		}

		loadLevelDescription();

	}
	private void loadLevelDescription() {

		// Get resource name of parent label
		int labelRes = getResources().getIdentifier("label_available_levels",
				"string", App.Package());
		// A missing label only produces a log entry; the rest of the load continues.
		if (labelRes == 0) {
			App.Log("failed to look up available labels level");
		}
		
		// and finally grab the layout of the root XML layout
		final LinearLayout layout = (LinearLayout) findViewById(R.id.AvailableRoot);
		layout.removeAllViewsInLayout();
		
		// read the level list xml and pick up the level's name, descriptions and thumbnail image
	    try {
			// A parse or read failure is swallowed, so the fields keep whatever values were set
			// before the failure.
			LoadLevelDescXML(levelXmlResource, new OnLevelDescs(mSelectedLevel));
		} catch (XmlPullParserException e) {
			
		} catch (IOException e) {
			
		}			
	}	

	/**
	 * Starts the game without level or difficulty extras, so TowerGame has to pick up the
	 * in-progress state on its own.
	 */
	private void ResumeGame() {
		Intent intent = new Intent(mThisContext, TowerGame.class);
		startActivity(intent);
	}
	private void RestartGame(int difficulty) {
		// first we need to clear any current profile information relating to this level
		mPlayerProfile.clearLevelInProgress();
		mPlayerProfile.setLevelInProgress(mSelectedLevel);
		
		Intent intent = new Intent(mThisContext, TowerGame.class);
		intent.putExtra("level", mLevelXmlFile);
		intent.putExtra("difficulty", difficulty);
		startActivity(intent);
	}
	
	/**
	 * With no level in progress, goes straight to LevelSelect; otherwise shows a confirmation
	 * whose only wired button is "yes", which opens LevelSelect and dismisses the dialog.
	 */
	private void newCampaignGame() {
		if (mPlayerProfile.currentLevelInProgress() == 0) {
			// if there is no current level in progress, simply jump to the level selection
			startActivity(new Intent(mThisContext, LevelSelect.class));

		} else {
			confirm = new Dialog(this);
			confirm.setContentView(R.layout.popup_confirm_new);
			confirm.setTitle(R.string.dialog_confirmation);
			
			// set up actions behind the buttons
			ImageButton affirm = (ImageButton) confirm.findViewById(R.id.confirm_new_yes);
			affirm.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), LevelSelect.class);
					startActivity(intent);
					if (confirm != null) {
						confirm.dismiss();
						confirm = null;
					}
					
				}});
			confirm.show();
			
		}
	}
	/**
	 * Same flow as newCampaignGame, but the target is BonusSelect.
	 */
	private void newBonusGame() {
		if (mPlayerProfile.currentLevelInProgress() == 0) {
			// if there is no current level in progress, simply jump to the level selection
			startActivity(new Intent(mThisContext, BonusSelect.class));

		} else {
			confirm = new Dialog(this);
			confirm.setContentView(R.layout.popup_confirm_new);
			confirm.setTitle(R.string.dialog_confirmation);
			
			// set up actions behind the buttons
			ImageButton affirm = (ImageButton) confirm.findViewById(R.id.confirm_new_yes);
			affirm.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), BonusSelect.class);
					startActivity(intent);
					if (confirm != null) {
						confirm.dismiss();
						confirm = null;
					}
					
				}});
			confirm.show();
			
		}
	}
	
	/**
	 * Builds the panel from the fields filled by OnLevelDescs: a title, then a row with the
	 * thumbnail beside a column holding the record, the two descriptions and the play controls.
	 */
	private LinearLayout createLevelButton() {
		
		// A zero id is only logged; the panel is still built with it.
		if ((mImageRes == 0) || (mTitleResource == 0) ||
			(mDesc1Resource == 0) || (mDesc2Resource == 0)) {			
			App.Log("Invalid Resource!  Ignoring Level");
		}		
		
		// build a root vertical layout to insert into the parent layout
		final Context context = getApplicationContext();
		final Resources res = getResources();
			
        // get the picture
		ImageView image = new ImageView(context);
		image.setImageResource(mImageRes);
		image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		image.setPadding(10, 10, 10, 10);	
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));				
		root.setPadding(10, 10, 10, 0);	
		
		// Insert into the horizontal overall layout
		LinearLayout hlayout = new LinearLayout(context);
		hlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		hlayout.setOrientation(LinearLayout.HORIZONTAL);	
		hlayout.setPadding(10, 10, 10, 10);	
		
		// Insert a vertical layout for the information 
		LinearLayout vlayout = new LinearLayout(context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		vlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// first the level name
		TextView title = new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setTypeface(Typeface.create((String) null, Typeface.BOLD_ITALIC));
		title.setText(res.getText(mTitleResource));
		title.setPadding(0, 0, 0, 10);
		root.addView(title);
		
		// now the previous win-loss record
		LevelRecord record = mPlayerProfile.getLevelRecord(mLevelXmlFile);
		// Record details appear only when the profile has a record for this level file; the star
		// row additionally needs a positive best crystal count.
		if (record != null) {
			if (record.mBestCrystalsRemaining > 0) {
				LinearLayout starlayout = new LinearLayout(context);
				starlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				starlayout.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView starText = new TextView(context);
				starText.setText(R.string.label_best_game);
				starlayout.addView(starText);
				
				float stars = Profile.computeStarsFromCrystalCount(record.mBestCrystalsRemaining);
				// Draws five stars from the fractional score, each full, half or empty. Example:
				// stars = 3.5 gives full at i=0..2; at i=3, 3.5 < 4 but 3.5 >= 3.5, so a half
				// star; at i=4, an empty star.
				for (int i=0; i<5; i++) {
					ImageView star = new ImageView(context);
					star.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					if (stars >= (i+1)) {
						star.setImageResource(R.drawable.star_small_1);
					} else if (stars >= (i+.5f)) {
						star.setImageResource(R.drawable.star_small_half);
					} else {
						star.setImageResource(R.drawable.star_small_0);
					}
					starlayout.addView(star);
				}

				TextView difficulty = new TextView(context);
				difficulty.setPadding(10, 0, 0, 0);
				// Any difficulty value other than SUICIDE, HARD or TOUGH is labelled casual.
				if (record.mBestCrystalsDifficulty == LevelRecord.SUICIDE) {
					difficulty.setText(R.string.label_suicide);				
				} else if (record.mBestCrystalsDifficulty == LevelRecord.HARD) {
					difficulty.setText(R.string.label_hard);		
				} else if (record.mBestCrystalsDifficulty == LevelRecord.TOUGH) {
					difficulty.setText(R.string.label_tough);		
				} else {
					difficulty.setText(R.string.label_casual);		
				}
				
				starlayout.addView(difficulty);
				vlayout.addView(starlayout);
			}
			TextView recordText = new TextView(context);
			// Shown as wins-losses-no decisions, for example "label 5-2-1".
			recordText.setText(context.getResources().getString(R.string.label_player_record) 
					+ " " + record.mWins + "-" + record.mLosses + "-" + record.mNoDecisions);
			recordText.setTypeface(Typeface.create((String) null, Typeface.BOLD_ITALIC));
			recordText.setTextColor(0xFF7F7FFF); // light blue
			vlayout.addView(recordText);
		}

		
		// create the 2 rows of descriptions
		TextView desc1 = new TextView(context);
		desc1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		desc1.setText(res.getText(mDesc1Resource));
		desc1.setPadding(0, 10, 0, 0);
		
		TextView desc2 = new TextView(context);
		desc2.setText(res.getText(mDesc2Resource));
		desc2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// build up the object into the layout
		vlayout.addView(desc1);
		vlayout.addView(desc2);
		hlayout.addView(image);
		hlayout.addView(vlayout);


		// determine if this level should be playable
		if ((mIsProVersionOnly == true) && (!App.IsPaid())) {			
			// if it is not a paid player, then the level is not accessible
			TextView play = new TextView(context);
			play.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			play.setText(res.getText(R.string.label_paid_only));
			vlayout.addView(play);	
			play.setId(52);
		} else if ((mPlayerProfile.playerHasUnlockedLevel(mSelectedLevel) == false) &&
				(!App.IsDebug()))
		    {
			// now check if the player has achieved the level required to unlock the current level
			TextView play = new TextView(context);
			play.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			play.setText(res.getText(R.string.label_unlock_previous_level));
			vlayout.addView(play);	
			play.setId(52);
		} else if (mPlayerProfile.currentLevelInProgress() == 0) {
			// not in progress, so give them the option to play it
			ImageButton play = new ImageButton(context);
			play.setId(52);
			play.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			play.setImageResource(R.drawable.button_play);
			play.setOnClickListener( new LaunchDifficulty() );
			vlayout.addView(play);		
		} else {
			LinearLayout hlayout2 = new LinearLayout(context);
			hlayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			hlayout2.setOrientation(LinearLayout.HORIZONTAL);
			
			// player has this one in progress, give them the options of starting or picking up where they left off
			ImageButton resume = new ImageButton(context);
			resume.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			resume.setImageResource(R.drawable.button_resume);
			resume.setOnClickListener( new OnClickListener() {
				public void onClick(View v) {
					ResumeGame();
				} });
			hlayout2.addView(resume);

			ImageButton restart = new ImageButton(context);
			restart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			restart.setImageResource(R.drawable.button_restart);
			// Restart asks for confirmation first; its "yes" button runs the same difficulty flow
			// as play, and LaunchDifficulty dismisses this dialog through the shared confirm
			// field.
			restart.setOnClickListener( new OnClickListener() {
				public void onClick(View v) {
					confirm = new Dialog(mThisContext);
					confirm.setContentView(R.layout.popup_confirm_new);
					confirm.setTitle(R.string.dialog_confirmation);

					// set up actions behind the buttons
					ImageButton affirm = (ImageButton) confirm.findViewById(R.id.confirm_new_yes);
					affirm.setOnClickListener(new LaunchDifficulty());
					confirm.show();
				} });
			hlayout2.addView(restart);
			
			vlayout.addView(hlayout2);
		}
		
		
		root.addView(hlayout);
		
		return root;
	}
		
	/**
	 * Starts a new game at the right difficulty. With no record, or a record whose max difficulty
	 * is CASUAL, it launches at CASUAL directly; otherwise it opens a picker.
	 */
	private class LaunchDifficulty implements View.OnClickListener {

		public void onClick(View v) {
			// Closes the restart confirmation if that is where the click came from; when the click
			// came from the plain play button, confirm is null or not showing.
			if ((confirm != null) && confirm.isShowing()) {
				confirm.dismiss();
				confirm = null;
			}

			int maxDifficulty = LevelRecord.CASUAL;
			LevelRecord record = mPlayerProfile.getLevelRecord(mLevelXmlFile);
			if (record != null) {
				maxDifficulty = record.mMaxDifficulty;
			}
			
			if (maxDifficulty == LevelRecord.CASUAL) {
				// no reason to bring up the difficulty select box, just go for it
				RestartGame(maxDifficulty);
			} else {
				mDifficultySelect = new Dialog(mThisContext);
				mDifficultySelect.setContentView(R.layout.popup_difficulty_select);

				// set up the buttons and their actions
				ImageButton casual = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_casual);
				casual.setOnClickListener(new LaunchNewGame(LevelRecord.CASUAL));
				// Enables each button whose constant does not exceed the recorded max difficulty.
				// Disabled buttons keep their listeners but cannot be clicked.
				casual.setEnabled(maxDifficulty >= LevelRecord.CASUAL);
				ImageButton tough = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_touch);
				tough.setOnClickListener(new LaunchNewGame(LevelRecord.TOUGH));
				tough.setEnabled(maxDifficulty >= LevelRecord.TOUGH);
				ImageButton hard = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_hard);
				hard.setOnClickListener(new LaunchNewGame(LevelRecord.HARD));
				hard.setEnabled(maxDifficulty >= LevelRecord.HARD);
				ImageButton suicide = (ImageButton) mDifficultySelect.findViewById(R.id.difficulty_suicide);
				suicide.setOnClickListener(new LaunchNewGame(LevelRecord.SUICIDE));
				suicide.setEnabled(maxDifficulty >= LevelRecord.SUICIDE);				

				mDifficultySelect.setTitle(R.string.dialog_title_difficulty);
				mDifficultySelect.show();
			}
	}
	}

	/**
	 * Difficulty picker button: remembers its difficulty, closes the picker and restarts the level
	 * at that difficulty.
	 */
	private class LaunchNewGame implements View.OnClickListener {

		private int mDifficulty;
		LaunchNewGame(int difficulty) {
			mDifficulty = difficulty;
		}
		
		public void onClick(View v) {
			if ((mDifficultySelect != null) && mDifficultySelect.isShowing()) {
				mDifficultySelect.dismiss();
				mDifficultySelect = null;
			}
			
			RestartGame(mDifficulty);
		}
		
	}
	
	/**
	 * Callback receiving the attributes of each Level element that LoadLevelDescXML reads, in
	 * document order.
	 */
	private abstract static class LevelDescClassHandler {
		public abstract void OnLevel(int id, String levelXML, String imageResource, String nameResource,
				String desc1Resource, String desc2Resource, boolean isProVersionOnly);		
	}
	
	private class OnLevelDescs extends LevelDescClassHandler {
		int mLevel;
	    public OnLevelDescs(int level) {
	    	super();
			// Bonus levels arrive as negative numbers, so the absolute value is matched against
			// ids in the bonus list.
			if (level >= 0) {
	    		mLevel = level;
	    	} else {
	    		mLevel = -level;
	    	}
	    }
	    
		public void OnLevel(int id, String levelXML, String imageResource, String nameResource,
				String desc1Resource, String desc2Resource, boolean isProVersionOnly) {
			// Every entry with id <= mLevel overwrites the fields, so the last such entry in
			// document order wins. Example: mLevel 3 with entries 1..5 in order: 1, 2 and 3 each
			// overwrite, 4 and 5 are skipped, and level 3 is shown.
			if (id <= mLevel) {

				final Resources r = getResources();
				// look up the resources associated with these IDs				
		        mLevelXmlFile = levelXML; // this will be used in the clickHandler later on
				mImageRes = r.getIdentifier(imageResource, "drawable", App.Package());
				mTitleResource = r.getIdentifier(nameResource , "string", App.Package());
				mDesc1Resource = r.getIdentifier(desc1Resource , "string", App.Package());
				mDesc2Resource = r.getIdentifier(desc2Resource , "string", App.Package());	
				mIsProVersionOnly = isProVersionOnly;
				mLevelFound = true;
			}
		}	
	}
	
	/**
	 * Walks the compiled XML resource with a pull parser. Inside each root element it calls the
	 * handler once per Level element, passing that element's attributes.
	 */
	private void LoadLevelDescXML(final String resourcename, LevelDescClassHandler handler) throws XmlPullParserException, IOException
	{
		Resources res = getApplicationContext().getResources();
		int id      = res.getIdentifier(resourcename, "xml", App.Package());
		XmlResourceParser parser = res.getXml(id);

		int eventType = parser.getEventType();
		int nest;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch( eventType )
			{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:

				String nodename = parser.getName();

				// only get the data we care about
				if ( nodename.equalsIgnoreCase( "root") )
				{
					//  walk the children of root looking for Level entries
					for ( nest = 1; nest != 0; ) {
						eventType = parser.next();
						if ( eventType == (XmlPullParser.START_TAG)) {
							nest += 1;
							nodename = parser.getName();
							if ( nodename.equalsIgnoreCase( "Level"))
							{
								// we have a level to read, grab its attributes
								int levelid = 0;
								String levelXML = null;
								String imageResource = null;
								String nameResource = null;
								String desc1Resource = null;
								String desc2Resource = null;
								boolean isProVersionOnly = true;
								
								for ( int i = 0 ; i < parser.getAttributeCount(); i++ )				
								{
									String sname = parser.getAttributeName(i);
									if (sname.equalsIgnoreCase("id"))
									{
										// A non-integer id falls back to the default 0.
										levelid = parser.getAttributeIntValue(i, 0);																
									} else if (sname.equalsIgnoreCase("levelXML"))
									{
										levelXML = new String(parser.getAttributeValue(i));																
									} else if (sname.equalsIgnoreCase("imageResource"))
									{
										imageResource = new String(parser.getAttributeValue(i));																
									} else if (sname.equalsIgnoreCase("nameResource"))
									{
										nameResource = new String(parser.getAttributeValue(i));																
									} else if (sname.equalsIgnoreCase("desc1Resource"))
									{
										desc1Resource = new String(parser.getAttributeValue(i));																
									} else if (sname.equalsIgnoreCase("desc2Resource"))
									{
										desc2Resource = new String(parser.getAttributeValue(i));																
									} else if (sname.equalsIgnoreCase("isProOnly"))
									{
										// Only the text "true" (any case) yields true; any other
										// present value yields false.
										isProVersionOnly = Boolean.parseBoolean(parser.getAttributeValue(i));																
									}							
								}
								// Called for every Level element, including nested ones, since the
								// check runs on any start tag below root.
								handler.OnLevel(levelid, levelXML, imageResource, nameResource, 
										desc1Resource, desc2Resource, isProVersionOnly);
							} 
						} else if ( eventType == XmlPullParser.END_TAG) {
							nest -= 1;
						} else if ( eventType == XmlPullParser.END_DOCUMENT) {
                            // stop at the end of the document
							nest = 0;
						} 
					}			
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			}

			// Advances past the current event; after a root block this moves past root's end tag.
			eventType = parser.next();
		}
	}	
}
