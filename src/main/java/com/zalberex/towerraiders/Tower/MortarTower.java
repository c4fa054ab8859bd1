/*
 * Mortar tower whose Fire turns toward the target, plays its fire animation and sound, and
 * launches a MortarShot through the game state at the enemy's predicted position when the shell
 * lands.
 */
package com.zalberex.towerraiders.Tower;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.SoundManager;

public class MortarTower extends Tower {
    
    public MortarTower( GameState state, int towerType, MountPoint mountPoint ) {
        super( state, towerType, mountPoint );
    }
    
    public MortarTower( GameState state, int towerType ) {
        super( state, towerType );
    }
    
    @Override
    void Fire( Enemy enemy, float[] directionToFire ) {
        setIkFromFireDirection( directionToFire );
        sprite.playAnim( this, "fire" );

        mGameState.mSoundManager.playSound( SoundManager.fire_mortar, 3 );
        
        // Aim where the enemy will be when the shell lands
        float[] fire_to = enemy.predictPosition( MortarShot.T_impact );
        
        float xDiff = fire_to[0] - mWorldPosition[0];
        float yDiff = fire_to[1] - mWorldPosition[1];

        // The range check uses the predicted point, so an enemy heading out of range still
        // triggers the animation and sound but gets no shell.
        if( ((xDiff*xDiff) + (yDiff*yDiff)) < mFireRangeSquared ) {
            mGameState.fireMortar( mWorldPosition, fire_to, mFireDamage, mShieldDamage, mAreaDamage );
        }
    }
}
