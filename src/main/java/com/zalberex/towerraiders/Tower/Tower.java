/*
 * Defines the base tower, which takes its combat stats from the factory description for its type.
 * It shows an animated sprite on a billboard under its mount point and is ticked through the
 * game's tickable tree. Each tick counts down the fire period; once the countdown is below zero
 * and the cached nearest enemy is inside the squared range, it plays a sound, turns the sprite,
 * applies damage and restarts the countdown. A tower is either built on a mount point directly or
 * built unmounted and completed by Load, which restores the mount, sprite placement and tick
 * registration.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.SoundManager;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBillboard;
import com.zalberex.towerraiders.render.SGNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Tower extends Tickable implements Persistant
{
    /**
     * Writes type, mount point id and remaining fire period in that order; the type comes first
     * because the factory reads it to choose a class before calling Load, which reads the rest.
     */
    public boolean Store(DataOutputStream data)
    {
        boolean everything_okay = true;
        try
        {
            data.writeInt(mType);
            data.writeInt(mMountPointId);
            data.writeFloat(mFirePeriodRemaining);
        }
        catch (IOException ex)
        {
            everything_okay = false;
        }
        return everything_okay;
    }

    public boolean Load(DataInputStream data)
    {
        boolean everything_okay = true;
        try
        {
            // The mount id is read before anything else in Load, because MountSprite looks up the
            // mount by this id.
            mMountPointId = data.readInt();
            MountPoint mp = mGameState.getMountPointById(mMountPointId);
            mp.mTower = this;
            mFirePeriodRemaining = data.readFloat();
            MountSprite();
            Attach(mGameState.mTickableRoot);
        }
        catch (IOException ex)
        {
            everything_okay = false;
        }
        return everything_okay;
    }

    /**
     * Type ids come in groups of three levels per family, running from 1 to 24; Fire relies on the
     * cannons being 4 to 6.
     */
    public static final int MINIGUN1 = 1;
    public static final int MINIGUN2 = 2;
    public static final int MINIGUN3 = 3;

    public static final int CANNON1 = 4;
    public static final int CANNON2 = 5;
    public static final int CANNON3 = 6;

    public static final int LASER1 = 7;
    public static final int LASER2 = 8;
    public static final int LASER3 = 9;

    public static final int SLOW1 = 10;
    public static final int SLOW2 = 11;
    public static final int SLOW3 = 12;

    public static final int FIRE1 = 13;
    public static final int FIRE2 = 14;
    public static final int FIRE3 = 15;

    public static final int MORTAR1 = 16;
    public static final int MORTAR2 = 17;
    public static final int MORTAR3 = 18;

    public static final int AA1 = 19;
    public static final int AA2 = 20;
    public static final int AA3 = 21;

    public static final int RESOURCE1 = 22;
    public static final int RESOURCE2 = 23;
    public static final int RESOURCE3 = 24;


    protected int mType;
    protected GameState mGameState;
    protected int mMountPointId;
    protected float[] mWorldPosition;
    protected SGNode billboard;

    protected SGAnimSprite.Instance sprite;
    protected float mFirePeriodRemaining;
    protected float mFirePeriod;
    protected float mFireRangeSquared;
    protected float mFireDamage;
    protected float mAreaDamage;
    protected float mShieldDamage;
    protected boolean mDestroyed;
    /**
     * Seconds since the cached target was last chosen; together with cachedResult it throttles
     * nearest-enemy searches.
     */
    float cachedAge = 0;
    Enemy cachedResult;

    public Tower(GameState game, int type, MountPoint mp)
    {
        TowerFactory.TowerDesc desc = game.mTowerFactory.getDesc(type);
        mType = type;
        mGameState = game;
        mMountPointId = mp.getId();

        mFirePeriod = desc.mFirePeriod;
        // Range is kept squared so distance checks skip the square root; a range of 5 is stored as
        // 25.
        mFireRangeSquared = desc.mFireRange * desc.mFireRange;
        mFireDamage = desc.mFireDamage;
        mAreaDamage = desc.mAreaDamage;
        mShieldDamage = desc.mShieldDamage;
        billboard = new SGBillboard(mp.getCharPassNode(), null, game);
        sprite = mGameState.mSpriteFactory.getAnimSprite(desc.mSpriteFile, this, billboard);
        // Starting at zero lets a new tower fire on its first tick, as soon as the countdown goes
        // negative.
        mFirePeriodRemaining = 0;
        MountSprite();
        Attach(mGameState.mTickableRoot);
        mp.setTower(this);
        sprite.setLooping("fire", false);
        mDestroyed = false;
    }

    /**
     * Archive constructor: no mount, an unparented billboard and mount id -1, leaving mounting and
     * tick registration to Load.
     */
    public Tower(GameState game, int type)
    {
        TowerFactory.TowerDesc desc = game.mTowerFactory.getDesc(type);
        mType = type;
        mGameState = game;

        mFirePeriod = desc.mFirePeriod;
        mFireRangeSquared = desc.mFireRange * desc.mFireRange;
        mFireDamage = desc.mFireDamage;
        mAreaDamage = desc.mAreaDamage;
        mShieldDamage = desc.mShieldDamage;
        billboard = new SGBillboard(null, null, game);
        sprite = mGameState.mSpriteFactory.getAnimSprite(desc.mSpriteFile, this, billboard);
        mMountPointId = -1;
        sprite.setLooping("fire", false);
        mDestroyed = false;
    }

    protected void Tick(float elapsed)
    {
        mFirePeriodRemaining -= elapsed;
        checkFiring(elapsed);
    }

    protected void checkFiring(float elapsed)
    {
        // Firing waits until the countdown has passed zero and needs a positive period, so a tower
        // whose period is zero or less never fires here.
        if (mFirePeriodRemaining < 0)
        {
            if (mFirePeriod > 0)
            {
                // The target cache only ages on ticks that reach this search, that is, while the
                // tower is ready to fire.
                Enemy e = findNearestEnemy(elapsed);
                do
                {
                    if (null == e)
                    {
                        break;
                    }
                    float[] epos = e.getPositionRef();
                    float[] dir = {epos[0] - mWorldPosition[0], epos[1] - mWorldPosition[1]};
                    float mag = dir[0] * dir[0] + dir[1] * dir[1];
                    if (mag < mFireRangeSquared)
                    {
                        Fire(e, dir);
                        // The countdown resets to the full period, so any overshoot is dropped:
                        // with period 1 and remaining -0.03, the next shot comes at least 1 s
                        // later. With no target the countdown keeps falling, and the tower fires
                        // at once when an enemy comes in range.
                        mFirePeriodRemaining = mFirePeriod;
                    }

                } while (false);
            }
        }
    }


    void Fire(Enemy e, float[] directionToFire)
    {

        // Types 4 to 6 play the cannon sound with argument 3; every other type plays the minigun
        // sound with 2.
        if (mType <= Tower.CANNON3 && mType > Tower.MINIGUN3)
            mGameState.mSoundManager.playSound(SoundManager.fire_cannon, 3);
        else
            mGameState.mSoundManager.playSound(SoundManager.fire_minigun, 2);

        if (mAreaDamage >= 0)
        {
            App.Log("TODO:  Make area damage work");
        }

        setIkFromFireDirection(directionToFire);

        e.fireDamage(mFireDamage, mShieldDamage);
        sprite.playAnim(this, "fire");
    }

    public void MountSprite()
    {
        Matrix m = new Matrix();
        MountPoint mp = mGameState.getMountPointById(mMountPointId);
        TowerFactory.TowerDesc desc = mGameState.mTowerFactory.getDesc(mType);
        float[] margins = mp.getSprite().getMargins();
        // The billboard is centred on the mount sprite by averaging margins 0 and 2 for x and
        // margins 1 and 3 for y.
        m.setTranslate(0.5f * (margins[0] + margins[2]), 0.5f * (margins[1] + margins[3]));
        billboard.SetTransform(m);
        // The sprite is shifted so its description centre sits at the billboard origin, then
        // stretched by 1.3333 vertically, which scales the shift as well.
        m.setTranslate(-desc.mCenter[0], -desc.mCenter[1]);
        m.postScale(1, 1.3333f);
        sprite.SetTransform(m);

        billboard.AttachTo(mp.getCharPassNode());
        // Set mWorldPosition
        Matrix worldPositionMatrix = new Matrix(billboard.GetMatrixRef());
        Matrix invProj = new Matrix();
        mGameState.mCamera.getSGNode(Camera.PASS_CHARACTERS).GetMatrixRef().invert(invProj);
        worldPositionMatrix.postConcat(invProj);
        mWorldPosition = new float[2];
        worldPositionMatrix.mapPoints(mWorldPosition, new float[]{0, 0});
    }

    protected void setIkFromFireDirection(float[] to)
    {
        float[] to_screen = new float[2]; // TODO:  save this as a member.
        mGameState.mCamera.getCameraLocalMatrixRef().mapVectors(to_screen, to);
        // atan2(x, -y) measures the angle from screen-up turning toward +x, in -PI..PI; e.g. the
        // direction (1, 0) gives PI/2.
        double angle = (float) Math.atan2(to_screen[0], -to_screen[1]); // in radians

        // Eight steps per PI gives 16 sectors of 22.5 degrees, and rounding puts the value in
        // -8..8.
        int iK = (int) Math.round(8.0 * angle / 3.14159);
        // swap y & direction to work with this coordinate system and proceed to normalize
        // to a 0 to 2Pi system instead of a -PI to PI system
        iK = (iK + 24) % 16; // this is the correct ik for this angle.
        // Adding 24 before the modulo keeps the value non-negative and within 0..15: up 0 becomes
        // 8, right 4 becomes 12, down 8 becomes 0 and left -4 becomes 4, while -8 and 8 both
        // become 0.
        sprite.setIK(iK);

    }

    public int getType()
    {
        return mType;
    }

    public boolean isPassable()
    {
        return false;
    }

    public SGNode getSprite()
    {
        return sprite;
    }

    /**
     * mDestroyed is set last; SlowTower reads it before starting its sound.
     */
    public void destroy()
    {
        Detach();
        billboard.DetachFrom();
        sprite.destroy();
        billboard = null;
        sprite = null;
        mWorldPosition = null;
        mDestroyed = true;

    }

    protected Enemy findNearestEnemy(float elapsed)
    {
        // The cache refreshes once more than 0.4 s has accumulated, or at once when the cached
        // enemy is destroyed or is of the crystals type. With 0.15 s ticks, the third call
        // searches again. A null result stays cached until the time runs out.
        cachedAge += elapsed;

        // refresh the cached target periodically or once it is gone
        if (cachedAge > .4f || (
                (cachedResult != null) &&
                        (cachedResult.mDestroyed || cachedResult.mType == Enemy.ENEMY_CRYSTALS)
        ))
        {
            cachedResult = mGameState.findNearestEnemy(mWorldPosition);
            cachedAge = 0;
        }

        return cachedResult;
    }
}
