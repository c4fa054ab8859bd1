/*
 * Simulates a mortar shell that flies a fixed-time ballistic arc from a shooter to a target point
 * and then deals area damage. The ground position moves in a straight line at a constant
 * horizontal velocity, while the drawn height follows y = t(V0 - HALF_GRAVITY t). The billboard
 * and its shadow therefore stay on the ground, and only the shell sprite is lifted. When
 * mTimeToLive runs out, detonate damages each enemy the game state reports inside mAreaRange,
 * spawns an explosion and destroys the shot. The nested Contrail plays a one-shot animation where
 * the shell is currently drawn and removes itself when the animation ends.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.Explosion;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBillboard;
import com.zalberex.towerraiders.render.SGStaticSprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class MortarShot extends Tickable implements Persistant {

    /**
     * The flight clock starts at T0 rather than zero, so the shell first appears already above the
     * ground.
     */
    protected static final float T0 = 0.2F;
    protected static final float HALF_GRAVITY = 135.0F;
    protected static final float V0 = 350.0F;
    protected float time_at_impact;

    GameState mState;
    SGStaticSprite mSprite;
    SGStaticSprite mShadow;
    SGBillboard mBillboard;

    float mTimeToLive;
    float mTimeElapsed;
    float[] mHorizontalVelocity;
    float[] mPosition;
    float mFireDamage;
    float mShieldDamage;
    float mAreaRange;

    /**
     * Flight time from T0 to landing: the height formula returns to zero at t = V0 / HALF_GRAVITY
     * = 350 / 135 ≈ 2.5926, and 2.5926 - 0.2 = 2.3926.
     */
    public static final float T_impact = 2.3925924F;
    
    @Override
    public boolean Store( DataOutputStream fp ) {
        boolean everythingOkay = true;

        try {
            fp.writeFloat( mPosition[0] );
            fp.writeFloat( mPosition[1] );
            fp.writeFloat( mHorizontalVelocity[0] );
            fp.writeFloat( mHorizontalVelocity[1] );
            fp.writeFloat( mTimeToLive );
            fp.writeFloat( mTimeElapsed );
            fp.writeFloat( mFireDamage );
            fp.writeFloat( mShieldDamage );
            fp.writeFloat( mAreaRange );
        } catch( IOException e ) {
            everythingOkay = false;
        }

        return everythingOkay;
    }

    @Override
    public boolean Load( DataInputStream fp ) {
        boolean everythingOkay = true;

        try {
            // The read order must match Store, and mState must already be set by the one-argument
            // constructor.
            mPosition = new float[2];
            mPosition[0] = fp.readFloat();
            mPosition[1] = fp.readFloat();
            mHorizontalVelocity = new float[2];
            mHorizontalVelocity[0] = fp.readFloat(); 
            mHorizontalVelocity[1] = fp.readFloat();
            mTimeToLive = fp.readFloat();
            mTimeElapsed = fp.readFloat();
            mFireDamage = fp.readFloat();
            mShieldDamage = fp.readFloat();
            mAreaRange = fp.readFloat();

            Attach( mState.mTickableRoot );
        } catch( IOException e ) {
            everythingOkay = false;
        }

        return everythingOkay;
    }

    public class Contrail extends Tickable {
        SGAnimSprite.Instance mContrailSprite;

        /**
         * Passes the shell sprite's matrix through the inverse camera matrix so the contrail
         * appears where the shell is drawn, then shifts it by half of margins[2] and margins[3].
         */
        public Contrail() {
            Matrix invCamera = new Matrix();
            mState.mCamera.getCameraMatrixRef().invert(invCamera);
            
            Matrix m = new Matrix( mSprite.GetMatrixRef() );
            m.postConcat( invCamera );
            float margins[] = mSprite.getMargins();
            m.preTranslate( 0.5F * -margins[2], 0.5F * -margins[3] );
            
            mContrailSprite = mState.mSpriteFactory.getAnimSprite( "contrail", this, mState.mCamera.getSGNode(Camera.PASS_AERIAL) );
            mContrailSprite.SetTransform( m );
            mContrailSprite.setLooping( "idle", false );
            Tick( 0.0F );
            Attach( mState.mTickableRoot );
        }
        
        @Override
        protected void Tick( float dt ) {
            // The contrail owns its sprite and detaches itself once the non-looping animation has
            // finished.
            if( mContrailSprite.isDone() ) {
                mContrailSprite.destroy();
                mContrailSprite = null;
                Detach();
            }
        }
    }
    
    public MortarShot( GameState state, float[] positionShooter, float[] positionTarget, float fireDamage, float shieldDamage, float aoeRange ) {
        mState = state;
        mFireDamage = fireDamage;
        mShieldDamage = shieldDamage;
        mAreaRange = aoeRange;

        mPosition = positionShooter.clone();
        mBillboard = new SGBillboard( state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState );
        mSprite = new SGStaticSprite( mBillboard, mState, R.drawable.mortar1, null );
       
        Matrix m = new Matrix();
        // The shadow is offset to sit centered on the billboard origin, at ground level.
        m.setTranslate( -8.0F, -8.0F );
        mShadow = new SGStaticSprite( mBillboard, mState, R.drawable.mortar_shadow, m );
        
        // The same matrix is reused: setTranslate replaces the shadow offset before the shell
        // sprite gets its own basis transform.
        m.setTranslate( -24.0F, -24.0F );
        m.postScale( 1.0F, 1.333F );
        mSprite.setBasisTransform( m );
        Attach( mState.mTickableRoot );
        // Starting at T0 and living T_impact seconds makes the flight end exactly where the height
        // formula returns to zero.
        mTimeElapsed = T0;
        mTimeToLive = T_impact;
        // Dividing the distance by the flight time makes the shell reach the target point as it
        // lands; for example, a target 239.26 units to the right gives vx = 100 per second.
        mHorizontalVelocity = new float[2];
        //tx = x0 + tvx
        //vx = (tx - x0) / T;
        mHorizontalVelocity[0] = (positionTarget[0] - positionShooter[0]) / mTimeToLive;
        mHorizontalVelocity[1] = (positionTarget[1] - positionShooter[1]) / mTimeToLive;
    }
    
    /**
     * Builds only the scene nodes for a shot that Load will restore; the motion fields stay zero
     * until Load fills them.
     */
    public MortarShot( GameState state ) {
        mState = state;
        mBillboard = new SGBillboard( state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState );
        mSprite = new SGStaticSprite( mBillboard, mState, R.drawable.mortar1, null );

        Matrix m = new Matrix();
        m.setTranslate( -8.0F, -8.0F );
        mShadow = new SGStaticSprite( mBillboard, mState, R.drawable.mortar_shadow, m );
        
        m.setTranslate( -24.0F, -24.0F );
        m.postScale( 1.0F, 1.333F );
        mSprite.setBasisTransform( m );
        Attach( mState.mTickableRoot );
    }
    
    @Override
    protected void Tick( float dt ) {
        if( null == mState )
            return;
        mTimeToLive -= dt;
        mTimeElapsed += dt;

        if( mTimeToLive > 0.0F ) {
            // y(t) = V0*t - HALF_GRAVITY * t*t
            float y = mTimeElapsed * (V0 - HALF_GRAVITY * mTimeElapsed);
            // Height peaks at about 227 when t ≈ 1.30, which is V0 / (2·HALF_GRAVITY); the clamp
            // keeps the sprite from being drawn below ground.
            if( y < 0.0F )
                y = 0.0F;
            mPosition[0] += mHorizontalVelocity[0] * dt;
            mPosition[1] += mHorizontalVelocity[1] * dt;

            Matrix m = new Matrix();
            m.setTranslate( mPosition[0], mPosition[1] );
            mBillboard.SetTransform( m );
            
            // The shell sprite is raised by y inside the billboard, while the billboard itself
            // stays at the ground position.
            m.setTranslate( 0.0F, -y );
            mSprite.SetTransform( m );
        }
        else {
            // The final step still moves the ground position, so the blast can land slightly past
            // the target when dt overshoots the remaining time.
            mPosition[0] += mHorizontalVelocity[0] * dt;
            mPosition[1] += mHorizontalVelocity[1] * dt;
            detonate();
        }
    }
    
    protected void detonate() {
        LinkedList<Enemy> enemiesInRange = mState.findEnemiesInRange( mPosition, mAreaRange );
        
        // A null list means no enemies are in range; each listed enemy takes the full damage, with
        // no falloff by distance.
        if( null != enemiesInRange ) {
            Iterator<Enemy> enem_it = enemiesInRange.iterator();
            while( enem_it.hasNext() ) {
                Enemy enemy = enem_it.next();
                enemy.fireDamage( mFireDamage, mShieldDamage );
            }
        }
        new Explosion( mState, mPosition, new float[2], "explosion01" );
        destroy();
    }

    public void destroy() {
        // Removes the shot from the game state's mortar list and the tick tree before releasing
        // nodes; Tick then returns early because mState is null.
        mState.mGoodGuyMortars.remove( this );
        Detach();
        mSprite.DetachFrom();
        mSprite = null;
        mBillboard.DetachFrom();
        mBillboard = null;
        mState = null;
    }
}
