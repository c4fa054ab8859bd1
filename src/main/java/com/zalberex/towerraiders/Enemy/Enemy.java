/*
 * Moves one enemy along waypoint paths between navnodes, takes tower damage and carries crystals,
 * drawing itself through a billboard scene-graph node with an animated sprite, a crystal marker, a
 * flame flash and a health meter as children. Movement runs in Tick: it walks toward
 * mNextWaypoint, and when a path runs out findNextWaypoint calls arriveAt, which asks the reached
 * navnode for a route to mDestination and starts the next path. mDestination starts as the target
 * navnode and switches to the exit navnode once crystals are sought or picked up. An enemy killed
 * while holding crystals turns into the ENEMY_CRYSTALS type and heads back to the target. Store
 * writes the type first, but Load starts after it, so a caller must read that int, build the enemy
 * with the type-only constructor, and then call Load.
 */
package com.zalberex.towerraiders.Enemy;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.Tutorial;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBillboard;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGSprite;
import com.zalberex.towerraiders.render.SGStaticSprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs once per frame through Tick while attached under mState.mTickableRoot; destroy detaches it
 * again.
 */
public class Enemy extends Tickable {
	// constants
	public static final int ENEMY_CRYSTALS = 0;
	/**
	 * Every type other than ENEMY_CRYSTALS takes the ordinary branches in mountSprite, Tick,
	 * targetReached and killMe.
	 */
	public static final int ENEMY_GENERIC = 1;
	/**
	 * Squared distance, so a crystal carrier hands off to an enemy within 20 world units (20 * 20
	 * = 400).
	 */
	protected static final float CRYSTAL_PICKUP_RADIUS_SQUARED = 400f;	
	/**
	 * While slowed, speed is 35% of the maximum; a max speed of 40 drops to 14.
	 */
	protected static final float SLOW_SPEED_FACTOR = 0.35f;
	/**
	 * Size of the slow-resistance pool: slowDamage drains it, Tick refills it by elapsed seconds
	 * up to this cap, and a slow starts only when it reaches 0.
	 */
	protected static final float MAX_SLOW_HEALTH = 0.75f;
	/**
	 * Speed given to an enemy in killMe when it turns into a crystal carrier.
	 */
	protected static final float CRYSTAL_RETURN_SPEED = 30.0f;

	/**
	 * Writes the fields in a fixed order that Load must mirror exactly; returns false if any write
	 * throws, in which case part of the record may already be written.
	 */
	public boolean Store(DataOutputStream dataos) {
		boolean status = true;
		try {
			dataos.writeInt(mType);
			dataos.writeFloat(mCurrentSpeed);
			dataos.writeFloat(mWorldPosition[0]);
			dataos.writeFloat(mWorldPosition[1]);
			dataos.writeInt(mPath.getId());
			dataos.writeInt(mDirection);
			dataos.writeInt(mNextWaypoint.getIndex());
			dataos.writeInt(mTargetNavnode);
			dataos.writeInt(mExitNavnode);
			dataos.writeInt(mDestination);
			dataos.writeInt(mCrystalsHeld);
			dataos.writeFloat(mCurrentHitpoints);
			dataos.writeFloat(mCurrentShields);
			dataos.writeFloat(mEstimatedDistanceFromLastNode);
			dataos.writeInt(mShieldsKnockedOut);
			dataos.writeFloat(mTimeRemainingSlow);
			dataos.writeFloat(mSlowHealth);
			dataos.writeBoolean(mIsElevated);
			
		} catch (IOException e) {
			status = false;
		}
		return status;
	}

	/**
	 * Reads every stored field except the leading type, then rebuilds the scene-graph attachments
	 * and rejoins the tick tree; returns false on an IOException.
	 */
	public boolean Load(DataInputStream datais) {
		boolean status = true;
		try {
			mCurrentSpeed = datais.readFloat();
			mWorldPosition[0] = datais.readFloat();
			mWorldPosition[1] = datais.readFloat();
			mPath = mState.getPathById(datais.readInt());
			mDirection = datais.readInt();
			// The waypoint index only means something within a path, so the path id has to be read
			// and resolved first.
			mNextWaypoint = mPath.getWaypointValue(datais.readInt());
			mTargetNavnode = datais.readInt();
			mExitNavnode = datais.readInt();
			mDestination = datais.readInt();
	        
			mCrystalsHeld = datais.readInt();
	        mCurrentHitpoints = datais.readFloat();
	        mCurrentShields = datais.readFloat();
	        mEstimatedDistanceFromLastNode = datais.readFloat();
	        mShieldsKnockedOut = datais.readInt();
	        mTimeRemainingSlow = datais.readFloat();
	        mSlowHealth = datais.readFloat();
	        mIsElevated = datais.readBoolean();
			
	       
			// Runs only after mIsElevated and mCrystalsHeld are restored, because mountSprite
			// chooses the camera layer and the crystal marker from them.
			mountSprite();
			Attach(mState.mTickableRoot);
			if (mSprite != null) {
				mSprite.setCurrentTimescale(mCurrentSpeed);
				// A pending slow is shown by the screen draw mode, matching what slowDamage sets.
				mSprite.setSpecialDrawMode(mTimeRemainingSlow > 0? SGAnimSprite.DRAW_SCREEN : SGAnimSprite.DRAW_NORMAL);
			}
		} catch (IOException e) {
			status = false;
		}
		
		return status;
	}

