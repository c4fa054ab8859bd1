/*
 * Plays a one-shot explosion animation in the aerial render pass. Each tick moves it by a fixed
 * per-tick velocity, and once the animation is done it frees the sprite and detaches from the tick
 * tree.
 */
package com.zalberex.towerraiders.Enemy;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.SoundManager;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;

public class Explosion extends Tickable
{
	float[] mPosition;
	float[] mVelocity;
	SGAnimSprite.Instance mSprite;

	public Explosion(GameState state, float[] position, float[] velocity, String animName)
	{
		mPosition = position.clone();
		mVelocity = velocity.clone();

		mSprite = state.mSpriteFactory.getAnimSprite(animName, this,
				state.mCamera.getSGNode(Camera.PASS_AERIAL));

		mSprite.setLooping("idle", false);
		// Ticking once with zero time places the sprite before it is ever drawn.
		Tick(0);
		Attach(state.mTickableRoot);

		state.mSoundManager.playSound(SoundManager.explosion, 8);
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
			float[] margins = mSprite.getMargins();

			// The velocity is added once per tick, not scaled by elapsedTime.
			mPosition[0] += mVelocity[0];
			mPosition[1] += mVelocity[1];

			Matrix m = new Matrix();
			// Translate before
			m.setTranslate(mPosition[0], mPosition[1]);
			// Pre-operations apply in reverse order: the sprite is first shifted back by half its
			// margins, then scaled, then moved to the position.
			m.preScale(2.0F, 2.666F);
			m.preTranslate(margins[2] * -0.5f, (margins[3] * -0.5f));

			mSprite.SetTransform(m);
		}

	}
}
