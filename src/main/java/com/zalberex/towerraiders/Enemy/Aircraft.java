package com.zalberex.towerraiders.Enemy;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBillboard;
import com.zalberex.towerraiders.render.SGNode;

/**
 * An enemy drawn in the air. Its sprite billboard is raised above a ground shadow billboard by
 * half the distance to the target navnode, capped at 100.
 */
public class Aircraft extends Enemy
{

	protected SGNode mShadowBillboard;

	protected Navnode mTarget;
	protected boolean mExploding = false;
	protected SGAnimSprite.Instance mShadowSprite;

	public Aircraft(GameState state, int type, int entrance_id, int target_id, int exit_id)
	{
		super(state, type, entrance_id, target_id, exit_id);
		mTarget = state.getNavnodeById(mTargetNavnode);
		mState.mSoundManager.enterAircraft(mState);
	}

	public Aircraft(GameState state, int type)
	{
		super(state, type);
		mTarget = state.getNavnodeById(mTargetNavnode);
		mState.mSoundManager.enterAircraft(mState);
	}

	@Override
	protected void mountSprite()
	{
		// The shadow billboard and sprite are created once and reused by later mountSprite calls.
		if (mShadowBillboard == null || mShadowSprite == null)
		{
			EnemyFactory.EnemyDesc desc = mState.mEnemyFactory.getDesc(mType);
			mShadowBillboard = new SGBillboard(null, null, mState);
			mShadowSprite = mState.mSpriteFactory.getAnimSprite(desc.mSpriteFile, this,
					mShadowBillboard);
		}

		Matrix m = new Matrix();
		if (mSprite != null)
		{
			mSprite.getMargins();
			if (mSpriteCenter != null)
			{
				// Move center to 0,0
				m.setTranslate(-mSpriteCenter[0], -mSpriteCenter[1]);
				// Scale up to respect isometric stretching back to normal aspect ratio
				m.postScale(1.0F, 1.333F);

				mSprite.SetTransform(m);

				// And translate up to account for the perspective.
				m.setTranslate(0.00F, -mSpriteCenter[1]);
				// Scale up to respect isometric stretching back to normal aspect ratio
				m.postScale(1.0F, 1.333F);
				mHealthMeter.SetTransform(m);

				// Reset the original conversion from world to screen.
				m.setTranslate(mSpriteCenter[0], mSpriteCenter[1]);
			}

			computeCurrentSpeed();
			mSprite.setCurrentTimescale(mCurrentSpeed);
			mSprite.playAnim(this, "aerial");

		}

		// When mSprite and mSpriteCenter are set, m still holds the translate by the sprite
		// center. Otherwise it is the identity. The crystals are then centred on their own
		// margins.
		float[] margins = mCrystalsSprite.getMargins();
		m.postTranslate(-((margins[0] + margins[2]) / 2), -((margins[1] + margins[3]) / 2));
		mCrystalsSprite.SetTransform(m);

		// The aircraft goes on camera node 5 and its shadow on node 4.
		mBillboard.AttachTo(mState.mCamera.getSGNode(Camera.PASS_AERIAL));

		if (mCrystalsHeld > 0)
		{
			// A type 0 aircraft holding crystals shows only the crystals on the billboard. It
			// detaches the sprite and the shadow and returns before the shadow is set up.
			if (mType != ENEMY_CRYSTALS)
			{
				mCrystalsSprite.AttachTo(mSprite);
			}

			else
			{
				// Do not attach to enemy, rather attach to billboard.
				m.setTranslate(-((margins[0] + margins[2]) / 2),
						-((margins[1] + margins[3]) / 2));
				mCrystalsSprite.SetTransform(m);
				mCrystalsSprite.AttachTo(mBillboard);

				if (mShadowSprite != null)
				{
					mShadowSprite.DetachFrom();
				}

				if (mSprite != null)
				{
					mSprite.DetachFrom();
				}
				return;
			}
		}
		else if (mTimeToShowHealth > 0)
		{
			mHealthMeter.AttachTo(mBillboard);
		}

		if (mShadowSprite != null)
		{
			mShadowSprite.getMargins();

			if (mSpriteCenter != null)
			{
				// Move center to 0,0
				m.setTranslate(-mSpriteCenter[0], -mSpriteCenter[1]);
				// Scale up to respect isometric stretching back to normal aspect ratio
				m.postScale(1.0F, 1.333F);

				mShadowSprite.SetTransform(m);

				// And translate up to account for the perspective.
				m.setTranslate(0.00F, -mSpriteCenter[1]);
				// Scale up to respect isometric stretching back to normal aspect ratio
				m.postScale(1.0F, 1.333F);
			}

			mShadowSprite.playAnim(this, "shadow");
			mShadowSprite.setCurrentTimescale(mCurrentSpeed);
			mShadowBillboard.AttachTo(mState.mCamera.getSGNode(Camera.PASS_CHARACTERS_ELEVATED));
		}
	}