	// constructs an enemy whose state is filled in later by Load()
	public Enemy(GameState state, int type) {
		// Unlike the spawning constructor, this one neither places, routes, mounts nor attaches
		// the enemy; Load does that.
		EnemyFactory.EnemyDesc desc = state.mEnemyFactory.getDesc(type);
		mSpriteCenter = desc.mCenter.clone();
		mType = type;
		mState = state;
		mBillboard = new SGBillboard(null, null, mState);
		mSprite = mState.mSpriteFactory.getAnimSprite(desc.mSpriteFile, this, mBillboard);
		mSprite.setLooping("idle", true);
		// The crystal marker is created unattached; mountSprite or pickupCrystals hangs it into
		// the scene graph only when crystals are held.
		mCrystalsSprite = new SGStaticSprite(null, mState, R.drawable.crystal_small, new Matrix());
		mHealthMeter = new HealthMeter(null, new Matrix());
		mFireHit = new SGStaticSprite(null, mState, R.drawable.flames4, null);
		Matrix m = new Matrix();
		// Shifts the flame sprite by -16 in both axes relative to the billboard origin it is later
		// attached to.
		m.setTranslate(-16f, -16f);
		mFireHit.setBasisTransform(m);
		mWorldPosition = new float[2];
		mResourceValue = desc.mResourceValue;
		mMaxSpeed = desc.mMaxSpeed;
		mMaxHitpoints = desc.mMaxHitpoints;
		mMaxShields = desc.mMaxShields;
		mMaxCrystals = desc.mMaxCrystals;
		mCurrentSpeed = mMaxSpeed;
		mCurrentHitpoints = mMaxHitpoints;
		mCurrentShields = mMaxShields;
		mSlowHealth = MAX_SLOW_HEALTH;
		mTimeRemainingSlow = 0f;
		// A freshly loaded enemy shows its health meter for 4 seconds, because mountSprite
		// attaches the meter whenever this is positive and no crystals are held.
		mTimeToShowHealth = 4f;
		mTargetNavnode = -1;
		mExitNavnode = -1;
		mShieldsKnockedOut = 0;
		mIsElevated = false;
		mFireVizTTL = 0f;
	}

	/**
	 * Builds an enemy from its type descriptor, places it on the entrance navnode, routes it
	 * toward targetNode, and registers it for ticking.
	 */
	public Enemy(GameState state, int type, int entranceNode, int targetNode, int exitNode) {
		mType = type;
		EnemyFactory.EnemyDesc desc = state.mEnemyFactory.getDesc(type);
		mSpriteCenter = desc.mCenter.clone();
		mState = state;
		mTargetNavnode = targetNode;
		mExitNavnode = exitNode;
		mBillboard = new SGBillboard(null, null, mState);
		mSprite = mState.mSpriteFactory.getAnimSprite(desc.mSpriteFile, this, mBillboard);
		mSprite.setLooping("idle", true);
		mCrystalsSprite = new SGStaticSprite(null, mState, R.drawable.crystal_small, new Matrix());
		mFireHit = new SGStaticSprite(null, mState, R.drawable.flames4, null);
		Matrix m = new Matrix();
		m.setTranslate(-16f, -16f);
		mFireHit.setBasisTransform(m);
		mHealthMeter = new HealthMeter(null, new Matrix());
		mWorldPosition = new float[2];
		mResourceValue = desc.mResourceValue;
		mMaxSpeed = desc.mMaxSpeed;
		mMaxHitpoints = desc.mMaxHitpoints;
		mMaxShields = desc.mMaxShields;
		mMaxCrystals = desc.mMaxCrystals;
		mCurrentSpeed = mMaxSpeed;
		mCurrentHitpoints = desc.mMaxHitpoints;
		mCurrentShields = mMaxShields;
		mSlowHealth = MAX_SLOW_HEALTH;
		mTimeRemainingSlow = 0f;
		// A new enemy shows no health meter until checkHealth is first called after damage.
		mTimeToShowHealth = 0f;
		mShieldsKnockedOut = 0;
		mIsElevated = false;
		mFireVizTTL = 0f;
		// mountSprite must come before TeleportTo: arriveAt only moves the billboard between
		// layers when it already has a parent.
		mountSprite();
		TeleportTo(mState.getNavnodeById(entranceNode), targetNode);
		Attach(mState.mTickableRoot);
	}
		
