package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGBillboard;
import com.zalberex.towerraiders.render.SGStaticSprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A lobbed flame that arcs from its start point to a target point.
 * On impact it deals area damage, detaches its sprites and removes itself
 * from the game's flame list.
 */
public class FlameShot extends Tickable implements Persistant
{
    /**
     * Arc height is -HALF_GRAVITY*t^2 + V0*t + H0: it starts 25 units up and peaks near t = 20/270
     * ≈ 0.074 s, before T0.
     */
    protected static final float HALF_GRAVITY = 9*15;
    protected static final float V0 = 140 / 7.0f;
    protected static final float H0 = 175 / 7.0f;
    protected static final float T0 = 0.15f; //time to create
    
    /**
     * Positive root of the height equation: (-20 - sqrt(13900)) / -270 ≈ 0.511 s until the flame
     * reaches the ground.
     */
    public static final float T_total = (-V0 - (float) Math.sqrt(4*HALF_GRAVITY*H0 + V0*V0)) / (-2 * HALF_GRAVITY);
    /**
     * About 0.361 s of flight remains after the flame skips the first T0.
     */
    public static final float T_impact = T_total - T0;
    protected float time_at_impact;
    
    //! Access to game state
    GameState mState;
    //! sprite
    SGBillboard mBillboard;
    SGStaticSprite mSprite;

    //! damage to deal
    float mFireDamage;
    float mShieldDamage;
    float mAreaRange;
    //! Current position in world
    float mPosition[];
    //! velocity
    float mHorizontalVelocity[];
    //! time left until impact
    float mTimeToLive;
    //! time since the start of the arc
    float mTimeElapsed;
    
    @Override
    public boolean Store(DataOutputStream dos) 
    {
        boolean everythingOkay = true;
        
        try
        {
            // Field order must match Load. The sprites are not stored; the one-argument
            // constructor rebuilds them.
            dos.writeFloat(mPosition[0]);
            dos.writeFloat(mPosition[1]);
            dos.writeFloat(mHorizontalVelocity[0]);
            dos.writeFloat(mHorizontalVelocity[1]);
            dos.writeFloat(mTimeToLive);
            dos.writeFloat(mTimeElapsed);
            dos.writeFloat(mFireDamage);
            dos.writeFloat(mShieldDamage);
            dos.writeFloat(mAreaRange);
        }
        catch (IOException exception)
        {
            everythingOkay = false;
        }
        
        return everythingOkay;
    }

    @Override
    public boolean Load(DataInputStream dis) 
    {
        boolean everythingOkay = true;
        
        try
        {
            // Arrays are allocated here because the one-argument constructor leaves them null.
            mPosition = new float[2];
            mPosition[0] = dis.readFloat();
            mPosition[1] = dis.readFloat();
            
            mHorizontalVelocity = new float[2];
            mHorizontalVelocity[0] = dis.readFloat();
            mHorizontalVelocity[1] = dis.readFloat();
            
            mTimeToLive = dis.readFloat();
            mTimeElapsed = dis.readFloat();
            mFireDamage = dis.readFloat();
            mShieldDamage = dis.readFloat();
            mAreaRange = dis.readFloat();

            Attach(mState.mTickableRoot);
        }
        catch (IOException exception)
        {
            everythingOkay = false;
        }
        
        return everythingOkay;
    }