	@Override
	protected void setIkFromVelocity(float[] velocity)
	{
		if (mSprite != null)
		{
			// Get the angle from the velocity
			float perspectiveAngle = 0;
			float[] toScreen = new float[2];

			mState.mCamera.getCameraLocalMatrixRef().mapVectors(toScreen, velocity);

			// Since +Y is downward in screen particular orientation (no rotation) is down. +90 is
			// left.
			// Get the angle between that and the particle's heading and pick the closest IK that's
			// correct
			perspectiveAngle = (float) Math.atan2(toScreen[0], -toScreen[1]);

			// Divide by pi/4 to pick the nearest of the eight directions.
			int iK = (int) Math.round((4.0 * perspectiveAngle) / 3.14159);
			float angleSelected = (iK / 4.0F) * 3.14159F;

			// Use that to compute the remainder of the angle left over.
			// Rotate this much in addition to the right IK.

			float angleError = perspectiveAngle - angleSelected;

			// atan2 keeps iK within -4..4, so adding 12 before the modulo keeps the index in 0..7.
			// Both -4 and 4 map to 0.
			iK += 12;
			iK = iK % 8;
			mSprite.setIK(iK);
			mShadowSprite.setIK(iK);

			// Invert the Y stretching
			Matrix m = new Matrix();
			m.setTranslate(-mSpriteCenter[0], -mSpriteCenter[1]);
			// Converts radians to degrees for Matrix.postRotate.
			m.postRotate(angleError / 3.14159F * 180.0F);
			m.postScale(1.0F, 1.333F);
			mSprite.SetTransform(m);
			mShadowSprite.SetTransform(m);
		}
	}

	@Override
	public void Tick(float elapsedTime)
	{
		super.Tick(elapsedTime);

		if (!mDestroyed)
		{
			if (mTarget == null)
				mTarget = mState.getNavnodeById(mTargetNavnode);

			// Example: 150 from the target gives an altitude of 75, and 300 or more gives 100. The
			// aircraft descends as it nears the target.
			float maxAltitude = mTarget.getDistance(mWorldPosition) * 0.5f;
			float altitude = maxAltitude > 100 ? 100 : maxAltitude;
			Matrix m = new Matrix();
			m.setTranslate(mWorldPosition[0], mWorldPosition[1]);
			mShadowBillboard.SetTransform(m);
			m.setTranslate(mWorldPosition[0], mWorldPosition[1] - altitude);
			mBillboard.SetTransform(m);
		}

	}

	@Override
	public void destroy()
	{
		super.destroy();
		mShadowSprite.destroy();
		mShadowSprite = null;
		mShadowBillboard.DetachFrom();
		mShadowBillboard = null;

		if (!mExploding)
			mState.mSoundManager.exitAircraft(mState);
	}

	@Override
	protected void killMe()
	{
		// Rewards, resources and returned crystals are all settled before destroy tears down the
		// sprites.
		mState.mPlayerProfile.addRewardsPoint();

		mCurrentHitpoints = 0;
		mState.addResources(mResourceValue);
		mTimeRemainingSlow = 0; // When destroyed it must also recover from the slow.

		if (mCrystalsHeld > 0)
		{
			// Give the held crystals back to the target.
			Navnode node = mState.getNavnodeById(mTargetNavnode);
			// The cast throws ClassCastException unless the target navnode's destination is a
			// TargetDestination.
			TargetDestination destination = (TargetDestination) node.getDestinationRef();
			destination.returnCrystals(mCrystalsHeld);
		}
		mExploding = true;
		destroy();

		// Release the health meter once, and atomically from where ever it is.
		if (mHealthMeter != null)
		{
			mHealthMeter.DetachFrom();
			mHealthMeter = null;
		}

		mState.mSoundManager.killAircraft(mState);

	}

	@Override
	protected void Explode()
	{
		// Attach an explosion here.

		if (mTarget == null)
			mTarget = mState.getNavnodeById(mTargetNavnode);

		// The explosion appears at the drawn altitude, using the same formula as Tick, not at the
		// ground position.
		float maxAltitude = mTarget.getDistance(mWorldPosition) * 0.5f;
		float altitude = maxAltitude > 100 ? 100 : maxAltitude;
		float[] position = mWorldPosition.clone();
		position[1] = mWorldPosition[1] - altitude;
		new Explosion(mState, position, new float[2], "explosion01");
	}

}
