package com.zalberex.towerraiders.Enemy;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.SGAnimSprite;

public class Explosion extends Tickable
{
	float[] mPostion;
	float[] mVelocity;
	SGAnimSprite.Instance mSprite;

	public Explosion(GameState state, float[] position, float[] velocity, String animName)
	{
		mPostion = position.clone();
		mVelocity = velocity.clone();

		mSprite = state.mSpriteFactory.getAnimSprite(animName, this,
				state.mCamera.getSGNode(5));

		// Plays idle only once, so isDone eventually turns true and Tick frees the sprite and
		// detaches.
		mSprite.setLooping("idle", false);
		// Places the sprite before it is first drawn.
		Tick(0);
		Attach(state.mTickableRoot);

		state.mSoundManger.playSound(4, 8);
	}

	@Override
	protected void Tick(float elapsedTime)
	{
		if (mSprite.isDone())
		{
			mSprite.destroy();
			mSprite = null;
			Detach();
		}
		else
		{
			float[] mMasings = mSprite.getMargins();

			// Velocity is added once per tick and is not scaled by elapsedTime.
			mPostion[0] += mVelocity[0];
			mPostion[1] += mVelocity[1];

			Matrix m = new Matrix();
			// Translate before
			m.setTranslate(mPostion[0], mPostion[1]);
			// Pre-operations apply in reverse: the sprite is centred on its margins, scaled 2 by
			// 2.666 (2 × 1.333), then moved to the position.
			m.preScale(2.0F, 2.666F);
			m.preTranslate(mMasings[2] * -0.5f, (mMasings[3] * -0.5f));

			mSprite.SetTransform(m);
		}

	}
}
