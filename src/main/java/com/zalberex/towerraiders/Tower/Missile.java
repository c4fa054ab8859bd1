/*
 * Simulates a homing anti-aircraft missile that flies in the aerial render pass until it reaches
 * an aircraft or its five-second lifetime runs out. Each Tick re-aims the velocity at the nearest
 * aircraft, raises the drawn altitude toward 100 and moves the ground position. It then updates
 * the billboard and picks a directional sprite frame through setIkFromVelocity. A hit or expiry
 * spawns an explosion and calls destroy, which unregisters the missile, releases its scene nodes
 * and nulls mState so later ticks return early. Store and Load write and read the same eight
 * floats in the same order.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.Explosion;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBillboard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Missile extends Tickable implements Persistant {

    /**
     * Speed in world units per second; each homing step keeps the velocity at this magnitude.
     */
    public static float VELOCITY = 300.0F;

    GameState mState;
    SGAnimSprite.Instance mSprite;
    SGBillboard mBillboard;
    /**
     * Height at which the missile is drawn above mPosition; hit tests use only the ground
     * position.
     */
    float mAltitude;
    float[] mPosition;
    float[] mVelocity;
    float mTimeToLive;
    float mFireDamage;
    float mShieldDamage;

    /**
     * Pixel center of the sprite frame, moved to the origin before the frame is rotated.
     */
    private final float mSpriteCenter[] = { 24.0F, 24.0F };

    @Override
    public boolean Store( DataOutputStream fp ) {
        boolean everythingOkay = true;

        try {
            fp.writeFloat( mPosition[0] );
            fp.writeFloat( mPosition[1] );
            fp.writeFloat( mVelocity[0] );
            fp.writeFloat( mVelocity[1] );
            fp.writeFloat( mAltitude );
            fp.writeFloat( mTimeToLive );
            fp.writeFloat( mFireDamage );
            fp.writeFloat( mShieldDamage );
        } catch( IOException e ) {
            everythingOkay = false;
        }

        return everythingOkay;
    }

    @Override
    public boolean Load( DataInputStream fp ) {
        boolean everythingOkay = true;

        try {
            // Load expects mState to be set already by the one-argument constructor.
            mPosition = new float[2];
            mPosition[0] = fp.readFloat();
            mPosition[1] = fp.readFloat();
            mVelocity = new float[2];
            mVelocity[0] = fp.readFloat();
            mVelocity[1] = fp.readFloat();
            mAltitude = fp.readFloat();
            mTimeToLive = fp.readFloat();
            mFireDamage = fp.readFloat();
            mShieldDamage = fp.readFloat();

            Attach( mState.mTickableRoot );
        } catch( IOException e ) {
            everythingOkay = false;
        }
        
        return everythingOkay;
    }
    
    public Missile( GameState state ) {
        mState = state;
        mBillboard = new SGBillboard( state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState );
        mSprite = mState.mSpriteFactory.getAnimSprite( "missile", this, mBillboard );
        Attach( mState.mTickableRoot );
    }
    
    public Missile( GameState state, float[] position, float[] velocity, float fireDamage, float shieldDamage ) {
        mState = state;

        mFireDamage = fireDamage;
        mShieldDamage = shieldDamage;

        mPosition = position.clone();
        mVelocity = velocity.clone();
        mBillboard = new SGBillboard( state.mCamera.getSGNode(Camera.PASS_AERIAL), null, mState );
        mSprite = mState.mSpriteFactory.getAnimSprite( "missile", this, mBillboard );
        Attach( mState.mTickableRoot );
        mAltitude = 15.0F;
        mTimeToLive = 5.0F;
    }
     
     @Override
    protected void Tick( float dt ) {
        if( null == mState )
            return;
        mTimeToLive -= dt;
        if( mTimeToLive <= 0.0F ) {
            // Lowering the position by the altitude places the explosion where the missile was
            // drawn rather than at its ground point.
            mPosition[1] -= mAltitude;
            new Explosion( mState, mPosition, new float[2], "explosion01" );
            destroy();
        }
        else {
            float distanceToMove = VELOCITY*dt;
            Enemy victim = mState.findNearestAircraft( mPosition );
            if( null != victim ) {
                float[] ePos = victim.getPositionRef();
                float re[] = { -mPosition[0] + ePos[0], -mPosition[1] + ePos[1] };
                float distToEnemy = (float) Math.sqrt( re[0]*re[0] + re[1]*re[1] );
                // A hit counts when the target is closer than this tick's travel distance, so the
                // missile cannot fly past a target it could reach this frame.
                if( distToEnemy < distanceToMove ) {
                    victim.fireDamage( mFireDamage, mShieldDamage );
                    mPosition[1] -= mAltitude;
                    new Explosion( mState, mPosition, new float[2], "explosion01" );
                    destroy();
                    return;
                }
                else {
                    // The velocity is turned straight at the target at full speed; when no
                    // aircraft is found, the last velocity is kept.
                    mVelocity[0] = (re[0] / distToEnemy) * VELOCITY;
                    mVelocity[1] = (re[1] / distToEnemy) * VELOCITY;
                }
            }
            // Altitude rises by 100 per second and is clamped at 100; starting from 15, it levels
            // off after 0.85 s.
            if( mAltitude < 100.0F )
                mAltitude += 100.0F*dt;
            if( mAltitude > 100.0F )
                mAltitude = 100.0F;
            
            mPosition[0] += mVelocity[0] * dt;
            mPosition[1] += mVelocity[1] * dt;

            Matrix m = new Matrix();
            // The billboard is shifted up the screen by the altitude.
            m.setTranslate( mPosition[0], mPosition[1] - mAltitude );
            mBillboard.SetTransform( m );
            
            setIkFromVelocity( mVelocity );
        }
    }

    protected void setIkFromVelocity( float velocity[] ) {
        if( null != mSprite ) {
            float to_screen[] = new float[2];
            Matrix m = mState.mCamera.getCameraLocalMatrixRef();
            
            m.mapVectors( to_screen, velocity );
            
            // Angle of the screen-space heading measured from screen up (negative y), computed as
            // atan2(x, -y).
            double angle = (float) Math.atan2( to_screen[0], -to_screen[1] );
            // Rounds to the nearest of eight 45-degree headings, so iK falls in -4..4; for
            // example, an angle of 0.5 rad gives 0.637, so iK is 1, the selected angle is 0.785
            // rad and the error is about -0.285 rad.
            int iK = (int) Math.round( 4.0 * angle / 3.14159 );
            float angleSelected = (iK / 4.0F) * 3.14159F;

            float angleError = ((float) angle) - angleSelected;
            
            // Adding 12 keeps the value positive before wrapping to frame indexes 0..7, so iK 1
            // becomes 5, 0 becomes 4, and both -4 and 4 become 0.
            iK = (iK + 12) % 8;
            mSprite.setIK( iK );
                
            m = new Matrix();
            m.setTranslate( -mSpriteCenter[0], -mSpriteCenter[1] );
            // The sprite is rotated by the leftover error in degrees, at most about 22.5 either
            // way, so frame plus rotation matches the true heading; the example above rotates by
            // about -16.3 degrees.
            m.postRotate( (angleError / 3.14159F) * 180.0F );
            m.postScale( 1.0F, 1.333F );  // to foreshorten sprite for faux perspective

            mSprite.SetTransform( m );
        }
    }

    /**
     * After this call mState is null, so any further Tick returns at once.
     */
    public void destroy() {
        mState.mGoodGuyMissiles.remove( this);
        Detach();

        mSprite.destroy();
        mSprite = null;
        mBillboard.DetachFrom();
        mBillboard = null;
        mState = null;
    }
}
