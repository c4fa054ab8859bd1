/*
 * A flame tower: when its reload timer has run out, it aims at the nearest enemy in range and
 * launches a damaging flame at that enemy's position through the game state. While reloading, it
 * keeps aiming and launching flames with all damage values zero at the same target on every
 * checkFiring call, so the tower appears to fire continuously.
 */
package com.zalberex.towerraiders.Tower;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;

public class FlameTower extends Tower {

    public FlameTower(GameState gameState, int type, MountPoint point) 
    {
        super(gameState, type, point);
    }

    public FlameTower(GameState gameState, int type) 
    {
        super(gameState, type);
    }

    @Override
    protected void checkFiring(float delay) 
    {
        // target enemies in range. If no enemies, we'll still keep trying
        // but the code will short-circuit to not actually fire.
        if (mFirePeriodRemaining < 0F && mFirePeriod > 0.0f)
        {
            float difference[];

            Enemy enemyTarget = findNearestEnemy(delay);
            if (enemyTarget != null)
            {
                float[] ePos = enemyTarget.getPositionRef();

                difference = new float[2];
                // The vector points from the tower to the enemy and goes unchanged to
                // setIkFromFireDirection. Comparing squared lengths avoids a square root: offsets
                // 30 and 40 give 2500, which is inside a range of 60 (3600).
                difference[0] = ePos[0] - mWorldPosition[0];
                difference[1] = ePos[1] - mWorldPosition[1];

                // quickly test range
                if( (difference[0]*difference[0] + difference[1]*difference[1]) < mFireRangeSquared )
                {
                    Fire(enemyTarget, difference); 
                    // set the timer for next round.
                    mFirePeriodRemaining = mFirePeriod;
                }
            }
        }
        else
        {
            // between real shots, keep throwing harmless flames for the effect
            float difference[];

            // This branch also runs on every call when mFirePeriod is zero or negative; such a
            // tower then only throws zero-damage flames.
            Enemy enemyTarget = findNearestEnemy(delay);
            if (enemyTarget != null)
            {
                float[] ePos = enemyTarget.getPositionRef();

                difference = new float[2];
                difference[0] = ePos[0] - mWorldPosition[0];
                difference[1] = ePos[1] - mWorldPosition[1];

                // quickly test range
                if( (difference[0]*difference[0] + difference[1]*difference[1]) < mFireRangeSquared )
                {
                    // mFirePeriodRemaining is not reset here, so fake shots never delay the next
                    // real one.
                    FakeFire(enemyTarget, difference); 
                }
            }
        }
    }

    @Override
    void Fire(Enemy enemyTarget, float[] directionToEnemy) 
    {
        setIkFromFireDirection(directionToEnemy);

        sprite.playAnim(this, "fire");
        
        // get target position 
        float[] predictedEnemyPosition = enemyTarget.getPositionRef();
        // The flame is aimed at where the enemy is now, with no lead for its movement.
        mGameState.fireFlames(mWorldPosition, predictedEnemyPosition, mFireDamage, mShieldDamage, mAreaDamage);
    }
    
    void FakeFire(Enemy enemyTarget, float[] directionToEnemy) 
    {
        setIkFromFireDirection(directionToEnemy);

        sprite.playAnim(this, "fire");
        
        // get target position 
        float[] predictedEnemyPosition = enemyTarget.getPositionRef();
        // This is the same call as Fire, but with fire damage, shield damage and area all set to
        // zero.
        mGameState.fireFlames(mWorldPosition, predictedEnemyPosition, 0.0f,0.0f,0.0f);
    }
    
}