	// mount the sprite onto the billboard, configure the size and position, and 
	// configure the animation speed.
	protected void mountSprite() {
		// One matrix is reused: it ends as a translation to the sprite centre, which becomes the
		// base for the crystal marker; it stays identity when there is no sprite or centre.
		Matrix   m = new Matrix(); // used for computing local transforms
		float[]	p;			// margins of sprite
		
		// if we have an animated sprite, mount it to the billboard 
		if (mSprite != null) {
			p = mSprite.getMargins();
		
			// configure our sprite such that the 
			// root of the local transform is not centered on the sprite, 
			if (mSpriteCenter != null) {

				// modify the sprite's rendering origin to match the configured location
				m.setTranslate(-mSpriteCenter[0], -mSpriteCenter[1]);
				// The 1.333 vertical scale is applied after centring, so it stretches about the
				// sprite's pivot; setIkFromVelocity rebuilds the same transform with a rotation
				// added.
				m.postScale(1, 1.333f);
				mSprite.SetTransform(m);
				
				// The meter stays on the billboard's x and sits at the sprite's centre height,
				// stretched the same way.
				m.setTranslate(0, -mSpriteCenter[1]);
				m.postScale(1, 1.333f);
				mHealthMeter.SetTransform(m);

				m.setTranslate(mSpriteCenter[0], mSpriteCenter[1]);
			}
			
			// recompute our current speed and animation timescale
			computeCurrentSpeed();
			mSprite.setCurrentTimescale(mCurrentSpeed);
		}
		
		// offset the rendering of the crystal marker above the sprite
		p = mCrystalsSprite.getMargins();
		// Shifts the marker by half the sum of margins 0 and 2 horizontally and of 1 and 3
		// vertically; margins (4, 2, 8, 6) give a shift of (-6, -4).
		m.postTranslate(-(p[0] + p[2])/2.0f, -(p[1] + p[3])/2.0f);
		mCrystalsSprite.SetTransform(m);		

		// attach the billboard to the top or bottom camera layer
		mBillboard.AttachTo(mState.mCamera.getSGNode(mIsElevated? Camera.PASS_CHARACTERS_ELEVATED : Camera.PASS_CHARACTERS));
		
		// enable/disable crystal sprite if we're carrying any
		if (mCrystalsHeld > 0) {
			// special case for ENEMY_CRYSTALS type
			if (mType == ENEMY_CRYSTALS) {
				// A carrier's marker drops the sprite-centre base and hangs straight on the
				// billboard, and the animated sprite is detached, so only the crystal shows.
				m.setTranslate(-(p[0] + p[2])/2.0f, -(p[1] + p[3])/2.0f);
				mCrystalsSprite.SetTransform(m);
				mCrystalsSprite.AttachTo(mBillboard);
				if (mSprite != null) {
					mSprite.DetachFrom();
				}
			// for all other enemy types mount my crystal node w.r.t. the animSprite 
			} else {
				mCrystalsSprite.AttachTo(mSprite);
			}
		} else if (mTimeToShowHealth > 0f) {
			mHealthMeter.AttachTo(mBillboard);
		}
	}
	
	/**
	 * Simulates Tick's movement on copies of the position, waypoint, path and direction, and
	 * returns a new array; it changes no state and calls no navnode callbacks. At a path's end it
	 * follows the end navnode's route to mDestination unless that navnode has a destination, and
	 * then stops at the last waypoint, dropping any leftover distance. For example, at speed 20
	 * with timeDelta 0.5 it moves 10 units: 4 to the next waypoint, then 6 toward the waypoint
	 * after it.
	 */
	public float [] predictPosition(float timeDelta) {
		Waypoint nextWaypoint = mNextWaypoint;
		float [] pos = mWorldPosition.clone();
		float distanceFromWaypoint;
		float distanceRemainingToMove = mCurrentSpeed * timeDelta;
	
		Path path = mPath;
		int direction = mDirection; 
		if (nextWaypoint == null) {
			// we're not currently navigating a path.  Return the current position.
			return pos;
		}
		
		distanceFromWaypoint = nextWaypoint.getDistanceFrom(pos);
		
		// Each pass jumps to the waypoint it can fully reach and carries the leftover distance on
		// to the next waypoint.
		while (distanceRemainingToMove > distanceFromWaypoint && (nextWaypoint != null)) {
			distanceRemainingToMove -= distanceFromWaypoint;
			pos = nextWaypoint.mWorldPosition.clone();
			
			// get the next waypoint on this path
			nextWaypoint = path.getNextWaypointValue(nextWaypoint, direction);
			
			// if there's no next waypoint, check if we're heading out of the map...
			if (nextWaypoint == null) {
				Navnode destNavnode;
				Navnode.Link routeToTarget;
				
				// get the path/navnode we're heading toward
				destNavnode = path.getEndNavnodeRef(direction);
				
				// see if we route to the target
				if (destNavnode != null) {
					// see if this navnode is a plain navnode rather than a destination
					if (destNavnode.getDestinationRef() == null) {
						// we're not heading out of the map, continue to follow the current route
						routeToTarget = destNavnode.routeTo(mDestination); 
						if (routeToTarget != null) {
							// we found a new route to the target, switch to it
							path = routeToTarget.getPath();
							direction = routeToTarget.direction();
							nextWaypoint = path.getFirstWaypointValue(direction);
						}
					}
				}
			}
			if (nextWaypoint != null) {
				// if the next waypoint exists, get the distance between the current position
				// and the nextwaypoint
				distanceFromWaypoint = nextWaypoint.getDistanceFrom(pos);
			}
		}
		// The leftover distance, which is shorter than the gap to nextWaypoint, is applied along
		// the direction returned by getDirectionFrom.
		if (nextWaypoint != null) {
			// compute the velocity vector (direction * speed);
			float vel[] = nextWaypoint.getDirectionFrom(pos);
			pos[0] += vel[0] * distanceRemainingToMove;
			pos[1] += vel[1] * distanceRemainingToMove;
		}
		return pos;
	}
	
