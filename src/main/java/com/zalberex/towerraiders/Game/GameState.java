/*
 * Runs one match of the tower game and holds all of its live state: scene-graph and tick roots,
 * the navigation graph of navnodes, paths and destinations, enemies, towers, projectiles,
 * resources and wave counters. New parses the level XML through LevelClassHandler, which sets wave
 * data and the layout name. It then parses the layout XML through LayoutClassHandler, which builds
 * sprites, mount points, navnodes, spawnpoints and destinations, and buildConnectivity computes
 * routes over them. Store writes a binary archive in a fixed order, and Load rebuilds the level
 * from XML before reading the saved objects back in that same order. Once running,
 * ResourceReplentisher ticks resources, advances waves and detects defeat, and the top of the UI
 * stack receives every touch.
 */
package com.zalberex.towerraiders.Game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.View;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Enemy.Destination;
import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.EnemyFactory;
import com.zalberex.towerraiders.Enemy.ExitDestination;
import com.zalberex.towerraiders.Enemy.Navnode;
import com.zalberex.towerraiders.Enemy.Path;
import com.zalberex.towerraiders.Enemy.Spawnpoint;
import com.zalberex.towerraiders.Enemy.TargetDestination;
import com.zalberex.towerraiders.Loader;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.Profile;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.RootTickable;
import com.zalberex.towerraiders.SoundManager;
import com.zalberex.towerraiders.SpriteFactory;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.Tower.FlameShot;
import com.zalberex.towerraiders.Tower.Missile;
import com.zalberex.towerraiders.Tower.MortarShot;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.Tower;
import com.zalberex.towerraiders.Tower.TowerFactory;
import com.zalberex.towerraiders.UI.BaseUI;
import com.zalberex.towerraiders.UI.GameUI;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGBSPNode;
import com.zalberex.towerraiders.render.SGHitTestOnlySprite;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGStaticSprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Persistant through the Store/Load pair below. Both methods, and New, hold the view's
 * lock from getLock while they change state.
 */
public class GameState implements Persistant{
	/**
	 * Store writes this first, and Load rejects any archive whose first int differs, leaving every
	 * later section unread.
	 */
	private final int ARCHIVE_VERSION = 1;
	// The game's activity
	public TowerGame mActivity;
	public GameState mThis;					// Reference to this object - used for unwrapping classes
	public GameView mView;					// The game's view
	public Context mContext;				// Current context
	public SoundManager mSoundManager;	
	public Profile mPlayerProfile;
	public Camera mCamera;					// Game camera

	/**
	 * Parent for per-frame Tickables such as ResourceReplentisher and EnableProfiler.
	 */
	public Tickable mTickableRoot;
	public Tickable mTimelineRoot;
	/**
	 * mUISGNode is attached beneath this root by New and Load, before any layout is parsed.
	 */
	public SGNode mGraphRoot;
	public SGNode mUISGNode;
	
	public Loader mLoader;
	
	/**
	 * Filled by LayoutClassHandler from images and rectangles tagged as mountpoints, with ids
	 * counted from 1.
	 */
	public Set<MountPoint> mMountPoints;
	/**
	 * Only the top entry gets touches, through MyOnTouchListener. Use pushUI/popUI so that the
	 * show, hide and focus callbacks stay balanced.
	 */
	public Stack<BaseUI> mUI;
	public GameUI mGameUI;
	public Tutorial mTutorial;
	
	/**
	 * Layout sprites without "elevated" in their metadata go here. New and Load attach it to the
	 * camera's PASS_STATICS node.
	 */
	public SGNode mStaticScene;
	public SGNode mElevatedScene;
	
	public TowerFactory mTowerFactory;
	public EnemyFactory mEnemyFactory;
	public SpriteFactory mSpriteFactory;
	
	public Set<Navnode> mNavNodes;
	public Set<Path> mPaths;
	public Set<Spawnpoint> mSpawnpoints;
	/**
	 * Worklist drained by computeRoute. Nodes offered from it may add neighbours back.
	 */
	public Set<Navnode> mDirtyNodes;
	/**
	 * Ground enemies live here and aircraft in mBadGuyAircraft, split by EnemyFactory.isAircraft
	 * in buildEnemy. Most targeting helpers scan only this list.
	 */
	public LinkedList<Enemy> mBadGuys;
	public LinkedList<Enemy> mBadGuyAircraft;
	/**
	 * Holds both exit and target destinations. mTargets holds just the targets, so every entry of
	 * mTargets is also here.
	 */
	public Set<Destination> mDestinations;
	public Set<TargetDestination> mTargets;
	
	/**
	 * Typed as Persistant so Store can write all three projectile kinds the same way. Load
	 * recreates them as Missile, MortarShot and FlameShot respectively.
	 */
	public Set<Persistant> mGoodGuyMissiles;
	public Set<Persistant> mGoodGuyMortars;
	public Set<Persistant> mGoodGuyFlames;
	public Set<Tower> mGoodGuys;
	
	/**
	 * Set by OnWindow to {0, 0, layout width, layout height}.
	 */
	public float[] mWorldMargins;
	/**
	 * A copy of what setDeviceMargins receives. Entries 2 and 3 are also handed to the UI as its
	 * scale.
	 */
	public float[] mDeviceMargins;
	/**
	 * Per-wave damage multipliers from the level, indexed by mWave-1. Waves beyond the array use a
	 * factor of 1.
	 */
	public float[] mDamageFactors;
	
	/**
	 * Default of 4, overridden by the level int "maxUnitButton".
	 */
	public int mMaxUnitButton = 4;
	public int mDifficulty;
	public int mResources;
	/**
	 * Read from the level int "startingResources". New copies it into mResources, but Load
	 * restores mResources from the archive instead.
	 */
	public int mStartingResources;

	/**
	 * Wave numbers are 1-based: New sets 1, and arrays per wave are read at mWave-1.
	 */
	public int mWave;
	public int mNumberOfWaves;
	/**
	 * New sets this to 1.0. The replentisher raises it once fewer than 4 crystals exist.
	 */
	public float mTowerDesperation;
	/**
	 * Returned by the profile's startLevel in New or read from the archive. It scales enemy damage
	 * in setDamageFactor.
	 */
	public float mRaiderDesperation;
	public float mLevelDifficulty = 1.0f;
	/**
	 * Filled by the level XML's statics callback, so it is only valid after LoadLevelXML has run.
	 */
	public String mLayoutResourceName;
	public String mLevelResourceName;
	public String mOnSplashMsg = null;
	public String mOnDefeatMsg = null;
	public boolean drag;
	/**
	 * Counter behind nextHandle. It starts at 1 and is neither stored nor loaded.
	 */
	private int handle = 1;

	// HashMap containing all of the spawnpoint data
	public HashMap<String,String[]>mSpawnpointWaves;
	
	/**
	 * Stays null until the first tower is built or an archive holding one is loaded. Its existence
	 * is what marks the match as started.
	 */
	public ResourceReplentisher mResourceReplentisher;

