/*
 * Spawnpoint sends enemies in from one entrance node by playing a timeline of CreateEnemyEvents,
 * each calling buildEnemy with the entrance, target and exit node ids. It starts paused. Go turns
 * the target and exit names into node ids and starts playback. Store and Load save and restore the
 * fields in one fixed order; Load rebuilds the timeline from its resource name and restores the
 * play position.
 */
package com.zalberex.towerraiders.Enemy;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Loader;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.Timeline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Spawnpoint implements Persistant {
	
	String mLabelName;
	Timeline.Instance mTimelineInstance;
	Timeline mTimeline;
	String mSpawnResource;
	GameState mState;
	
	/**
	 * True until Go or a loaded unpaused state starts the timeline.
	 */
	boolean mPaused = true;
	
	int mEntranceNode;
	String mTargetName;
	String mExitName;
	
	int mExitNode;
	int mTargetNode;
	
	public Spawnpoint(GameState state) {
		mState = state;
	}
	
	public Spawnpoint(GameState state, int entranceNodeReference, String labelName, String destination, String exitname) {
		mState = state;
		mLabelName = labelName;
		mEntranceNode = entranceNodeReference;
		mTargetName = new String(destination);
		mExitName = new String(exitname);
		mPaused = true;
	}
	
	@Override
	public boolean Load(DataInputStream from) {
		boolean success = true;
		float instancepos = 0.f;
		try {
		
			// Must read in exactly the order Store writes.
			mEntranceNode = from.readInt();
			mTargetNode = from.readInt();
			mExitNode = from.readInt();
			mPaused = from.readBoolean();
			instancepos = from.readFloat();
			mTargetName = from.readUTF();
			mExitName = from.readUTF();
			mSpawnResource = from.readUTF();
			mLabelName = from.readUTF();
			
		} catch (IOException e) {
			return false;
		}
		
		setTimeline(mSpawnResource);
		
		// The timeline is rebuilt before the saved position is applied, so events before that
		// position are not fired again.
		mTimelineInstance.setPlayPosition(instancepos);
		if ( mPaused == false ) mTimelineInstance.play(mState.mTickableRoot);
		
		return success;
	}
	@Override
	public boolean Store(DataOutputStream to) {
		boolean success = true;
		try {
			to.writeInt(mEntranceNode);
			to.writeInt(mTargetNode);
			to.writeInt(mExitNode);
			to.writeBoolean(mPaused);
			to.writeFloat(mTimelineInstance.getPlayPosition());
			to.writeUTF(mTargetName);
			to.writeUTF(mExitName);
			to.writeUTF(mSpawnResource);
			to.writeUTF(mLabelName);
			
		} catch (IOException e) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Starts playback without resolving node names or clearing mPaused.
	 */
	public void playTimeline(String resourceUrl) {
		setTimeline(resourceUrl);
		mTimelineInstance.play(mState.mTickableRoot);
	}
	
	/**
	 * Only acts while paused, so repeated calls neither resolve names again nor restart playback.
	 */
	public void Go() {
		if ( mPaused ) {
			mTargetNode = mState.getDestinationNodeIdByName(mTargetName);
			mExitNode = mState.getDestinationNodeIdByName(mExitName);
			mPaused = false;
			
			mTimelineInstance.play(mState.mTickableRoot);
		}
	}
	
	/**
	 * Drops any previous instance first, then fills a fresh Timeline through ClassHandler; the
	 * name none, in any case, leaves it without events.
	 */
	public void setTimeline(String resourceName) {
		if (mTimelineInstance != null) mTimelineInstance.destroy();
		mSpawnResource = resourceName;
		mTimeline = new Timeline();
		
		if ( ! resourceName.equalsIgnoreCase("none") ) {
			try {
				mState.mLoader.LoadSpawnXML(resourceName, new ClassHandler());
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
		}
		mTimelineInstance = mTimeline.getNewInstance();
	}
	
	class ClassHandler extends Loader.SpawnClassHandler {
		@Override
		public void OnSpawn(int enemyId, float time, int count, float timeSeparation) {
			// One event per enemy, spaced by timeSeparation from time: time 2, count 3,
			// separation 1.5 gives 2, 3.5, 5.
			while ( count-- > 0 ) {
				new CreateEnemyEvent(mTimeline, time, enemyId);
				time += timeSeparation;
			}
		}
	}

	public class CreateEnemyEvent extends Timeline.Event {
		public CreateEnemyEvent(Timeline t, float occurAt, int enemytype) {
			// Qualified superclass call, needed because Event is an inner class of the given
			// Timeline.
			t.super(occurAt);
			mEnemyType = enemytype;
		}
		protected int mEnemyType;
		@Override
		protected void Fire() {
			// Reads the node ids when it fires, so it uses the values set by Go or Load.
			mState.buildEnemy(mEnemyType, mEntranceNode, mTargetNode, mExitNode);
		}
	}
	
	/**
	 * False until a timeline has been set.
	 */
	public boolean isDone() {
		return mTimelineInstance != null && mTimelineInstance.isDone();
	}
	
	public String getName() {
		return new String(mLabelName);
	}
	
};
