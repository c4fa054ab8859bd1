/*
 * Implements a beam tower that acts on every tick against the enemy returned by the game state's
 * fastest-enemy search. It applies slowing damage scaled by elapsed time and draws a line from its
 * fire point to the target. Saving and loading defer entirely to the base tower, so the archived
 * record is the same. The line path is created on first use, reattached while firing and detached
 * when idle. A single ray sound reference is acquired when firing starts and released when it
 * stops or the tower is destroyed.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGPath;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SlowTower extends Tower
{
    public boolean Store(DataOutputStream data)
    {
        boolean everything_okay = true;
        do
        {
            if (!super.Store(data))
            {
                everything_okay = false;
            }
        } while (false);
        return everything_okay;
    }

    public boolean Load(DataInputStream data)
    {
        boolean everything_okay = true;
        do
        {
            if (!super.Load(data))
            {
                everything_okay = false;
            }
        } while (false);
        return everything_okay;
    }

    /**
     * Offset from the tower's world position to the point where the beam starts, derived once from
     * the description in each constructor.
     */
    float[] mCenterOfFire;
    SGPath fireVisualization;
    /**
     * True while this tower holds a fireRay call not yet matched by unfireRay; it keeps acquire
     * and release balanced across ticks.
     */
    boolean mHoldingSoundRef;

    public SlowTower(GameState game, int type, MountPoint mp)
    {
        super(game, type, mp);
        mHoldingSoundRef = false;
        TowerFactory.TowerDesc desc = game.mTowerFactory.getDesc(type);
        mCenterOfFire = new float[2];
        // Offset of the fire point from the sprite center, scaled by 1.3333 on both axes; e.g.
        // center (32, 40) and fire point (32, 10) give (0, about -40).
        mCenterOfFire[0] = 1.3333f * (desc.mCenterOfFire[0] - desc.mCenter[0]);
        mCenterOfFire[1] = 1.3333f * (desc.mCenterOfFire[1] - desc.mCenter[1]);


        sprite.setLooping("idle", true);
    }

    /**
     * Archive constructor: the base leaves the tower unmounted until Load runs.
     */
    public SlowTower(GameState game, int type)
    {
        super(game, type);
        mHoldingSoundRef = false;
        TowerFactory.TowerDesc desc = game.mTowerFactory.getDesc(type);
        mCenterOfFire = new float[2];
        mCenterOfFire[0] = 1.3333f * (desc.mCenterOfFire[0] - desc.mCenter[0]);
        mCenterOfFire[1] = 1.3333f * (desc.mCenterOfFire[1] - desc.mCenter[1]);


        sprite.setLooping("idle", true);
    }

    /**
     * Unlike the base tower, no fire period countdown is kept; the beam acts every tick and scales
     * its effect by elapsed instead.
     */
    protected void Tick(float elapsed)
    {
        checkFiring(elapsed);
    }

    protected void checkFiring(float elapsed)
    {
        boolean firing = false;
        Enemy e = mGameState.findFastestEnemyInRange(mWorldPosition, mFireRangeSquared);

        do
        {
            if (null == e)
            {
                break;
            }
            float[] epos = e.getPositionRef();
            float[] dir = {mWorldPosition[0] - epos[0], mWorldPosition[1] - epos[1]};
            // Squared distance is compared with the squared range, so no square root is needed,
            // and the reversed sign of dir has no effect.
            float mag = dir[0] * dir[0] + dir[1] * dir[1];
            if (mag < mFireRangeSquared)
            {
                Fire(e, elapsed);
                firing = true;

                float[] pts = new float[4];
                pts[0] = mWorldPosition[0] + mCenterOfFire[0];
                pts[1] = mWorldPosition[1] + mCenterOfFire[1];
                pts[2] = epos[0];
                pts[3] = epos[1];
                // The path is created lazily in the character pass; later ticks reuse it and
                // reattach it if an earlier idle tick detached it.
                if (fireVisualization == null)
                {
                    fireVisualization = new SGPath(mGameState.mCamera.getSGNode(Camera.PASS_CHARACTERS), new Matrix(), 0xEFB0B0FF, pts);
                }
                else
                {
                    if (fireVisualization.getParentRef() == null)
                    {
                        fireVisualization.AttachTo(mGameState.mCamera.getSGNode(Camera.PASS_CHARACTERS));
                    }
                    fireVisualization.setPoints(pts);
                }
            }
        } while (false);
        // hmmm, this is terrible.  need a reliable way to ensure no error (or detect an error) to make sure of correct state.
        do
        {
            // Any tick without a target in range detaches the beam line but keeps the object for
            // reuse.
            if (firing)
                break;
            if (fireVisualization == null)
                break;
            if (fireVisualization.getParentRef() == null)
                break;
            fireVisualization.DetachFrom();
        } while (false);

        // hmmm, this is terrible.  need a reliable way to ensure no error (or detect an error) to make sure of correct state.
        do
        {
            // The ray sound starts only on the transition into firing and never for a destroyed
            // tower, so fireRay is called at most once per spell of firing.
            if (!firing)
                break;
            if (mHoldingSoundRef)
                break;
            if (mDestroyed)
                break;
            mGameState.mSoundManager.fireRay(mGameState);
            mHoldingSoundRef = true;
        } while (false);

        do
        {
            // The sound reference is released on the first tick with no target.
            if (firing)
                break;
            if (!mHoldingSoundRef)
                break;
            mGameState.mSoundManager.unfireRay(mGameState);
            mHoldingSoundRef = false;
        } while (false);


    }

    void Fire(Enemy e, float elapsed)
    {
        // Damage per tick is mFireDamage times elapsed, e.g. 10 over a 0.05 s tick gives 0.5; the
        // fire period is passed along as the second argument.
        e.slowDamage(mFireDamage * elapsed, mFirePeriod);
        sprite.playAnim(this, "fire");
    }

    public void destroy()
    {
        // Base cleanup runs first and sets mDestroyed; then the beam line and sound reference
        // owned by this subclass are released.
        super.destroy();
        if (fireVisualization != null)
        {
            fireVisualization.DetachFrom();
            fireVisualization = null;
        }
        if (null != mCenterOfFire)
        {
            mCenterOfFire = null;
        }
        do
        {
            if (!mHoldingSoundRef)
                break;
            mGameState.mSoundManager.unfireRay(mGameState);
            mHoldingSoundRef = false;
        } while (false);
    }
}
