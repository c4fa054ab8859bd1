/*
 * Keeps the player's progress (highest unlocked level, level in progress, beta flag, kill and
 * reward counters, and one LevelRecord per level name) and persists it as a binary file tagged
 * with a version int. Construction tries the app-private file first, accepting version 200 or 101.
 * It then tries a version 200 copy in the external storage root, then an older version 101 file,
 * and finally falls back to defaults. winLevel, loseLevel and startLevel update the matching
 * record and call flush, which rewrites the private file in version 200 format. A separate
 * saved-game file is also managed here, and whether it exists decides if a level in progress is
 * reported.
 */
package com.zalberex.towerraiders;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Profile {

	/**
	 * Written as the first int of each file and used by the readers to pick a parser; the 101
	 * layout lacks the beta flag, kill count and reward points that 200 carries.
	 */
	private static final int	PROFILE_FILE_VERSION101 = 101;
	private static final int	PROFILE_FILE_VERSION200 = 200;
	
	/**
	 * Used both for the app-private profile and for the backup copy in the external storage root.
	 */
	private static final String savedProfileFile = "towerraiders";
	/**
	 * currentLevelInProgress checks only that this file can be opened, and clearLevelInProgress
	 * deletes it.
	 */
	private static final String	savedGameFile = "savedgame2";
	/**
	 * Read only as the last fallback, and only in version 101 format.
	 */
	private static final String savedProfileFileBeta = "profile2";
	
	Context				mContext;
	
	/**
	 * PLAYER PROFILE
	 */
	
	// The highest level this player has unlocked.
	int 				mMaxLevel;
	
	// The level currently in progress
	int 				mLevelInProgress;

	// True if this user was a beta tester.
	boolean 			mWasBetaTester;
	
	// Points accumulated towards upgrading.
	int					mRewardsPoints;
	
	// Overall number of enemies wasted by player.
	int					mBadGuysWasted;		
	
	/**
	 * PLAYER PROGRESS RECORDS
	 */
	HashMap<String,LevelRecord>
						mPlayerRecords;
	
	/**
	 * After construction this is always true, since a failed read ends in initializeNew; flush
	 * writes nothing while it is false.
	 */
	boolean			    isValid;
	
	
	/**
	 * Exceptions from reading are swallowed so construction cannot fail; when no source parses,
	 * the scalar fields get defaults.
	 */
	public Profile(Context theContext) {
		
		mContext = theContext;
		mPlayerRecords = new HashMap<String,LevelRecord>();

		isValid = false;
		boolean profileReadOk = false;
				
		try {
			// Read from file - updates isValid flag appropriately
			//
			profileReadOk = readProfile();

		} catch (Exception e) {
			// Couldn't read profile file.
		}
		
		// Fall back to defaults if no profile could be read.
		if (!profileReadOk) {
			initializeNew();
		}
	}

	/**
	 * Describes a fresh player who can play only level 1; mPlayerRecords is not touched here.
	 */
	private synchronized void initializeNew() {

		// Initialize to defaults.
		mMaxLevel = 1;
		mLevelInProgress = 0;
		mWasBetaTester = false;
		mBadGuysWasted = 0;
		mRewardsPoints = 0;

		isValid = true;
	}

	/**
	 * Stops at the first source that parses: the private file, then the external backup, then the
	 * beta file. An unknown version number leaves everythingOkay false, so the fallbacks still
	 * run.
	 */
	private synchronized boolean readProfile() {

		boolean everythingOkay = false;

		try {
			FileInputStream theFile;
			theFile = mContext.openFileInput(savedProfileFile);
			DataInputStream inFile = new DataInputStream(theFile);

			int version = inFile.readInt();
			if ( version == PROFILE_FILE_VERSION200 ) {
				everythingOkay = readProfile200(inFile);
			}
			else if ( version == PROFILE_FILE_VERSION101 ) {
				everythingOkay = readProfile101(inFile);
			}
			theFile.close();
		} catch (FileNotFoundException e) {
			everythingOkay = false;
		} catch (IOException e) {
			everythingOkay = false;
		}

		if ( ! everythingOkay ) {
			everythingOkay = readBackup();
		}

		if ( ! everythingOkay ) {
			everythingOkay = readBetaProfile();
		}

		isValid = everythingOkay;
		return everythingOkay;
	}

	/**
	 * On an invalid profile or a failed write the private file is deleted, so the next
	 * construction falls through to the backup, the beta file or the defaults.
	 */
	public synchronized boolean flush() 	
	{
		boolean everythingOkay = false;

		if ( isValid ) {
			try 
			{
				FileOutputStream outFile = mContext.openFileOutput(savedProfileFile,Context.MODE_PRIVATE);
				everythingOkay = flush200(outFile);
				outFile.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		// Don't leave a corrupt profile file: On corruption situations, don't preserve the file.
		if ( ! everythingOkay ) {
			mContext.deleteFile(savedProfileFile);
		}
		
		return everythingOkay;
	}
	
	/**
	 * After parsing, the counters are overridden: the beta flag is set, kills are zeroed and 10000
	 * reward points are granted. The max level is capped, so a saved 7 becomes 3 while a saved 2
	 * stays 2.
	 */
	private boolean readBetaProfile()
	{
		boolean everythingOkay = true;
		
		try {
			FileInputStream theFile;
			theFile = mContext.openFileInput(savedProfileFileBeta);
			DataInputStream inFile = new DataInputStream(theFile);
			
			int version = inFile.readInt();
			if ( version == PROFILE_FILE_VERSION101 ) {
				everythingOkay = readProfile101(inFile);
				mWasBetaTester = true;
				mBadGuysWasted = 0;
				mRewardsPoints = 10000;
				mMaxLevel = mMaxLevel > 3 ? 3 : mMaxLevel;	// Beta progress is capped at level 3.
			} else {
				everythingOkay = false;
			}
			theFile.close();
			
		} catch (FileNotFoundException e) {
			everythingOkay = false;
		} catch (IOException e) {
			everythingOkay = false;
		}

		return everythingOkay;
	}
	
	/**
	 * Reads the copy that writeBackup leaves in the external storage root and accepts version 200
	 * only. It returns false when the storage can't be read, the file is absent or parsing fails.
	 */
	private boolean readBackup() {

		boolean everythingOkay = true;
		
		File root = Environment.getExternalStorageDirectory();
		if (root.canRead()) 
		{
			try {
				File theFile;
	            theFile = new File(root,savedProfileFile);
				FileInputStream inFileStream = new FileInputStream(theFile);
				DataInputStream inFile = new DataInputStream(inFileStream);
	
				int version = inFile.readInt();
				if ( version == PROFILE_FILE_VERSION200 )
				{
					everythingOkay = readProfile200(inFile);
					inFileStream.close();
				}
				else 
				{
					everythingOkay = false;
				}
			} catch (FileNotFoundException e) {
				everythingOkay = false;
			} catch (IOException e) {
				everythingOkay = false;
			} 
		} else {
			everythingOkay = false;
		}

		return everythingOkay;
	}
	
	/**
	 * Writes the same bytes as flush, but to the external storage root and only if it is writable;
	 * failures are ignored and nothing is deleted.
	 */
	public synchronized void writeBackup() 
	{
		File root = Environment.getExternalStorageDirectory();
		if (root.canWrite()) 
		{
			try 
			{
	            File theFile;
	            theFile = new File(root,savedProfileFile);
	            FileOutputStream out = new FileOutputStream(theFile);
				flush200(out);
				out.close();
			} 
			catch (FileNotFoundException e) {
			} 
			catch (IOException e) {
			}
		}
	}
	
	
	/**
	 * Reads the body that follows the version int: max level, level in progress, record count,
	 * then that many records. Each record is keyed by its level name, so a repeated name keeps the
	 * last one read.
	 */
	private boolean readProfile101(DataInputStream inFile)
	{
		boolean everythingOkay = true;
		
		try {
			mPlayerRecords = new HashMap<String,LevelRecord>();

			// First Entry: Highest level allowed
			mMaxLevel = inFile.readInt();	
			mLevelInProgress = inFile.readInt();
				
			// Second Entry: How many level records to expect
			int countOfRecords = inFile.readInt();
			
			// Now read in each record.
			mPlayerRecords.clear();
				
			for ( int i = 0; i < countOfRecords; ++i ) {
				LevelRecord theRecord = new LevelRecord();
				theRecord.Load(inFile);
				mPlayerRecords.put(theRecord.mLevelName, theRecord);
			}
				
		} catch (FileNotFoundException e) {
			everythingOkay = false;
		} catch (IOException e) {
			everythingOkay = false;
		}
		
		return everythingOkay;
	}
	
	/**
	 * Same as the 101 body with the beta flag, kill count and reward points inserted before the
	 * record count; the read order must match flush200 exactly.
	 */
	private boolean readProfile200(DataInputStream inFile)
	{
		boolean everythingOkay = true;
		
		try {
			mPlayerRecords = new HashMap<String,LevelRecord>();

			// First Entry: Highest level allowed
			mMaxLevel = inFile.readInt();	
			mLevelInProgress = inFile.readInt();
				
			mWasBetaTester = inFile.readBoolean();
	
			mBadGuysWasted = inFile.readInt();
			mRewardsPoints = inFile.readInt();
				
			// Second Entry: How many level records to expect
			int countOfRecords = inFile.readInt();
			
			// Now read in each record.
			mPlayerRecords.clear();
				
			for ( int i = 0; i < countOfRecords; ++i ) {
				LevelRecord theRecord = new LevelRecord();
				theRecord.Load(inFile);
				mPlayerRecords.put(theRecord.mLevelName, theRecord);
			}
				
		} catch (FileNotFoundException e) {
			everythingOkay = false;
		} catch (IOException e) {
			everythingOkay = false;
		}
		
		return everythingOkay;
	}
	

	/**
	 * The write order mirrors readProfile200. Record order follows the map's iteration, which
	 * doesn't matter because reading keys the records by name again. The stream passed in is
	 * closed here.
	 */
	private boolean flush200(FileOutputStream outFile) 
	{
		boolean everythingOkay = true;
		
		try 
		{
			DataOutputStream outFileStream = new DataOutputStream(outFile);
			
			// Intro
			outFileStream.writeInt(PROFILE_FILE_VERSION200);
			
			// First Entry: Highest level allowed
			outFileStream.writeInt(mMaxLevel);
			outFileStream.writeInt(mLevelInProgress);

			outFileStream.writeBoolean(mWasBetaTester);
			
			outFileStream.writeInt(mBadGuysWasted);
			outFileStream.writeInt(mRewardsPoints);
			
			// Second Entry: How many level records to expect
			int countOfRecords = mPlayerRecords.size();
			// The count goes before the records so the reader knows how many Load calls to make.
			outFileStream.writeInt(countOfRecords);
			
			// Now write out each record.
			Collection<LevelRecord> c = mPlayerRecords.values();
			Iterator<LevelRecord> itr = c.iterator();
			LevelRecord theRecord;
		
			while(itr.hasNext())
			{
				theRecord = itr.next();
				theRecord.Store(outFileStream);
			}
			outFile.close();
		}
		catch (IOException e) {
			
			everythingOkay = false;
		}
		
		return everythingOkay;
	}

	public boolean wasBetaTester()
	{
		return mWasBetaTester;
	}
	
	/**
	 * Returns the highest level number this player can play.
	 */
	public int getMaxLevelAllowed() {
		return mMaxLevel;
	}
	
	/**
	 * Tells whether this player can play this numbered level.
	 */
	public boolean playerHasUnlockedLevel(int levelNumber) {
		// True for any number up to and including mMaxLevel; with defaults that means level 1 and
		// below.
		return levelNumber <= mMaxLevel;
	}
	
	/**
	 * A new level unlocks only when the won level is the one in progress and is also the highest
	 * unlocked, or when nothing is unlocked yet. For example, max 4 with level 4 in progress
	 * becomes 5, while replaying level 2 leaves it at 4. The check must come before
	 * clearLevelInProgress resets mLevelInProgress to 0.
	 */
	public synchronized void winLevel(String levelXmlName, int crystalsRemaining, int difficulty) {

		if ( mMaxLevel == 0 || mLevelInProgress == mMaxLevel) {
			++mMaxLevel;
		}
		
		clearLevelInProgress();
		
		// The record is created on first use, so a level never seen before gets one here.
		LevelRecord r = mPlayerRecords.get(levelXmlName);
		if ( r == null ) {
			r = new LevelRecord(levelXmlName);
			mPlayerRecords.put(levelXmlName,r);
		}
		
		r.onWinLevel(crystalsRemaining,difficulty);
		
		// Save profile.
		flush();
	}
	
	/**
	 * Clears the level in progress and its saved game, passes the loss to that level's record
	 * (creating it if needed), then saves.
	 */
	public synchronized void loseLevel(String levelXmlName) {
		clearLevelInProgress();
		
		LevelRecord r = mPlayerRecords.get(levelXmlName);
		if ( r == null ) {
			r = new LevelRecord(levelXmlName);
			mPlayerRecords.put(levelXmlName,r);
		}
		
		r.onLoseLevel();
		
		// Save profile.
		flush();
	}
	
	/**
	 * Returns whatever the level's record reports for this difficulty, then saves so a newly
	 * created record persists.
	 */
	public synchronized float startLevel(String levelXmlName,int difficulty) 
	{
		LevelRecord r = mPlayerRecords.get(levelXmlName);
		if ( r == null ) {
			r = new LevelRecord(levelXmlName);
			mPlayerRecords.put(levelXmlName,r);
		}
		
		float rankThisLevel = r.onStartLevel(difficulty);
		
		// Save profile.
		flush();
		
		return rankThisLevel;		
	}
	
	/**
	 * Returns 0 whenever no saved game can be opened, even if mLevelInProgress is set; the stream
	 * is opened only to test that the file exists and is closed at once.
	 */
	public int currentLevelInProgress() {
		int retValue = 0;
		
		FileInputStream theFile = getSavedGameForRead();
		if ( theFile != null ) {
			try {
				theFile.close();
				retValue = mLevelInProgress;
			} catch (IOException e) {
			}
		}
		return retValue;
	}
	
	/**
	 * Changes memory only; nothing reaches disk until a later flush.
	 */
	public synchronized void setLevelInProgress(int newValue) {
		mLevelInProgress = newValue;
	}
	
	/**
	 * Deleting the saved game makes currentLevelInProgress return 0 from then on.
	 */
	public synchronized void clearLevelInProgress() {
		mLevelInProgress = 0;
		
		// Clear saved game.
		mContext.deleteFile(savedGameFile);
	}
	
	/**
	 * Rates in half stars from 3 to 5: 20 or more gives 5, 18–19 gives 4.5, 15–17 gives 4, and
	 * 10–14 gives 3.5. Anything lower, negatives included, gives 3.
	 */
	public static float computeStarsFromCrystalCount(int crystalCount) 
	{
		float stars = 3.0f;
		
		if ( crystalCount >= 20 ) {
			stars = 5.0f;
		}
		else if ( crystalCount >= 18 ) {
			stars = 4.5f;
		}
		else if ( crystalCount >= 15 ) {
			stars = 4.0f;
		}
		else if ( crystalCount >= 10 ) {
			stars = 3.5f;
		}
		else {
			stars = 3.0f;
		}
		
		return stars;
	}
	
	/**
	 * Returns null when no saved game exists; the caller must close a returned stream.
	 */
	public FileInputStream getSavedGameForRead() {
		FileInputStream theFile = null;
		try {
			theFile = mContext.openFileInput(savedGameFile);
		}
		catch (FileNotFoundException e) {			
		}
		return theFile;
	}
	
	/**
	 * MODE_PRIVATE replaces any existing saved game; returns null if the file can't be opened.
	 */
	public FileOutputStream getSavedGameForWrite() {
		FileOutputStream theFile = null;
		try {
			theFile = mContext.openFileOutput(savedGameFile,Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e) {
		}
		
		return theFile;
	}
	
	/**
	 * Null for a level that was never started, won or lost.
	 */
	public LevelRecord getLevelRecord(String levelXmlName) {
		return mPlayerRecords.get(levelXmlName);
	}
	
	/**
	 * Each call counts one kill and one reward point in memory only; nothing is saved until a
	 * later flush.
	 */
	public void addRewardsPoint() {
		++mBadGuysWasted;
		++mRewardsPoints;
	}
	
	public int getKills() {
		return mBadGuysWasted;
	}
	
	// Raises the unlocked level and saves; never lowers it.
	public void overrideMaxLevelAndSave(int newMax) {
		if ( newMax > mMaxLevel ) {
			mMaxLevel = newMax;
			flush();
		}
	}
}
