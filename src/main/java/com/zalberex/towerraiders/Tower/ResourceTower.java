/*
 * Tower that produces resources on a timer instead of attacking.
 */
package com.zalberex.towerraiders.Tower;

import com.zalberex.towerraiders.Game.GameState;

public class ResourceTower extends Tower {
    
    public ResourceTower( GameState state, int towerType ) {
        super( state, towerType );
    }
    
    public ResourceTower( GameState state, int towerType, MountPoint mountPoint ) {
        super( state, towerType, mountPoint );
    }

    // Grants one resource every fire period
    @Override
    public void Tick( float dt ) {
        mFirePeriodRemaining -= dt;

        // Adding the period back keeps the leftover time so grants don't drift, and at most one
        // grant happens per tick; for example, period 2, remaining 0.1 and dt 0.3 grant one
        // resource and leave 1.8.
        if( mFirePeriodRemaining <= 0.0F ) {
            mGameState.addResources( 1 );
            mFirePeriodRemaining += mFirePeriod;
        }
    }
}