	/**
	 * Each frame this advances the flame timer, then movement, then either the crystal hand-off
	 * (carriers) or the health-meter, shield and slow timers (all other types).
	 */
	public void Tick(float seconds){
		
		if (mDestroyed == true)
			return;
		
		if ( mFireVizTTL > 0 ) {
			mFireVizTTL -= seconds;
			if ( mFireVizTTL < 0 ) {
				if ( mFireHit.mParent != null )
					mFireHit.DetachFrom();
				mFireVizTTL = 0;
			}
		}
		
		// Distance to cover this frame; e.g. speed 30 over 0.1 s is 3 units.
		float distanceRemainingToMove = mCurrentSpeed * seconds;
		if (mNextWaypoint != null) {
			float distanceFromWaypoint = mNextWaypoint.getDistanceFrom(mWorldPosition);
			
			// The whole step is added before the loop; if the loop starts a new path, NavigatePath
			// resets this to 0, and the rest of the step is not counted on the new path.
			mEstimatedDistanceFromLastNode += distanceRemainingToMove;
			
			// Reaching a waypoint can end the path and run arriveAt, so the loop stops as soon as
			// mDestroyed is set or there is no next waypoint.
			while (mDestroyed == false && mNextWaypoint != null && distanceRemainingToMove > distanceFromWaypoint) {
				mWorldPosition = mNextWaypoint.getWorldPositionValue();
				distanceRemainingToMove -= distanceFromWaypoint;
				findNextWaypoint();
				if (mNextWaypoint != null) {
					distanceFromWaypoint = mNextWaypoint.getDistanceFrom(mWorldPosition);
				} else {
					// With no next waypoint the loop condition fails on mNextWaypoint, so this 0
					// only ends the loop.
					distanceFromWaypoint = 0;
				}
			}
		}
		
		if (mDestroyed == false) {
			if (mNextWaypoint != null) {
				if (mBillboard != null) {
					float[] To = mNextWaypoint.getDirectionFrom(mWorldPosition);
					if (To != null) {
						// Leftover distance is applied along the direction returned by
						// getDirectionFrom, and the billboard is moved to the new world position.
						mWorldPosition[0] += To[0] * distanceRemainingToMove;
						mWorldPosition[1] += To[1] * distanceRemainingToMove;
					
						Matrix m = new Matrix();
						m.setTranslate(mWorldPosition[0], mWorldPosition[1]);
						mBillboard.SetTransform(m);
					}
					setIkFromVelocity(To);
				}
			}
			
			if (mType == ENEMY_CRYSTALS) {
				// A carrier gives crystals only to an enemy on the same elevation within the
				// pickup radius, and is destroyed once it has handed over all of them.
				Enemy e = mState.findNearestEnemy(mWorldPosition);
				
				// check for collision with other enemies
				if ((e != null) && (e.mIsElevated == mIsElevated)) {
					float pos[];
					pos = e.getPositionRef();
					
					// if we're close, give our crystals to the other enemy
					float dx = mWorldPosition[0] - pos[0];
					float dy = mWorldPosition[1] - pos[1];
					if ((dx*dx + dy*dy) < CRYSTAL_PICKUP_RADIUS_SQUARED) {
						mCrystalsHeld -= e.onOfferedCrystals(mCrystalsHeld);
			
						if (mCrystalsHeld <= 0) {
							destroy();
						}
					}
				}
			} else {
				// These timers run only while the enemy has a parent in the tick tree.
				if (mParent != null) {
					mTimeToShowHealth -= seconds;
					if ((mTimeToShowHealth < 0f) && (mHealthMeter != null) && (mHealthMeter.getParentRef() != null)) {
						mHealthMeter.DetachFrom();
					}

					// laserDamage sets this to 2, so after one Tick it is 1 and shields still read
					// as 0; after the next Tick it is 0 and they count again. It keeps counting
					// down below 0 otherwise.
					mShieldsKnockedOut--;
					
					// not slowed
					mSlowHealth += seconds;
					if (mSlowHealth > MAX_SLOW_HEALTH) {
						mSlowHealth = MAX_SLOW_HEALTH;
					}
					
					// check cooldown timers
					mTimeRemainingSlow -= seconds;
					// Runs on every tick that is not slowed, not just when a slow ends, which
					// keeps speed and draw mode reset.
					if (mTimeRemainingSlow <= 0) {
						mTimeRemainingSlow = 0f;
						computeCurrentSpeed();
						mSprite.setCurrentTimescale(mCurrentSpeed);
						mSprite.setSpecialDrawMode(SGAnimSprite.DRAW_NORMAL);
					}
				}
			}
		}
	}
	