	/**
	 * Only allocates containers and the sound manager. mCamera and mGameUI stay null until New or
	 * Load, and setDeviceMargins depends on both.
	 */
	public GameState(TowerGame activity, GameView gameView, Profile profile){
		mActivity = activity;
		mThis = this;
		mView = gameView;
		mContext = gameView.getContext();
		mPlayerProfile = profile;
		mTickableRoot = new RootTickable();
		mTimelineRoot = new RootTickable();
		mGraphRoot = new SGNode(null, null);
		mLoader = new Loader(this);
		mMountPoints = new HashSet<MountPoint>();
		mUI = new Stack<BaseUI>();
		mUISGNode = new SGNode(null, null);
		mWorldMargins = new float[4];
		mGoodGuys = new HashSet<Tower>();		
		mStaticScene = new SGBSPNode(null, null);
		mElevatedScene = new SGNode(null, null);
		mTowerFactory = new TowerFactory(this);
		mEnemyFactory = new EnemyFactory(this);
		mSpriteFactory = new SpriteFactory(this);
		mNavNodes = new HashSet<Navnode>();
		mPaths = new HashSet<Path>();
		mSpawnpoints = new HashSet<Spawnpoint>();
		mBadGuys = new LinkedList<Enemy>();
		mBadGuyAircraft = new LinkedList<Enemy>();
		mDestinations = new HashSet<Destination>();
		mDirtyNodes = new HashSet<Navnode>();
		mTargets = new HashSet<TargetDestination>();
		mSpawnpointWaves = new HashMap<String,String[]>();
		mGoodGuyMissiles = new HashSet<Persistant>();
		mGoodGuyMortars = new HashSet<Persistant>();
		mGoodGuyFlames = new HashSet<Persistant>();
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(mContext);
	}
	
	// Saves the game state to a stream for later loading
	public boolean Store(DataOutputStream ourStream) {
		// If the game is over just return false
		if (mGameOverUIShowing) {
			return false;
		} else {
			boolean everythingOkay = true;
			synchronized (getLock()) {
				try {
					// Store the current archive version
					ourStream.writeInt(ARCHIVE_VERSION);
					// Store level resource
					ourStream.writeUTF(mLevelResourceName);	
					
					/// Store level data
					ourStream.writeInt(mDifficulty);
					
					// Load reads difficulty, resources, wave and both desperation values back in
					// this same order.
					ourStream.writeInt(mResources);
					ourStream.writeInt(mWave);
					
					ourStream.writeFloat(mTowerDesperation);
					ourStream.writeFloat(mRaiderDesperation);					
					
					/// Store camera data
					everythingOkay &= mCamera.Store(ourStream);
	
					/// Store the resource replentisher
					if (mResourceReplentisher != null) {							
						// The presence flag tells Load whether to construct a replentisher before
						// reading its data. The tutorial below uses the same scheme.
						ourStream.writeBoolean(true);
						everythingOkay &= mResourceReplentisher.Store(ourStream);
					} else {
						ourStream.writeBoolean(false);
					}

					/// Store the tutorial
					if (mTutorial != null) {							
						ourStream.writeBoolean(true);
						everythingOkay &= mTutorial.Store(ourStream);
					} else {
						ourStream.writeBoolean(false);
					}
	
					// Store EnemyFactory data now. Load this before creating enemies.
					everythingOkay &= mEnemyFactory.Store(ourStream);	
					
					// Save tower data
					// 
					// Write the number of towers in the game and then write the tower data
					ourStream.writeInt(mGoodGuys.size());
					Iterator<Tower> tow_it = mGoodGuys.iterator();
					while(tow_it.hasNext())
					{
						Tower tower = tow_it.next();
						everythingOkay &= tower.Store(ourStream);
					}
					
					// Save spawnpoint data
					// 
					// Write the number of spawnpoints in the game and then write the spawnpoint data
					ourStream.writeInt(mSpawnpoints.size());
					Iterator<Spawnpoint> spawn_it = mSpawnpoints.iterator();
					while(spawn_it.hasNext())
					{
						Spawnpoint point= spawn_it.next();
						everythingOkay &= point.Store(ourStream);
					}
	
					// Save enemy data
					// 
					// Write the number of enemies in the game and then write the enemy data
					ourStream.writeInt(mBadGuys.size());
					Iterator<Enemy> enemy_it = mBadGuys.iterator();
					while(enemy_it.hasNext())
					{
						Enemy enemy = enemy_it.next();
						everythingOkay &= enemy.Store(ourStream);
					}
					
					// Save enemy aircraft data
					// 
					// Write the number of enemies in the game and then write the enemy data
					ourStream.writeInt(mBadGuyAircraft.size());
					Iterator<Enemy> aircraft_it = mBadGuyAircraft.iterator();
					while(aircraft_it.hasNext())
					{
						Enemy enemy = aircraft_it.next();
						everythingOkay &= enemy.Store(ourStream);
					}
					
					// Save missile data
					// 
					// Write the number of missiles in the game and then write the missile data
					// 
					// This applies to mGoodGuyMissiles, mGoodGuyMortars, and mGoodGuyFlames
					ourStream.writeInt(mGoodGuyMissiles.size());
					Iterator<Persistant> missile_it = mGoodGuyMissiles.iterator();
					while(missile_it.hasNext())
					{
						Persistant missile = missile_it.next();
						everythingOkay &= missile.Store(ourStream);
					}
					
					ourStream.writeInt(mGoodGuyMortars.size());
					Iterator<Persistant> mortar_it = mGoodGuyMortars.iterator();
					while(mortar_it.hasNext())
					{
						Persistant mortar = mortar_it.next();
						everythingOkay &= mortar.Store(ourStream);
					}
					
					ourStream.writeInt(mGoodGuyFlames.size());
					Iterator<Persistant> flames_it = mGoodGuyFlames.iterator();
					while(flames_it.hasNext())
					{
						Persistant flames = flames_it.next();
						everythingOkay &= flames.Store(ourStream);
					}
					
					// Save target data
					// 
					// Write the number of targets in the game and then write the target data
					ourStream.writeInt(mTargets.size());
					Iterator<TargetDestination> destiny_it = mTargets.iterator();
					while(destiny_it.hasNext())
					{
						TargetDestination destiny = destiny_it.next();
						everythingOkay &= destiny.Store(ourStream);
					}				
				} catch (IOException e) {
					everythingOkay = false;
				}
			}
			return everythingOkay;
		}
	}


