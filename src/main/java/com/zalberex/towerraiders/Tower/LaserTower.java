/*
 * Implements a beam tower that, on every tick, damages the nearest enemy in range without pause
 * and draws a line from its muzzle to that enemy. checkFiring picks a target, Fire applies damage
 * scaled by the frame time, and the same pass shows or hides a reusable SGPath beam. It also
 * starts or stops a looping ray sound through the sound manager. A single flag tracks the held
 * sound so start and stop calls stay paired, and destroy releases the beam and any held sound.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGPath;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class LaserTower extends Tower {

    /**
     * Created on the first shot and then kept; it is detached between bursts and reattached when
     * firing resumes.
     */
    SGPath fireVisualization;
    /**
     * True while this tower has called fireRay without a matching unfireRay; it keeps starts and
     * stops from being doubled.
     */
    boolean mHoldingSoundRef = false;
    /**
     * Muzzle offset from the tower's world position, set by both constructors from the tower
     * description.
     */
    float mCenterOfFire[];

    @Override
    public boolean Store(DataOutputStream fp) {
        // Only the base tower state is saved; the beam and sound flag are rebuilt by the next
        // tick.
        return super.Store(fp);
    }

    @Override
    public boolean Load(DataInputStream fp) {
        return super.Load(fp);
    }

    public LaserTower( GameState state, int towerType, MountPoint mountPoint ) {
        super( state, towerType, mountPoint );

        TowerFactory.TowerDesc td = state.mTowerFactory.getDesc( towerType );

        mCenterOfFire = new float[2];
        // The offset is the description's fire point relative to its center, scaled by 1.3333F on
        // each axis.
        mCenterOfFire[0] = (td.mCenterOfFire[0] - td.mCenter[0]) * 1.3333F;
        mCenterOfFire[1] = (td.mCenterOfFire[1] - td.mCenter[1]) * 1.3333F;
    }
    
    public LaserTower( GameState state, int towerType ) {
        super( state, towerType );

        TowerFactory.TowerDesc td = state.mTowerFactory.getDesc( towerType );

        mCenterOfFire = new float[2];
        mCenterOfFire[0] = (td.mCenterOfFire[0] - td.mCenter[0]) * 1.3333F;
        mCenterOfFire[1] = (td.mCenterOfFire[1] - td.mCenter[1]) * 1.3333F;
    }
    
    protected class fireOnAllTypes extends GameState.typeFilter {
        
        @Override
        public boolean filter( int type ) {
            // Every type but the crystal carrier passes.
            return (Enemy.ENEMY_CRYSTALS != type);
        }
    }
    
    @Override
    protected void Tick( float dt ) {
        checkFiring( dt );
    }

    @Override
    protected void checkFiring( float dt ) {
        Enemy enemy;
        boolean firingThisTick = false;
        
        enemy = findNearestEnemy( dt );

        if( null != enemy ) {
            float[] ePosition = enemy.getPositionRef();
            float xDiff = mWorldPosition[0] - ePosition[0];
            float yDiff = mWorldPosition[1] - ePosition[1];

            // Squared distances are compared, so no square root is needed; a target exactly at the
            // range limit is not hit.
            if (((xDiff * xDiff) + (yDiff * yDiff)) < mFireRangeSquared) {
                Fire( enemy, dt );

                firingThisTick = true;

                // Beam endpoints as x,y pairs: the muzzle first, then the enemy's current
                // position.
                float pts[] = {
                        mWorldPosition[0] + mCenterOfFire[0], mWorldPosition[1] + mCenterOfFire[1],
                        ePosition[0], ePosition[1],
                };

                if( null == fireVisualization ) {
                    fireVisualization = new SGPath( mGameState.mCamera.getSGNode(Camera.PASS_CHARACTERS),
                                                    new Matrix(), 0xefff2020, pts );
                }
                else {
                    if( null == fireVisualization.getParentRef() )
                        fireVisualization.AttachTo( mGameState.mCamera.getSGNode(Camera.PASS_CHARACTERS) );
                    fireVisualization.setPoints( pts );
                }
            }
        }
        // Any tick without a shot hides the beam, including when an enemy was found but is out of
        // range.
        if( false == firingThisTick && null != fireVisualization ) {
            if( null != fireVisualization.getParentRef() )
                fireVisualization.DetachFrom();
        }

        // mDestroyed blocks a new sound start once the tower has been destroyed.
        if( firingThisTick && (false == mHoldingSoundRef) && (false == mDestroyed) ) {
            mGameState.mSoundManager.fireRay( mGameState );
            mHoldingSoundRef = true;
        }
        if( (false == firingThisTick) && mHoldingSoundRef ) {
            mGameState.mSoundManager.unfireRay( mGameState );
            mHoldingSoundRef = false;
        }
    }

    void Fire( Enemy enemy, float dt ) {
        // Damage is a per-second rate times dt, so one second deals mFireDamage at any frame rate;
        // for example, at 30 fps with mFireDamage 60, each tick deals 2.
        enemy.laserDamage( mFireDamage * dt );

        sprite.playAnim( this, "fire" );
    }

    @Override
    public void destroy() {
        super.destroy();
        
        if( null != fireVisualization ) {
            fireVisualization.DetachFrom();
            fireVisualization = null;
        }
        if( null != mCenterOfFire )
            mCenterOfFire = null;

        if( mHoldingSoundRef ) {
            mGameState.mSoundManager.unfireRay( mGameState );
            mHoldingSoundRef = false;
        }
    }
}