	public float getShieldHealth() {
		// Shields read as 0 while knocked out by a laser, so fireDamage goes straight to
		// hitpoints.
		return mShieldsKnockedOut <= 0? mCurrentShields : 0;
	}
	
	/**
	 * Picks one of eight facing frames from the screen-space motion direction and rotates the
	 * sprite by the leftover angle. atan2(x, -y) gives 0 for screen-up and pi/2 for screen-right;
	 * rounding 4*angle/pi gives a sector from -4 to 4, and (iK + 12) % 8 maps up to 4, right to 6,
	 * left to 2, and down (plus or minus 4) to 0. The residual of at most 22.5 degrees is
	 * converted to degrees for postRotate.
	 */
	protected void setIkFromVelocity(float [] to) {
		if (mSprite != null) {
			// compute the direction of motion in screen-space
			float to_screen[] = new float[2];
			mState.mCamera.getCameraLocalMatrixRef().mapVectors(to_screen, to);
			// leave the old angle invert to prevent popping
			double angle = (float)Math.atan2(to_screen[0], -to_screen[1]);
			int iK = (int)Math.round(4 * angle / 3.14159);
			float angleSelected = iK / 4.0f * 3.14159f;
			float angleError = (float)angle - angleSelected;
			
			// map to ik index [0,7] and then set the IK
			iK = (iK + 12) % 8;
			mSprite.setIK(iK);

			Matrix m = new Matrix();
			m.setTranslate(-mSpriteCenter[0], -mSpriteCenter[1]);
			m.postRotate(angleError / 3.14159f * 180);
			m.postScale(1, 1.333f);
			mSprite.SetTransform(m);

		}
	}
	
	// public methods (other than constructors) --------------------------
	public void TeleportTo(Navnode pt, int destination) {
		// mDestination has to be set before arriveAt, which routes by it.
		mWorldPosition = pt.getWorldPositionValue();
		mDestination = destination;
		arriveAt(pt);
	}
	
	public void NavigatePath(Path path, int direction) {
		// Distance along the new path starts at 0; rethinkCurrentRoute and turnAround rely on
		// this.
		mEstimatedDistanceFromLastNode = 0;
		mPath = path;
		mDirection = direction;
		mNextWaypoint = mPath.getFirstWaypointValue(mDirection);
	}
		
	// protected methods (other than constructors) --------------------------
	protected void findNextWaypoint() {
		// When the path has no further waypoint in this direction, the enemy arrives at the path's
		// end navnode, which starts the next path.
		mNextWaypoint = mPath.getNextWaypointValue(mNextWaypoint, mDirection);
		if (mNextWaypoint == null) {
			Navnode at = mPath.getEndNavnodeRef(mDirection);
			arriveAt(at);
		}
	}	
	
	/**
	 * Notifies the navnode first, then follows its route to mDestination. The link is used without
	 * a null check, so every navnode reached needs a route to mDestination. The billboard changes
	 * layer only when elevation flips and it is already attached.
	 */
	protected void arriveAt(Navnode at) {
		at.OnReached(this);
		
		Navnode.Link link;
		Path path;
		
		link = at.routeTo(mDestination); 
		path = link.getPath();
		NavigatePath(path, link.direction());

		// if we're on a raised path and moving from non-elevated to elevated...
		if (path.mIsRaised && !mIsElevated) {
			// toggle elevation
			mIsElevated = true;

			// attach the billboard to the top or bottom pane based on elevation
			if ((mBillboard != null) && (mBillboard.getParentRef() != null))
				mBillboard.AttachTo(mState.mCamera.getSGNode(mIsElevated? Camera.PASS_CHARACTERS_ELEVATED : Camera.PASS_CHARACTERS));
		
		// we're not on a raised path and moving from elevated to non-elevated..
		} else if (!path.mIsRaised && mIsElevated) {
			// toggle elevation
			mIsElevated = false;
			
			// attach the billboard to the top or bottom pane based on elevation
			if ((mBillboard != null) && (mBillboard.getParentRef() != null))
				mBillboard.AttachTo(mState.mCamera.getSGNode(mIsElevated? Camera.PASS_CHARACTERS_ELEVATED : Camera.PASS_CHARACTERS));
		}
	}
	
	protected void targetReached(TargetDestination where) {
		// Only the navnode whose id matches mTargetNavnode counts. A carrier returns its crystals
		// there and is removed; other enemies ask for a single crystal when they have room, then
		// turn toward the exit.
		if (where.mNavNode.mId == mTargetNavnode) {
			if (mType == ENEMY_CRYSTALS) {
				where.returnCrystals(mCrystalsHeld);
				destroy();
			} else {
				int crystalsObtained = 0;
				int crystalsToAskFor = mMaxCrystals - mCrystalsHeld; 
				if (crystalsToAskFor > 0) {
					crystalsObtained = where.askForCrystals(1);
				}
				
				if (crystalsObtained > 0) {
					pickupCrystals(crystalsObtained);
				}
				
				mDestination = mExitNavnode;
				rethinkCurrentRoute();
			}
		}
	}
	