	/**
	 * Rebuilds the level from XML using the stored level name, runs the layout and computes
	 * connectivity. Only then does it read the saved objects, so navnodes, mount points and
	 * targets already exist for them to refer to. Once a step fails, most later sections are
	 * skipped, and the scene is attached only when everything succeeded.
	 */
	public boolean Load(DataInputStream ourStream) {
		boolean everythingOkay = true;
		synchronized (getLock()) {
			// Load the archive version and make sure we can read it.
			try {
				int archiveVersion = ourStream.readInt();
				if (archiveVersion != ARCHIVE_VERSION) {
					everythingOkay = false;
				}

				// Load the level resource
				if (everythingOkay) {
					mLevelResourceName = ourStream.readUTF();
					// Parsing the level also fills mLayoutResourceName, which the layout load
					// below needs.
					mLoader.LoadLevelXML(mLevelResourceName, new LevelClassHandler());
				}
				
				// Load level data
				if (everythingOkay) {
					mDifficulty = ourStream.readInt();
					
					mResources = ourStream.readInt();
					mWave = ourStream.readInt();
					
					mTowerDesperation = ourStream.readFloat();
					mRaiderDesperation = ourStream.readFloat();					
				}

				/// Create and load camera data
				mCamera = new Camera(this);
				// Runs the camera's Load only while everything is still okay; otherwise it leaves
				// the flag false without touching the stream. Later sections use the same idiom.
				everythingOkay &= everythingOkay ? mCamera.Load(ourStream) : everythingOkay;
				
				// Attach the UI and build the level from XML.
				if (everythingOkay) {
					// Layout parsing creates the navnodes, spawnpoints, destinations and mount
					// points, and buildConnectivity routes over them before any saved enemy is
					// read.
					mUISGNode.AttachTo(mGraphRoot);
					mLoader.LoadLayoutXML(mLayoutResourceName, new LayoutClassHandler());
					buildConnectivity();
				}
				
				/// Create and load the resource replentisher
				boolean createReplentisher = ourStream.readBoolean();
				mResourceReplentisher = createReplentisher ? new ResourceReplentisher(this) : null; 
				if (createReplentisher) {
					everythingOkay &= everythingOkay ? mResourceReplentisher.Load(ourStream) : everythingOkay;
				}

				/// Create and load the tutorial
				boolean createTutorial = ourStream.readBoolean();
				if (mTutorial != null) mTutorial.Detach(); // the level file's own, replaced by the saved one
				mTutorial = createTutorial ? new Tutorial(this) : null; 
				if (createTutorial) {
					everythingOkay &= everythingOkay ? mTutorial.Load(ourStream) : everythingOkay;
				}
	
				// IMPORTANT: Load the enemy factory before loading enemies
				everythingOkay &= everythingOkay ? mEnemyFactory.Load(ourStream) : everythingOkay;
				
				// Load and create the towers
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						Tower tower = mTowerFactory.CreateTowerFromArchive(this,ourStream);
						everythingOkay &= tower!=null;
						mGoodGuys.add(tower);
					}
				}
				
				// Load and create the Spawnpoints
				mSpawnpoints.clear();
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						Spawnpoint point = new Spawnpoint(this);
						everythingOkay &= point.Load(ourStream);
						mSpawnpoints.add(point);
					}
				}
				
				// Load and create the enemies
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						Enemy enemy = mEnemyFactory.CreateEnemyFromArchive(ourStream);	
						everythingOkay &= enemy!=null;
						mBadGuys.add(enemy);
					}
				}
				
				// Load and create enemy aircraft
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						Enemy enemy = mEnemyFactory.CreateEnemyFromArchive(ourStream);	
						everythingOkay &= enemy!=null;
						mBadGuyAircraft.add(enemy);
					}
				}
				
				// Load the missile data
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						Missile missile = new Missile(this);	
						everythingOkay &= missile.Load(ourStream);
						mGoodGuyMissiles.add(missile);
					}
				}
				
				// Load the mortar shot data
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						MortarShot mortar = new MortarShot(this);	
						everythingOkay &= mortar.Load(ourStream);
						mGoodGuyMortars.add(mortar);
					}
				}
				
				// Load the flame shot data
				if (everythingOkay) {
					int N = ourStream.readInt();
					for (int i=0; i<N && everythingOkay; ++i) {
						FlameShot flames = new FlameShot(this);	
						everythingOkay &= flames.Load(ourStream);
						mGoodGuyFlames.add(flames);
					}
				}
				
				// Load the target names
				if (everythingOkay) {
					int N = ourStream.readInt();
					// Names are compared case-insensitively. The first target that matches reads
					// the data that follows the name.
					for (int i=0; i<N && everythingOkay; ++i) {
						String who = ourStream.readUTF();
						Iterator<TargetDestination> destiny_it = mTargets.iterator();
						while(destiny_it.hasNext())
						{
							TargetDestination destiny = destiny_it.next();
							if(destiny.getNameRef().compareToIgnoreCase(who) == 0)
							{
								everythingOkay &= destiny.Load(ourStream);
								break;
							}
						}			
					}
				}
				
			} catch (IOException e) {
				everythingOkay = false;
			} catch (XmlPullParserException e) {
				everythingOkay = false;
			}
	
			/// If the data loaded properly attach stuff to the scene graph
			if (everythingOkay) {
				mStaticScene.AttachTo(mCamera.getSGNode(Camera.PASS_STATICS));
				mElevatedScene.AttachTo(mCamera.getSGNode(Camera.PASS_STATICS_ELEVATED));
				mGameUI = new GameUI(this);
				pushUI(mGameUI);
				setWaveHudMessage();
				addResources(0);
				rethinkAllRoutes();
				mView.setOnTouchListener(new MyOnTouchListener(this));
			}
			return everythingOkay;
		}
	}

	
	
	// Sets up a level
	public void New(String levelResourceName, int difficulty) {
		synchronized (getLock()) {
			mLevelResourceName = levelResourceName;
			mDifficulty = difficulty;
			// The profile's startLevel returns the raider desperation for this level and
			// difficulty.
			mRaiderDesperation = mPlayerProfile.startLevel(mLevelResourceName, difficulty);
			mCamera = new Camera(this);
			mUISGNode.AttachTo(mGraphRoot);
			try {
				mLoader.LoadLevelXML(mLevelResourceName, new LevelClassHandler());
				mLoader.LoadLayoutXML(mLayoutResourceName, new LayoutClassHandler());
				buildConnectivity();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mResources = mStartingResources;
			addResources(0);
			mWave = 1;
			mTowerDesperation = 1.0f;
			setSpawnpoints();
			setDamageFactor();
			mStaticScene.AttachTo(mCamera.getSGNode(Camera.PASS_STATICS));
			mElevatedScene.AttachTo(mCamera.getSGNode(Camera.PASS_STATICS_ELEVATED));
			mGameUI = new GameUI(this);
			pushUI(mGameUI);
			mView.setOnTouchListener(new MyOnTouchListener(this));
			if(mOnSplashMsg != null)
			{
				// mOnSplashMsg is a string-resource name, looked up as an id in the app package.
				setHudMessage(1, 8.0f, 
						mContext.getResources().getIdentifier(mOnSplashMsg, "string", App.Package()));
			}
		}
	}

	/**
	 * Sets enemy damage to mRaiderDesperation times the current wave's factor times
	 * mLevelDifficulty. For example, at wave 3 with factors {1.0, 1.2, 1.5}, a raider desperation
	 * of 1.1 and a level difficulty of 1.0, the result is 1.5 * 1.1 * 1.0 = 1.65. Without factors,
	 * or past the end of the array, the wave factor is 1.
	 */
	private void setDamageFactor() {
		float factor = 1;
		if (mDamageFactors!=null &&
			(mWave-1)<mDamageFactors.length) {
			factor = mDamageFactors[mWave-1];
		}
 
		mEnemyFactory.setDamageFactor(mRaiderDesperation * factor * mLevelDifficulty);
	}
	
	/**
	 * Builds the wave string followed by " current/total", for example " 3/10" after the localized
	 * wave text, and shows it at priority 1 for 8 seconds.
	 */
	private void setWaveHudMessage() {
		String message = mContext.getResources().getString(R.string.wave_);
		message += " "+mWave+"/"+mNumberOfWaves;
		// Set the message
		setHudMessage(1, 8.0f, message);
	}
	
	/**
	 * Called once the current wave is done. If waves remain, it increments mWave first, so each
	 * spawnpoint plays the timeline at the new index. After the last wave it calls winGame
	 * instead. With profiling enabled, it starts an EnableProfiler for every call.
	 */
	private void nextWave() {
		if (mWave < mNumberOfWaves) {
			++mWave;
			playSpawnpointWaves();
			setDamageFactor();
			setWaveHudMessage();
			mSoundManager.playLoops(SoundManager.wave_start, 1, 3);
		} else {
			winGame();
		}

		if (App.IsProfiling()){
			new EnableProfiler(mWave);
		}
	}

	/**
	 * Only sets each spawnpoint's timeline for the current wave without playing it.
	 * playSpawnpointWaves does both for later waves.
	 */
	private void setSpawnpoints() {
		Iterator<Spawnpoint> it = mSpawnpoints.iterator();
		while (it.hasNext()) {
			Spawnpoint spawnpoint = it.next();
			String[] waves = mSpawnpointWaves.get(spawnpoint.getName());
			spawnpoint.setTimeline(waves[mWave-1]);
		}
	}

	private void playSpawnpointWaves() {
		Iterator<Spawnpoint> it = mSpawnpoints.iterator();
		while (it.hasNext()) {
			Spawnpoint spawnpoint = it.next();
			String[] waves = mSpawnpointWaves.get(spawnpoint.getName());
			spawnpoint.playTimeline(waves[mWave-1]);
		}
	}
		
	
	/**
	 * A wave is done only when every spawnpoint reports done, every remaining ground enemy is
	 * ENEMY_CRYSTALS, and no aircraft remain. Each check stops at its first failure.
	 */
	private boolean isWaveDone() {
		boolean done = true;
		Spawnpoint spawnpoint; 
		Iterator<Spawnpoint> it = mSpawnpoints.iterator();
		while ((it.hasNext()) && done) {
			spawnpoint = it.next();
			done &= spawnpoint.isDone();
		}
		if (done) {
			// Only enemies of type 0 may remain
			Enemy enemy;
			Iterator<Enemy> enemit = mBadGuys.iterator();
			while ((enemit.hasNext()) && done) {
				enemy = enemit.next();
				done &= (enemy.getType() == Enemy.ENEMY_CRYSTALS);
			}
		}
		if (done) {
			done &= mBadGuyAircraft.isEmpty();
		}
		return done;
	}
	

	// createImplicitPathing: Within each group of mountpoints per walkpath junction -- Create import and export paths between the mount points
	private void buildConnectivity() {
		/// For each mountpoint create internal paths
		createImplicitPathing();

		/// Collate all the navpoints on each path
		Iterator<Path> it = mPaths.iterator();
		while(it.hasNext())
		{
			Path path = it.next();
			path.fixupPath(this);
		}
		
		/// Fix up the nodes on each path
		it = mPaths.iterator();
		while(it.hasNext())
		{
			Path path = it.next();
			path.fixupNodes();
		}		
		
		Iterator<Navnode> navnodes;
		
		/// Discard any invalid navnode
		navnodes = mNavNodes.iterator();
		LinkedList<Navnode> garbagenodes = new LinkedList<Navnode>();
		while(navnodes.hasNext()) {
			Navnode node = navnodes.next();
			if(!node.isValid()) {
				garbagenodes.add(node);
			}
		}
		navnodes = garbagenodes.iterator();
		while(navnodes.hasNext()) {
			Navnode node = navnodes.next();
			node.destroy();
			mNavNodes.remove(node);
		}
		
		/// Discard any invalid paths
		Iterator<Path> paths = mPaths.iterator();
		LinkedList<Path> garbagepaths = new LinkedList<Path>();
		while (paths.hasNext()) {
			Path path = paths.next();
			if (!path.isValid()) {
				garbagepaths.add(path);
			}
		}
		paths = garbagepaths.iterator();
		while (paths.hasNext()) {
			Path path = paths.next();
			path.destroy();
			mPaths.remove(path);
		} 
		
		rethinkAllRoutes();
	}


	/**
	 * Clears every navnode's routes, then seeds computeRoute at each destination's own node aimed
	 * at that same destination, so routes spread outward from there. Afterwards every ground enemy
	 * replans; aircraft in mBadGuyAircraft are not asked to.
	 */
	public void rethinkAllRoutes() {
		Iterator<Navnode> navnodes = mNavNodes.iterator();
		while(navnodes.hasNext())
		{
			Navnode node = navnodes.next();
			node.clearRoutes();
		}

		Iterator<Destination> dit = mDestinations.iterator();
		while (dit.hasNext()) {
			Destination dest = dit.next();
			computeRoute(dest.getNavNodeRef().getId(), dest.getNavNodeRef().getId());
		}

		Iterator<Enemy> enemies = mBadGuys.iterator();
		while (enemies.hasNext()) {
			Enemy enemy = enemies.next();
			enemy.rethinkCurrentRoute();
		}
	}
	

	/**
	 * Recomputes routes from one changed node toward every destination. A null node is ignored.
	 */
	public void dirtyRoutesAtNode(Navnode node) {
		if (node!= null) {
			Iterator<Destination> dit = mDestinations.iterator();
			while (dit.hasNext()) {
				Destination dest = dit.next();
				computeRoute(node.getId(), dest.getNavNodeRef().getId());
			}
		}
	}

	
	public void createImplicitPathing() {
		Iterator<MountPoint> it = mMountPoints.iterator();
		while(it.hasNext())
		{
			MountPoint obj = it.next();
			obj.createImplicitPathing();
		}
	}

	/**
	 * The lock belongs to the view, so code synchronizing on it here shares it with the view.
	 */
	public Object getLock() {
		return mView.getLock();
	}
	
	/**
	 * Needs mCamera and mGameUI, so it may only be called after New or a successful Load.
	 */
	public void setDeviceMargins(float[] deviceMargins) {
		mDeviceMargins = deviceMargins.clone();
		mCamera.setDeviceMargins(mDeviceMargins);
		mGameUI.setUIScale(deviceMargins[2],deviceMargins[3]);
	}

	/**
	 * Sums the remaining crystals over all targets; existingCrystals below sums existing ones the
	 * same way. With no targets, both return 0.
	 */
	public int remainingCrystals() {
		int remaining = 0;
		Iterator<TargetDestination> it = mTargets.iterator();
		while(it.hasNext())
		{
			TargetDestination tgt = it.next();
			remaining += tgt.getRemainingCrystals();
		}
		return remaining;
	}

	public int existingCrystals() {
		int remaining = 0;
		Iterator<TargetDestination> it = mTargets.iterator();
		while (it.hasNext()) {
			TargetDestination tgt = it.next();
			remaining += tgt.getExistingCrystals();
		}
		return remaining;
	}


	/**
	 * The old top always loses focus but is hidden only when the stack already holds two or more
	 * UIs, so the bottom UI stays visible beneath overlays. For example, pushing a dialog onto
	 * [GameUI] leaves GameUI shown but unfocused. Pushing a second dialog then hides the first
	 * one.
	 */
	public void pushUI(BaseUI ui) {
		if (!mUI.isEmpty()){
			mUI.peek().OnFocusLost();
			if (mUI.size() > 1){
				mUI.peek().OnHide();
			}
		}
		mUI.push(ui);
		ui.OnShow();
		ui.OnFocus();
	}

	/**
	 * Mirrors pushUI. The new top is shown again only if it is not the bottom entry, because the
	 * bottom one was never hidden, and it then regains focus.
	 */
	public void popUI() {
		if (!mUI.isEmpty()) {
			mUI.peek().OnFocusLost();
			mUI.peek().OnHide();
			mUI.pop();
		}
		if (!mUI.isEmpty()) {
			if (mUI.size()>1) {
				mUI.peek().OnShow();
			}
			mUI.peek().OnFocus();
		}
	}
	

	/**
	 * Unlike popUI, nothing is refocused, so the stack ends empty and touches go unhandled.
	 */
	public void popAllUI() {
		while (!mUI.isEmpty()) {
			mUI.peek().OnFocusLost();
			mUI.peek().OnHide();
			mUI.pop();
		}
	}


	/**
	 * Returns the first mount point, in HashSet iteration order, whose hit test accepts the screen
	 * point, or null. Where points overlap, which one wins is not fixed.
	 */
	public MountPoint getMountPoint(float screenX, float screenY) {
		MountPoint result = null;
		Iterator<MountPoint> it = mMountPoints.iterator();
		while(it.hasNext() && (result==null))
		{
			MountPoint obj = it.next();
			if (obj.hitTest(screenX, screenY)) {
				result = obj;
			}
		}
		return result;
	}


	public MountPoint getMountPointById(int Id) {
		MountPoint result = null;
		Iterator<MountPoint> it = mMountPoints.iterator();
		while(it.hasNext() && (result==null))
		{
			MountPoint obj = it.next();
			if (obj.getId() == Id) {
				result = obj;
			}
		}
		return result;
	}


	public void addMountPoint(MountPoint obj) {
		mMountPoints.add(obj);
	}


	/**
	 * Same first-match scan as getMountPoint, using each navnode's Hit test on a world position.
	 */
	public Navnode getNavnodeByWorldPosition(float[] position) {
		Navnode result = null;
		Iterator<Navnode> it = mNavNodes.iterator();
		while(it.hasNext() && (result==null))
		{
			Navnode obj = it.next();
			if (obj.Hit(position)) {
				result = obj;
			}
		}
		return result;
	}

	public void addNodeToDirtyPool(Navnode node) {
		mDirtyNodes.add(node);
	}


	/**
	 * Works as a worklist. Each node taken from mDirtyNodes offers its links toward
	 * destinationNodeId, and offerDependantLinks may put neighbours back into the pool, so the
	 * loop runs until no node is left dirty. nodeId must be the id of an existing navnode: an
	 * unknown id adds null to the pool, and the first pass dereferences it.
	 */
	public void computeRoute(int nodeId, int destinationNodeId) {
		addNodeToDirtyPool(getNavnodeById(nodeId));
		while (!mDirtyNodes.isEmpty()) {
			// Takes whichever element the iterator yields first and removes it before offering
			// links, so offerDependantLinks can add the same node back for another pass without
			// disturbing an open iterator.
			Iterator<Navnode> it = mDirtyNodes.iterator();
			Navnode obj = it.next();					
			mDirtyNodes.remove(obj);
			obj.offerDependantLinks(this, destinationNodeId);
		}
	}


	/**
	 * Linear scan by id. Returns null when the id is unknown.
	 */
	public Navnode getNavnodeById(int Id) {
		Navnode result = null;
		Iterator<Navnode> it = mNavNodes.iterator();
		while(it.hasNext() && (result==null))
		{
			Navnode obj = it.next();
			if (obj.getId() == Id) {
				result = obj;
			}
		}
		return result;
	}


	public void addNavNode(Navnode obj) {
		mNavNodes.add(obj);
	}


	public void addSpawnpoint(Spawnpoint obj) {
		mSpawnpoints.add(obj);
	}


	public Path getPathById(int Id) {
		Path result = null;
		Iterator<Path> it = mPaths.iterator();
		while(it.hasNext() && (result==null))
		{
			Path obj = it.next();
			if (obj.getId() == Id) {
				result = obj;
			}
		}
		return result;
	}


	public void addPath(Path obj) {
		mPaths.add(obj);
	}


	/**
	 * Does nothing when the player cannot afford the tower type. The first successful build
	 * creates the replentisher with a 10-second period, plays the wave-start sound, shows the wave
	 * message and starts every spawnpoint, so the match clock begins at the first tower. The cost
	 * is debited after building.
	 */
	public void buildTower(MountPoint point, int type) {
		int cost = mTowerFactory.getCost(type);
		if(mResources >= cost)
		{
			Tower tower = mTowerFactory.CreateTowerNew(this,point,type);
			mGoodGuys.add(tower);
			if(mResourceReplentisher == null)
			{
				// Create resource replentisher
				mResourceReplentisher = new ResourceReplentisher(this, 10.0f);
				mSoundManager.playLoops(SoundManager.wave_start, 1, 3);
				setWaveHudMessage();
				Iterator<Spawnpoint> spawn_it = mSpawnpoints.iterator();
				while(spawn_it.hasNext())
				{
					Spawnpoint spawnpoint = spawn_it.next();
					spawnpoint.Go();
				}
			}
			addResources(-cost);
			if (mTutorial!=null) {
				mTutorial.trigger(Tutorial.ACTION_WAIT_BUILD);
			}
		}
	}


	/**
	 * Each fire method only creates the projectile and keeps it in its set so that Store can
	 * archive it.
	 */
	public void fireMissile(float[] position, float[] initialVelocity, float fireDamage, float shieldDamage) {
		Missile missile =  new Missile(this, position, initialVelocity, fireDamage, shieldDamage);
		mGoodGuyMissiles.add(missile);
	}


	public void fireMortar(float[] position,
			float[] initialVelocity,
			float fireDamage,
			float shieldDamage,
			float areaRange) {
		MortarShot mortar = new MortarShot(this, position, initialVelocity, fireDamage, shieldDamage, areaRange);
		mGoodGuyMortars.add(mortar);
	}


	public void fireFlames(float[] position,
			float[] initialVelocity,
			float fireDamage,
			float shieldDamage,
			float areaRange) {
		FlameShot flames = new FlameShot(this, position, initialVelocity, fireDamage, shieldDamage, areaRange);
		mGoodGuyFlames.add(flames);
	}

	// Function to increase the player's resources
	public void addResources(int increment) {
		mResources += increment;
		mActivity.mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.setResourceCount(mResources);
			}
		});
	}	
	


	/**
	 * Refunds the factory's recycle value for the tower's type, then removes the tower. Calls for
	 * a null point or an empty mount point are ignored.
	 */
	public void recycleTower(MountPoint point) {
		// Make sure we actually got a mount point with a tower on it
		if (point != null && point.getTowerRef()!= null) {
			Tower tower = point.getTowerRef();
			int value = mTowerFactory.getRecycleValue(tower.getType());
			// Add the recycle value
			addResources(value);
			// Emcompassing clean up call
			clearTower(point);
		}
	}


	/**
	 * Checks the new type's cost before clearing, so an unaffordable upgrade leaves the old tower
	 * in place. buildTower then checks the same cost again and debits it, and the old tower is not
	 * refunded.
	 */
	public void upgradeTower(MountPoint point, int type) {
		if (point != null) {
			int cost = mTowerFactory.getCost(type);
			if(mResources >= cost)
			{
				clearTower(point);
				buildTower(point, type);
			}
		}
	}
	
	/**
	 * Expects the point to hold a tower, since it calls destroy on what getTowerRef returns. The
	 * tower leaves mGoodGuys before it is destroyed.
	 */
	protected void clearTower(MountPoint point){
		Tower tower = point.getTowerRef();
		mGoodGuys.remove(tower);
		point.setTower(null);
		tower.destroy();
	}
	

	/**
	 * Ignores start and returns the first navnode in iteration order, or null when there are none.
	 */
	public Navnode getNextNavpointTo(Navnode start) {
		Iterator<Navnode> it = mNavNodes.iterator();
		return it.hasNext() ? it.next() : null;
	}


	/**
	 * Sorts the new enemy into the aircraft list or the ground list by its type.
	 */
	public void buildEnemy(int type, int entranceNode, int targetNode, int exitNode) {
		Enemy enemy = mEnemyFactory.CreateEnemyNew(type, entranceNode, targetNode, exitNode);
		if(mEnemyFactory.isAircraft(type) == false)
		{
			mBadGuys.add(enemy);
		}
		else
		{
			mBadGuyAircraft.add(enemy);
		}
	}

	// Quickly finds the nearest enemy to a 2d point in the world, skipping enemies of type 0
	public Enemy findNearestEnemy(float[] position) {
		Enemy nearest = null;
		float d2_min=0;
		Iterator<Enemy> it = mBadGuys.iterator();
		while(it.hasNext())
		{
			Enemy enemy = it.next();
			if(enemy.mType != Enemy.ENEMY_CRYSTALS)
			{
				float[] position2 = enemy.getPositionRef();
				float dx = position[0]-position2[0];
				float dy = position[1]-position2[1];
				float d2 = dx*dx+dy*dy;
				if ((d2 < d2_min) || (nearest==null)) {
					d2_min = d2;
					nearest = enemy;
				}
			}
		}
		return nearest;
	}


	// Quickly finds the nearest enemy to a 2d point in the world with a given filter
	public Enemy findNearestEnemyOfType(typeFilter filter, float[] position) {
		Enemy nearest = null;
		float d2_min=0;
		Iterator<Enemy> it = mBadGuys.iterator();
		while(it.hasNext())
		{
			Enemy enemy = it.next();
			if (filter.filter(enemy.getType())) {
				float[] position2 = enemy.getPositionRef();
				float dx = position[0]-position2[0];
				float dy = position[1]-position2[1];
				float d2 = dx*dx+dy*dy;
				if ((d2 < d2_min) || (nearest==null)) {
					d2_min = d2;
					nearest = enemy;
				}
			}
		}
		return nearest;
	}


	// Finds all enemies (except type 0) within range of a 2d point; returns null if there are none
	public LinkedList<Enemy> findEnemiesInRange(float[] position, float range) {
		LinkedList<Enemy> enemies = null;
		float range_sq = range*range;
		Iterator<Enemy> it = mBadGuys.iterator();
		while(it.hasNext())
		{
			Enemy enemy = it.next();

			if(enemy.mType != Enemy.ENEMY_CRYSTALS)
			{
				float[] position2 = enemy.getPositionRef();

				float dx = position[0]-position2[0];
				float dy = position[1]-position2[1];
				float d2 = dx*dx+dy*dy;

				if (d2 < range_sq) {
					if (enemies==null) {
						enemies = new LinkedList<Enemy>();
					}
					enemies.add(enemy);
				}
			}
		}
		return enemies;
	}


	// Quickly finds the nearest aircraft to a 2d point in the world
	public Enemy findNearestAircraft(float[] position) {
		Enemy nearest = null;
		if(mBadGuyAircraft.isEmpty())
		{
			return null;
		}
		else
		{
			float d2_min=0;
			Iterator<Enemy> it = mBadGuyAircraft.iterator();
			while(it.hasNext())
			{
				Enemy enemy = it.next();
				float[] position2 = enemy.getPositionRef();
				float dx = position[0]-position2[0];
				float dy = position[1]-position2[1];
				float d2 = dx*dx+dy*dy;
				if ((d2 < d2_min) || (nearest==null)) {
					d2_min = d2;
					nearest = enemy;
				}
			}
			return nearest;
		}
	}

	// Finds the nearest enemy in range of a 2d point, preferring enemies that are not slowed
	public Enemy findFastestEnemyInRange(float[] position, float fireRangeSquared) {
		Enemy nearest = null;
		float d2_min=0;
		boolean slowed_min=true;
		Iterator<Enemy> it = mBadGuys.iterator();
		while(it.hasNext())
		{
			Enemy enemy = it.next();
			if(enemy.mType != Enemy.ENEMY_CRYSTALS)
			{
				float[] position2 = enemy.getPositionRef();
				float dx = position[0]-position2[0];
				float dy = position[1]-position2[1];
				float d2 = dx*dx+dy*dy;
				boolean slowed = enemy.isSlowed();
				if((d2 < fireRangeSquared) && ((nearest==null)
						|| ( (d2<d2_min)
							&& (!slowed || slowed_min))))
				{
					d2_min = d2;
					nearest = enemy;
					slowed_min = slowed;
				}
			}
		}
		return nearest;
	}


	/**
	 * Removes the enemy from both lists. Removing from the list that does not hold it changes
	 * nothing.
	 */
	public void onEnemyDestroyed(Enemy enemy) {
		mBadGuys.remove(enemy);
		mBadGuyAircraft.remove(enemy);
	}
	
	
	// Returns nodeId of a given name
	// Returns -1 if not found.
	public int getDestinationNodeIdByName(String name) {
		// Returns the navnode id of the first destination, exit or target, whose name matches
		// case-insensitively.
		int result = -1;
		Iterator<Destination> it = mDestinations.iterator();
		while (it.hasNext() && (result<0)) {
			Destination obj = it.next();
			if (obj.getNameRef().compareToIgnoreCase(name)==0) {
				result = obj.getNavNodeRef().getId();
			}
		}
		return result;
	}


	/**
	 * Counts down mRemaining seconds and refills it by mPeriod. Load and Store handle mRemaining
	 * then mPeriod, in that order.
	 */
	class ResourceReplentisher extends Tickable implements Persistant{
		private float mPeriod;
		private float mRemaining;

		public boolean Load(DataInputStream ourStream) {
			boolean everythingOkay = true;
			try {
				mRemaining = ourStream.readFloat();
				mPeriod = ourStream.readFloat();
			} catch (IOException e) {
				everythingOkay = false;
			}
			return everythingOkay;
		}

		public boolean Store(DataOutputStream ourStream) {
			boolean everythingOkay = true;
			try {
				ourStream.writeFloat(mRemaining);
				ourStream.writeFloat(mPeriod);
			} catch (IOException e) {
				everythingOkay = false;
			}
			return everythingOkay;
		}

		ResourceReplentisher(GameState state, float period, float remaining) {
			super(state.mTickableRoot);
			mPeriod = period;
			mRemaining = remaining;
		}

		ResourceReplentisher(GameState state, float period) {
			super(state.mTickableRoot);
			mPeriod = period;
			mRemaining = period;
		}

		/**
		 * Used by Load, which then overwrites both values from the archive.
		 */
		ResourceReplentisher(GameState state) {
			super(state.mTickableRoot);
			mPeriod = 1000000.0f;
			mRemaining = mPeriod;
		}

		/**
		 * On expiry it adds one resource and adds the period back, so overshoot carries over:
		 * period 10 and remaining -0.3 give 9.7. It then checks for the next wave and for defeat
		 * when no crystals exist. With 2 crystals left, tower desperation becomes 1.0 + 0.1 * (4 -
		 * 2) = 1.2. At 4 or more crystals this branch leaves the value unchanged.
		 */
		public void Tick(float elapsedTime) {
			mRemaining -= elapsedTime;
			if (mRemaining<0.0f) {
				addResources(1);
				mRemaining += mPeriod;
				if(isWaveDone()) {
					nextWave();
				}
				// Tower desperation rises as fewer than 4 crystals remain
				int existingCrystals = existingCrystals();
				if (existingCrystals() <= 0) {
					loseGame();
				}
				if (existingCrystals<4){
					mTowerDesperation = 1.0f+0.1f*(4.0f-existingCrystals);
				}
			}
		}
	}
	
	
	private class showWinGame implements Runnable {
		/**
		 * The field initializer runs when the runnable is created on the game side, so the victory
		 * screen shows the count at the moment of winning.
		 */
		int mCrystalsRemaining = existingCrystals();
		
		@Override
		public void run() {
			mActivity.showVictoryUI(mCrystalsRemaining);
		}
	}
	
	/**
	 * The mGameOverUIShowing flag makes the profile update and UI post happen once. Once it is
	 * set, Store also refuses to save.
	 */
	private void winGame(){
		if (!mGameOverUIShowing){
			mActivity.mUIHandler.post(new showWinGame());
			mPlayerProfile.winLevel(mLevelResourceName, existingCrystals(),mDifficulty);
			mGameOverUIShowing = true;
		}
	}
	
	private void loseGame(){
		if (!mGameOverUIShowing){
			mActivity.mUIHandler.post(new Runnable() {

				@Override
				public void run() {
					mActivity.showDefeatUI(mOnDefeatMsg);
				}

			});
			mPlayerProfile.loseLevel(mLevelResourceName);
			mGameOverUIShowing = true;
		}
	}
	
	boolean mGameOverUIShowing = false;
		

	/**
	 * Forwards each touch to the top UI and reports it as unhandled when the stack is empty.
	 */
	class MyOnTouchListener implements View.OnTouchListener {
		private GameState mState;

		public MyOnTouchListener(GameState state) {
			mState = state;

		}

		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			if (!mState.mUI.isEmpty()){
				BaseUI ui = mState.mUI.peek();
				handled = ui.OnTouch(event);
			}
			return handled;
		}

	}


	/**
	 * Receives callbacks from the Loader while the level XML is parsed. Names are matched
	 * case-insensitively, and unknown names are ignored.
	 */
	public class LevelClassHandler extends Loader.LevelClassHandler {
		public void OnStatics(String ResourceName) {
			mThis.mLayoutResourceName = new String(ResourceName);
		}

		public void OnInt(String valueName, int value) {
			if (valueName.compareToIgnoreCase("startingResources") == 0) {mStartingResources = value;}
			else if (valueName.compareToIgnoreCase("waves") == 0) {mNumberOfWaves = value;}
			else if (valueName.compareToIgnoreCase("maxUnitButton") == 0) {mMaxUnitButton = value;}
		}
		
		public void OnFloat(String valueName, float value) {
			if (valueName.compareToIgnoreCase("leveldifficulty") == 0) {mLevelDifficulty = value;}
		}

		/**
		 * Stores one timeline string per wave under the spawnpoint's name, later read at index
		 * mWave-1.
		 */
		public void OnSpawnpoint(String name, String[] spawns) {
			String[] s = new String[spawns.length];
			for (int i=0; i<spawns.length; ++i) {
				s[i] = new String(spawns[i]);
			}
			mSpawnpointWaves.put(name, s);
		}
		
		public void OnDamage(float f[]) {
			mDamageFactors = f.clone();
		}
		
		/**
		 * Creates the tutorial only once per parse. Load detaches this instance and replaces it
		 * with the archived one.
		 */
		public void OnTutorial() {
			if (mTutorial == null) {
				mTutorial = new Tutorial(mThis);
			}
		}

		public void OnString(String valueName, String value) {
			if (valueName.equalsIgnoreCase("splash")) {					
				mOnSplashMsg = new String(value);
			} else if (valueName.equalsIgnoreCase("ondefeat")) {					
				mOnDefeatMsg = new String(value);
			} 
		}		
	}


	/**
	 * Receives callbacks while the layout XML is parsed. The counters use pre-increment, so mount
	 * point, navnode and path ids start at 1 for each new handler. Mount points from images and
	 * rectangles share one counter.
	 */
	public class LayoutClassHandler extends Loader.LayoutClassHandler {
		int mLayoutWidth = 0;
		int mLayoutHeight = 0;
		int mBackgroundColor = 0;
		int mMountpointCount = 0;
		int mNavNodeCount = 0;
		int mPathCount = 0;

		LayoutClassHandler() {
		}

		/**
		 * Requires mCamera to exist, which is why New and Load create the camera before parsing.
		 */
		public void OnWindow(int Width, int Height, int BackgroundColor) {
			mLayoutWidth = Width;
			mLayoutHeight = Height;
			mBackgroundColor = BackgroundColor;
			mWorldMargins[0] = 0;
			mWorldMargins[1] = 0;
			mWorldMargins[2] = mLayoutWidth;
			mWorldMargins[3] = mLayoutHeight;
			mCamera.setWorldMargins(mWorldMargins);
		}


		/**
		 * Drops everything from the first dot of the file name and resolves the rest as a
		 * drawable, so "base.png" looks up "base". Metadata is split as "class,name", and
		 * "elevated" anywhere in it places the sprite in the elevated scene. An image becomes a
		 * mount point when its class is mountpoint or its file is "mountpoint.png".
		 */
		public void OnImage(String Name, String Metadata, String ImageFileName,
				int horizontalAlignment, int verticalAlignment,
				float Margin[],
				float width, float height, float rotation,
				float rot_x_y[], float scale_x_y[]) {
			SGStaticSprite sprite;
			Resources res = mContext.getResources();
			int ResourceId = 0;

			String delims = "[.]";
			String[] tokens = ImageFileName.split(delims);
			if (tokens.length >= 1) {
				ResourceId = res.getIdentifier(tokens[0], "drawable", App.Package());
			}

			if (ResourceId == 0) {
				App.Log("Resource "+ImageFileName+"not found");
			} else {

				String className = null;
				String name = null;

				if (Metadata != null) {
					delims = "[,]";
					tokens = Metadata.split(delims);
					if (tokens.length >= 1) {className = new String(tokens[0]);}
					if (tokens.length >= 2) {name = new String(tokens[1]);}
				}

				if ((Metadata!=null) && Metadata.contains("elevated")) {
					sprite = new SGStaticSprite(
							mElevatedScene,
							mThis,
							ResourceId,
							mLayoutWidth, mLayoutHeight,
							horizontalAlignment, verticalAlignment,
							Margin,
							width, height, rotation,
							rot_x_y, scale_x_y);
				} else {
					sprite = new SGStaticSprite(
							mStaticScene,
							mThis,
							ResourceId,
							mLayoutWidth, mLayoutHeight,
							horizontalAlignment, verticalAlignment,
							Margin,
							width, height, rotation,
							rot_x_y, scale_x_y);
				}

				if (((className!=null && className.equalsIgnoreCase("mountpoint")) || ImageFileName.equalsIgnoreCase("mountpoint.png"))) {
					if (width==0.0f || height==0.0f) {
						Bitmap map = mLoader.LoadBitmap(ResourceId);
						if (width==0.0f) {
							width = map.getWidth();
						}
						if (height==0.0f) {
							height = map.getHeight();
						}
					}
					MountPoint mp = new MountPoint(mThis, sprite, ++mMountpointCount);
					addMountPoint(mp);
				}
			}

		}

		public void OnTextBlock(String Name, String Metadata, String text, float fontSize, int color, 
				int horizontalAlignment, int verticalAlignment,
				float Margin[],
				float rotation,
				float rot_x_y[], float scale_x_y[]){
		}

		/**
		 * A rectangle named "camera" sets the camera's world margins. Other rectangles use
		 * metadata "class,name,data1,data2". Every class except mountpoint gets a navnode. A
		 * spawnpoint also gets a Spawnpoint built from data1 and data2, an exit gets an
		 * ExitDestination, and a target gets a TargetDestination. A mountpoint rectangle gets only
		 * an invisible hit-test sprite.
		 */
		public void OnRectangle(String Name, String Metadata,
				int horizontalAlignment, int verticalAlignment,
				float Margin[],
				float width, float height, float rotation,
				float rot_x_y[], float scale_x_y[]) {
			if (Name != null && Name.equalsIgnoreCase("camera")) {
				mCamera.setWorldMargins(mLayoutWidth, mLayoutHeight,
						horizontalAlignment, verticalAlignment,
						Margin,
						height, width, rotation,
						rot_x_y, scale_x_y);

			} else {
				Matrix m;

				String className = null;
				String name = null;
				String data1 = null;
				String data2 = null;

				if (Metadata != null) {
					String delims = "[,]";
					String[] tokens = Metadata.split(delims);
					if (tokens.length >= 1) {className = new String(tokens[0]);}
					if (tokens.length >= 2) {name = new String(tokens[1]);}
					if (tokens.length >= 3) {data1 = new String(tokens[2]);}
					if (tokens.length >= 4) {data2 = new String(tokens[3]);}
				}


				if (className != null && (
						(className.compareToIgnoreCase("spawnpoint")==0)
						|| (className.compareToIgnoreCase("navnode")==0)
						|| (className.compareToIgnoreCase("exit")==0)
						|| (className.compareToIgnoreCase("target")==0)
						|| (className.compareToIgnoreCase("mountpoint")==0))) {
					m = new Matrix();
					float[] bounds = new float[4];
					SGNode.ComputeBounds(m, bounds,
							mLayoutWidth, mLayoutHeight,
							horizontalAlignment, verticalAlignment,
							Margin,
							height, width, rotation,
							rot_x_y, scale_x_y);

					if (!className.equalsIgnoreCase("mountpoint"))
					{
						Navnode node = new Navnode(m, bounds, ++mNavNodeCount, mThis);
						addNavNode(node);

						if (className.compareToIgnoreCase("spawnpoint")==0) {
							Spawnpoint spawnpoint = new Spawnpoint(mThis, node.getId(), name, data1, data2);
							addSpawnpoint(spawnpoint);
						}

						if (className.compareToIgnoreCase("exit")==0) {
							Destination dest = new ExitDestination(name, node);
							mDestinations.add(dest);
						}

						if (className.compareToIgnoreCase("target")==0) {
							// The crystal count comes from data1 and defaults to -1 when absent.
							// Non-numeric text makes parseInt throw NumberFormatException.
							int crystals = -1;
							if (data1 != null) {crystals = Integer.parseInt(data1);}
							TargetDestination dest = new TargetDestination(name, node, crystals);
							mDestinations.add(dest);
							mTargets.add(dest);
						}
					}
					else
					{
						SGHitTestOnlySprite hitTestOnlySprite = new SGHitTestOnlySprite(mStaticScene, mThis, m, bounds);
						MountPoint mp = new MountPoint(mThis, hitTestOnlySprite, ++mMountpointCount);
						addMountPoint(mp);
					}
				}
			}

		}


		public void OnPath(String Name, String Metadata, float[] Margin, float[] points) {
			// A path is elevated when its metadata contains "elevated".
			Path p = new Path(mThis, points, ((Metadata!=null) && Metadata.contains("elevated")), ++mPathCount);
			addPath(p);
		}

	}
	
	/**
	 * Messages sent before GameUI exists, or when it has no message block, are silently dropped.
	 */
	public void setHudMessage(int priority, float time, String message){
		if (mGameUI!=null && mGameUI.mMessageBlock !=null){
			mGameUI.mMessageBlock.setMessage(priority, time, message);
		}
	}
	
	public void setHudMessage(int priority, float time, int messageResId){
		if (mGameUI!=null && mGameUI.mMessageBlock !=null){
			mGameUI.mMessageBlock.setMessage(priority, time, messageResId);
		}
	}
	
	
	public void setHudMessage(int messageResId){
		if (mGameUI!=null && mGameUI.mMessageBlock !=null){
			mGameUI.mMessageBlock.setMessage(messageResId);
		}
	}
	
	/**
	 * Predicate over enemy type ids, supplied by callers of findNearestEnemyOfType.
	 */
	public static abstract class typeFilter {
		public abstract boolean filter(int type);
	}
	
	// For Profiling
    private class EnableProfiler extends Tickable {
    	float mTime1 = 0, mTime2 = 0;
    	int mWave;
    	private EnableProfiler(int wave){
	    	mWave = wave;
	        this.Attach(mThis.mTickableRoot);
    	}
        protected void Tick(float seconds){    
        	if (mTime1 >= 0){
            	mTime1 += seconds;
            	if (mTime1>30.0f){
            		mTime1 = -1;
            		Debug.startMethodTracing("towerraiders_"+ mWave);
            	}
        	} else {
            	mTime2 += seconds;
            	if (mTime2>0.1f){
            		Debug.stopMethodTracing();
            		Detach();
            	}
        	}
        }
    }
    
    /**
     * Post-increment, so the first call returns 1 and each call after that returns one more.
     */
    public int nextHandle()
    {
    	return handle++;
    }
}
