package com.zalberex.towerraiders.Tower;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.SoundManager;

/**
 * Targets only aircraft, through findNearestAircraft, and fires missiles at them.
 */
public class AntiAircraft extends Tower 
{    
    public AntiAircraft(GameState gameState, int type, MountPoint point)
    {
        super(gameState, type, point);
    }

    public AntiAircraft(GameState gameState, int type)
    {
        super(gameState, type);
    }
    
    
    
    /**
     * Each tower can do its own calculations to determine if its time to fire
     * @param delay time interval between frames
     */
    @Override
    protected void checkFiring(float delay)
    {
        // target enemies in range. If no enemies, we'll still keep trying
        // but the code will short-circuit to not actually fire.
        if (mFirePeriodRemaining < 0F && mFirePeriod > 0.0f)
        {
            float difference[];
            
            // Only the nearest aircraft is tested. If it is out of range, nothing fires and the
            // cooldown stays negative, so it retries every frame.
            Enemy enemyTarget = mGameState.findNearestAircraft(mWorldPosition);
            if (enemyTarget != null)
            {
                float[] ePos = enemyTarget.getPositionRef();
                
                difference = new float[2];
                // Tower minus enemy: this points from the enemy to the tower, the opposite of
                // FlameTower. Fire negates it.
                difference[0] = mWorldPosition[0] - ePos[0];
                difference[1] = mWorldPosition[1] - ePos[1];
                
                // quickly test range
                if( (difference[0]*difference[0] + difference[1]*difference[1]) < mFireRangeSquared )
                {
                    Fire(enemyTarget, difference); 
                    // set the timer for next round.
                    mFirePeriodRemaining = mFirePeriod;
                }
            }
        }
    }
    
    /**
     * 
     * @param enemyTarget - a reference to an enemy tracked by the GameState
     * @param directionToEnemy - vector from the enemy to the tower
     */
    @Override
    void Fire(Enemy enemyTarget, float[] directionToEnemy)
    {
        mGameState.mSoundManager.playSound( SoundManager.fire_cannon, 4);
        
        // The IK faces the enemy, so it takes this vector negated, as the array is rescaled below.
        setIkFromFireDirection(new float[] {-directionToEnemy[0], -directionToEnemy[1]});
        
        sprite.playAnim(this, "fire");
        
        // scale to the missile velocity, pointing towards the target
        float mag = directionToEnemy[0]*directionToEnemy[0] + directionToEnemy[1]*directionToEnemy[1];
        mag = (float) Math.sqrt(mag);
        
        // The negation turns the vector toward the enemy. Example: a difference of (-3, 4) gives
        // mag 5 and a velocity of (0.6, -0.8) * VELOCITY.
        directionToEnemy[0] *= -Missile.VELOCITY/mag;
        directionToEnemy[1] *= -Missile.VELOCITY/mag;

        mGameState.fireMissile( mWorldPosition, directionToEnemy, mFireDamage, mShieldDamage);
    }

}