	/**
	 * Returns how many offered crystals were taken: with max 5, holding 3 and offered 4, it takes
	 * 2, and the carrier keeps 2. A destroyed enemy takes none.
	 */
	protected int onOfferedCrystals(int crystals) {
		int crystalsCanAccept;
		if (mDestroyed) {
			crystalsCanAccept = 0;
		} else {
			// if we can absorb all of the crystals, let us.  Otherwise,
			// we're full, and need to absorb as many as possible and let
			// the other guy continue
			crystalsCanAccept = mMaxCrystals - mCrystalsHeld;
			if (crystals <= crystalsCanAccept) {
				crystalsCanAccept = crystals;
			}
			
			if (crystalsCanAccept > 0) {
				pickupCrystals(crystalsCanAccept);
			}
		}
		return crystalsCanAccept;
	}
	
	protected void pickupCrystals(int obtained) {
		mCrystalsHeld += obtained;
		// The marker hangs under the animated sprite, like the non-carrier branch of mountSprite.
		if (mCrystalsHeld > 0)
			mCrystalsSprite.AttachTo(mSprite);
		mState.setHudMessage(3, 8, R.string.message_crystals_pickedup);
		// Having crystals sends the enemy toward the exit, possibly turning it around on the
		// current path.
		mDestination = mExitNavnode;
		rethinkCurrentRoute();
	}
		
	/**
	 * Compares the remaining path cost plus the end navnode's cost to mDestination against the
	 * distance already walked plus the start navnode's cost. For a path of cost 100 with 30
	 * walked, an end cost of 50 and a start cost of 20, continuing costs 120 and reversing costs
	 * 50, so the enemy turns. It does nothing when no path is being followed.
	 */
	public void rethinkCurrentRoute() {
		float costOfContinuing;
		float costofReversing;
		
		if (mNextWaypoint != null) {
			costOfContinuing = mPath.getCost() - mEstimatedDistanceFromLastNode + 
			mPath.getEndNavnodeRef(mDirection).getCostTo(mDestination);
			
			costofReversing = mEstimatedDistanceFromLastNode + 
			mPath.getFirstNavnodeRef(mDirection).getCostTo(mDestination);
			if (costofReversing < costOfContinuing) {
				turnAround();
			}
		}
	}
	
	public void turnAround() {
		// Mirrors progress onto the reversed path: 30 of 100 becomes 70.
		mEstimatedDistanceFromLastNode = mPath.getCost() - mEstimatedDistanceFromLastNode;
		
		if (mDirection > 0) {
			mDirection = -1;
		} else {
			mDirection = 1;
		}
		
		// In the new direction, the waypoint after the current target is the one just passed; if
		// there is none, the path's terminal waypoint in that direction is used.
		mNextWaypoint = mPath.getNextWaypointValue(mNextWaypoint, mDirection);
		if (mNextWaypoint == null) {
			mNextWaypoint = mPath.getTerminalWaypointValue(mDirection);
		}
	}

	/**
	 * Shields absorb shieldDamage first. Once they are at 0 or knocked out, hitpoints take damage
	 * times mTowerDesperation, plus 10% when crystals are carried, capped at the remaining
	 * hitpoints; e.g. 10 * 1.5 * 1.1 = 16.5 is capped to 12 when 12 remain. Shields emptied by
	 * this call already let damage through in the same call.
	 */
	public float fireDamage(float damage, float shieldDamage) {
		float actualDamage = 0f;
		if (mCurrentShields > shieldDamage) {
			mCurrentShields -= shieldDamage;
		} else {
			mCurrentShields = 0;
		}

		// if our shields are down...
		if (getShieldHealth() <= 0) {
			// do full damage
			actualDamage = damage * mState.mTowerDesperation;
			// if we're carrying crystals, increase the damage by 10%
			if (mCrystalsHeld > 0) {
				actualDamage *= 1.1f;
			}
			
			// don't do more damage than you have health
			if (actualDamage > mCurrentHitpoints) {
				actualDamage = mCurrentHitpoints;
			}
			
			if (mState.mTutorial != null)
				mState.mTutorial.trigger(Tutorial.ACTION_WAIT_DAMAGE_ENEMY);
		} else {
			if (mState.mTutorial != null) {
				mState.mTutorial.trigger(Tutorial.ACTION_WAIT_DAMAGE_SHIELDS);
			}
		}
		
		mCurrentHitpoints -= actualDamage;
		checkHealth();

		// turn on the fire animation
		if (mCurrentHitpoints > 0.01f) {
			mFireVizTTL = 0.12f;
			if (mFireHit.mParent == null)
				mFireHit.AttachTo(mBillboard);
		} else {
			Explode();
		}

		// return the amount of damage actually dealt
		return actualDamage;
	}
	
	protected void Explode() {
		new Explosion(mState, mWorldPosition, new float[] {0, 0}, "explosion01");
	}
	