    /**
     * Constructor, attaches to the game, sets up sprite
     * @param state
     * @param from
     * @param to
     * @param fireDamage
     * @param shieldDamage
     * @param areaRange
     */
    public FlameShot(GameState state, float[] from, float[] to, float fireDamage, float shieldDamage, float areaRange)
    {
        mState = state;
        
        // save the damage to deal
        mFireDamage = fireDamage;
        mShieldDamage = shieldDamage;
        mAreaRange = areaRange;
        
        // Cloned so that moving the flame never changes the caller's array.
        mPosition = from.clone();
        mBillboard = new SGBillboard(state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState);
        mSprite = new SGStaticSprite(mBillboard, mState, R.drawable.flames6, null);
        
        Matrix m = new Matrix();
        // adjust so sprite is centered on target
        m.setTranslate(-16.0f, -16.0f);
        // adjust for aspect ratio of bitmap
        m.postScale(1.0f, 1.333f);
        mSprite.setBasisTransform(m);

        Attach(mState.mTickableRoot);
        
        // start partway along the arc
        mTimeElapsed = T0;
        mTimeToLive = T_impact;
        mHorizontalVelocity = new float[2];
        // Spread over the whole T_total, so starting at T0 and flying T_impact more lands exactly
        // on `to`. Example: 51.1 units away gives about 100 units/s.
        mHorizontalVelocity[0] = (to[0] - from[0]) / (T_total);
        mHorizontalVelocity[1] = (to[1] - from[1]) / (T_total);

        // force to bring it up to the initial time.
        mPosition[0] += mHorizontalVelocity[0] * mTimeElapsed;
        mPosition[1] += mHorizontalVelocity[1] * mTimeElapsed;
    }
    /**
     * Constructor, attaches to the game, sets up sprite
     * @param state
     */
    public FlameShot(GameState state)
    {
        mState = state;
        
        mBillboard = new SGBillboard(state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState);
        mSprite = new SGStaticSprite(mBillboard, mState, R.drawable.flames2, null);
        
        Matrix m = new Matrix();
        // adjust so sprite is centered on target
        m.setTranslate(-16.0f, -16.0f);
        // adjust for aspect ratio of bitmap
        m.postScale(1.0f, 1.333f);
        mSprite.setBasisTransform(m);

        Attach(mState.mTickableRoot);
    }

    protected class fireOnAllTypes extends GameState.typeFilter 
    {
        @Override
        public boolean filter(int type) 
        {
            return (type != Enemy.ENEMY_CRYSTALS);
        }
        
    }

    /**
     * Moves the flame along its arc and detonates it when its time runs out.
     */
    @Override
    protected void Tick(float delay) 
    {
        // destroy nulls mState, so any tick after destroy does nothing.
        if (mState != null)
        {
            mTimeToLive -= delay;
            mTimeElapsed += delay;
            
            if (mTimeToLive > 0)
            {
                // calculate arc height
                // -g t^2 + v0 * t + h0
                float vertical = mTimeElapsed * (V0 - HALF_GRAVITY * mTimeElapsed) + H0;
                // Frame overshoot can push the formula below ground.
                if (vertical < 0.0f)
                    vertical = 0.0f;

                mPosition[0] += mHorizontalVelocity[0] * delay;
                mPosition[1] += mHorizontalVelocity[1] * delay;

                // now use that delta to move the sprite around
                Matrix m = new Matrix();
                m.setTranslate(mPosition[0], mPosition[1]);
                mBillboard.SetTransform(m);

                // The height is applied to the child sprite as an upward offset. The billboard
                // carries the ground position.
                m.setTranslate(0, -vertical);
                mSprite.SetTransform(m);
            } 
            else // done flying, time to die.
            {
                // The final partial step makes the damage centre on the landing point.
                mPosition[0] += mHorizontalVelocity[0] * delay;
                mPosition[1] += mHorizontalVelocity[1] * delay;

                // do the damage
                detonate();
            }
        }
    }

    protected void detonate()
    {
        
        // find enemies in range, do damage
        if (mAreaRange > 0.1f)
        {
            LinkedList<Enemy> enemies;

            enemies = mState.findEnemiesInRange(mPosition, mAreaRange);
            if (enemies != null)
            {
                Iterator<Enemy> enem_it = enemies.iterator();
                while (enem_it.hasNext())
                {
                    Enemy enemy = enem_it.next();
                    // DO DAMAGE
                    enemy.fireDamage(mFireDamage, mShieldDamage);
                }
            }
        }

        // finished with the flame, destroy it
        destroy();
    }
    
    /*
     * Removes from the game's flame list and detaches the sprites
     */
    public void destroy()
    {
        // destroy must run only once; a second call dereferences the nulled mState.
        mState.mGoodGuyFlames.remove(this);
        Detach();
        
        mSprite.DetachFrom();
        mSprite = null;
        mBillboard.DetachFrom();
        mBillboard = null;
        mState = null;
    }

}