	/**
	 * Ignores shields entirely, applies the same desperation, crystal bonus and cap as fireDamage,
	 * and knocks shields out.
	 */
	public float laserDamage(float damage) {
		float actualDamage;
		
		actualDamage = damage * mState.mTowerDesperation;
		
		// if we're carrying crystals, increase the damage by 10%
		if (mCrystalsHeld > 0) {
			actualDamage *= 1.1f;
		}
		if (actualDamage > mCurrentHitpoints) {
			actualDamage = mCurrentHitpoints;
		}
		mCurrentHitpoints -= actualDamage;

		// knock out shields for 2 ticks
		// don't bother turning off the shield display during the knockout,
		// too much bookkeeping
		mShieldsKnockedOut = 2;
		
		checkHealth();

		if (mCurrentHitpoints <= 0.01f) {
			new Explosion(mState, mWorldPosition, new float[] {0, 0}, "explosion01");
		}
		
		return actualDamage;
	}
	
	public void slowDamage(float amount, float timeToStaySlow) {
		// A slow needs the pool drained: from 0.75, hits of 0.5 leave 0.25 and then go below 0,
		// which starts a slow of timeToStaySlow seconds with the pool at 0.
		mSlowHealth -= amount;
		if (mSlowHealth <= 0) {
			mTimeRemainingSlow = timeToStaySlow;
			mSlowHealth = 0;
			computeCurrentSpeed();
			mSprite.setCurrentTimescale(mCurrentSpeed);
			mSprite.setSpecialDrawMode(SGAnimSprite.DRAW_SCREEN);
		}
	}
	
	public boolean isSlowed() {
		return mTimeRemainingSlow > 0;
	}
	
	protected void checkHealth() {
		// Any damage shows the meter for 2 seconds; hitpoints at or below 0.01 count as dead.
		mTimeToShowHealth = 2f;
		if (mHealthMeter.getParentRef() == null) {
			mHealthMeter.AttachTo(mBillboard);
		}
		
		if (mCurrentHitpoints <= 0.01f) {
			killMe();
		}
	}
	
	/**
	 * Grants resources and a rewards point. An enemy holding crystals is not removed but becomes a
	 * carrier heading back to the target at CRYSTAL_RETURN_SPEED; otherwise it is destroyed.
	 * Either way the health meter is detached and dropped.
	 */
	protected void killMe() {
		mCurrentHitpoints = 0;
		mState.addResources(mResourceValue);
		mTimeRemainingSlow = 0f;
		mState.mPlayerProfile.addRewardsPoint();
		// if we've picked up crystals, transform to a crystal-carrier
		if (mCrystalsHeld > 0) {
			mType = ENEMY_CRYSTALS;
			mDestination = mTargetNavnode;
			// mountSprite runs after the type change, so the carrier gets the crystal-only look.
			mountSprite();
			rethinkCurrentRoute();
			mMaxSpeed = CRYSTAL_RETURN_SPEED;
			mCurrentSpeed = mMaxSpeed;
		// else, go away
		} else {
			if (mState.mTutorial != null)
				mState.mTutorial.trigger(Tutorial.ACTION_WAIT_KILL_ENEMY);
			destroy();
		}
		if (mHealthMeter != null) {
			mHealthMeter.DetachFrom();
			mHealthMeter = null;
		}
	}
	
	protected void computeCurrentSpeed() {
		// Slowed enemies move at SLOW_SPEED_FACTOR of mMaxSpeed; callers also pass the result to
		// the sprite's animation timescale.
		mCurrentSpeed = mTimeRemainingSlow > 0 ? mMaxSpeed * SLOW_SPEED_FACTOR : mMaxSpeed;
	}
	
	public void exitMap() {
		// Assumes the target navnode's destination is a TargetDestination, because of the cast;
		// any crystals still held are destroyed there.
		Navnode node = mState.getNavnodeById(mTargetNavnode);
		TargetDestination destination = (TargetDestination)node.getDestinationRef(); 
		
		if (mCrystalsHeld > 0) {
			destination.destroyCrystals(mCrystalsHeld);
			mState.setHudMessage(3, 8, R.string.message_crystals_lost);
		}
		destroy();
	}
	
	/**
	 * Detaches every scene-graph node and nulls it, marks the enemy destroyed so Tick and
	 * onOfferedCrystals ignore it, leaves the tick tree, and notifies the game state.
	 */
	public void destroy() {
		if (mSprite != null)
			mSprite.destroy();
		if (mBillboard != null)
			mBillboard.DetachFrom();
		if (mCrystalsSprite != null)
			mCrystalsSprite.DetachFrom();
		if (mHealthMeter != null) {
			mHealthMeter.DetachFrom();
		}
		if (mFireHit != null) {
			mFireHit.DetachFrom();
		}
		mFireHit = null;
		mSprite = null;
		mBillboard = null;
		mCrystalsSprite = null;
		mHealthMeter = null;
		mDestroyed = true;
		Detach();
		mState.onEnemyDestroyed(this);
	}
	
	public float[] getPositionRef() {
		// Returns the live array, not a copy; Tick replaces it when passing a waypoint, so a held
		// reference stops tracking the enemy after that.
		return mWorldPosition;
	}
	
	public int getType() {
		return mType;
	}
	
	/**
	 * Set only by destroy.
	 */
	public boolean mDestroyed = false;
	
	protected GameState mState;
	/**
	 * Carries the world translation; the sprite, health meter, crystal marker and flame hang under
	 * it.
	 */
	protected SGNode mBillboard;
	protected SGAnimSprite.Instance mSprite;
	protected SGSprite mCrystalsSprite;
	protected HealthMeter mHealthMeter;
	/**
	 * Attached to the billboard while mFireVizTTL is positive.
	 */
	public SGStaticSprite mFireHit;
	
	/**
	 * Draws a 50-unit-wide health bar at y -10 to -5 and, when the type has shields, a shield bar
	 * at y -5 to 0, using the outer enemy's fields. Each bar is filled in proportion to its
	 * current value, and a darker remainder is drawn when the value is not full.
	 */
	protected class HealthMeter extends SGNode {
		private final float WIDTH_OVER_TWO = 25f;
		private final float HEIGHT = 5f;
		private final float shields_y_offset = 0f;
		private final float health_y_offset = -5f;
		private final int   healthColor = 0xB0FF0000;
		private final int   antiHealthColor = 0xB0200000;
		private final int   shieldsColor = 0xB00000FF;
		private final int   antiShieldsColor = 0xB0000020;
		
		public HealthMeter(SGNode parent, Matrix m) {
			super(null, m);
		}

		public void Render(Canvas c) {
			Paint p = new Paint();
			float pt;
			
			c.save(Canvas.MATRIX_SAVE_FLAG);
			// The node's own matrix replaces the canvas matrix for the bars, and restore puts the
			// old matrix back before the children render.
			c.setMatrix(GetMatrixRef());
			
			// Filled width out of 50: 30 of 40 hitpoints gives 37.5, so the bar spans -25 to 12.5
			// and the remainder spans 12.5 to 25.
			pt = mCurrentHitpoints / mMaxHitpoints * WIDTH_OVER_TWO * 2f;
			RectF bar = new RectF();
			bar.left   = -WIDTH_OVER_TWO;
			bar.top    = health_y_offset - HEIGHT;
			bar.right  = pt - WIDTH_OVER_TWO;
			bar.bottom = health_y_offset;
			RectF antiBar = new RectF(bar);
			antiBar.left = bar.right;
			antiBar.right = WIDTH_OVER_TWO;

			if (mCurrentHitpoints != mMaxHitpoints) {
				p.setColor(antiHealthColor);
				c.drawRect(antiBar, p);
			}
			
			if (mCurrentHitpoints > 0) {
				p.setColor(healthColor);
				c.drawRect(bar, p);
			}
			
			if (mMaxShields > 0) {
				// Uses getShieldHealth, so knocked-out shields draw as empty.
				float shieldHealth = getShieldHealth();
				pt = shieldHealth / mMaxShields * WIDTH_OVER_TWO * 2f;
				antiBar.top = bar.top = shields_y_offset - HEIGHT;
				antiBar.bottom = bar.bottom = shields_y_offset;
				bar.right = antiBar.left = pt - WIDTH_OVER_TWO;
			
				if (shieldHealth != mMaxShields) {
					p.setColor(antiShieldsColor);
					c.drawRect(antiBar, p);
				}

				if (shieldHealth > 0) {
					p.setColor(shieldsColor);
					c.drawRect(bar, p);
				}		
			}
			
			c.restore();
			super.Render(c);
		}
		
	}
		
	// public members ----------------------------------------------------
	public int mType;
	public float[] mWorldPosition;
	/**
	 * Seconds left on the flame flash; fireDamage sets it to 0.12 and Tick counts it down.
	 */
	public float mFireVizTTL;
	
	// protected members -------------------------------------------------
	protected int mResourceValue;
	protected float mMaxSpeed;
	protected float mMaxHitpoints;
	protected float mMaxShields;
	protected int mMaxCrystals;
	protected float mCurrentSpeed;

	/**
	 * turnAround flips it between 1 and -1; paths and navnodes take it to pick travel order.
	 */
	protected int mDirection;	
	/**
	 * Navnode id routed toward: the target at first, then the exit after crystals are sought or
	 * picked up, and the target again after a crystal-carrier conversion.
	 */
	protected int mDestination;
	protected int mTargetNavnode;
	protected int mExitNavnode;
	protected int mCrystalsHeld;	// crystals carried

	protected float mCurrentHitpoints;
	protected float mCurrentShields;
	/**
	 * Seconds the health meter stays visible; the meter is detached once this goes negative.
	 */
	protected float mTimeToShowHealth;
	
	protected int   mShieldsKnockedOut;
	/**
	 * Seconds of slow left; 0 means not slowed.
	 */
	protected float mTimeRemainingSlow;
	protected float mSlowHealth;
	
	protected boolean mIsElevated;
	
	/**
	 * Distance walked along the current path from its starting navnode, kept as a running estimate
	 * for rethinkCurrentRoute.
	 */
	protected float mEstimatedDistanceFromLastNode;
	/**
	 * Pivot from the type descriptor, cloned per enemy; used for sprite centring and rotation.
	 */
	protected float[] mSpriteCenter;
	
	protected Path mPath;
	/**
	 * Next waypoint to walk toward on mPath; null means the enemy is not following a path.
	 */
	protected Waypoint mNextWaypoint;
}
