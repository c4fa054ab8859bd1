/*
 * Ties a map sprite to an optional tower slot and, once implicit pathing is built, to a navigation
 * node and two paths. setTower stores the tower and asks the game state to recompute routes only
 * while a navnode is bound. isPassable reports passable for an empty slot and otherwise defers to
 * the tower.
 */
package com.zalberex.towerraiders.Tower;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Enemy.Navnode;
import com.zalberex.towerraiders.Enemy.Path;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGSprite;

public class MountPoint {
    private int mId;
    private GameState mState;
    public Tower mTower;
    private SGSprite mSGNode;
    private SGNode mCharPassNode;
    private Navnode mNavNode;
    
    public MountPoint( GameState state, SGSprite sgnode, int id ) {
        mState = state;
        mSGNode = sgnode;
        // A node in the character pass, built with the mount sprite's matrix, for placing content
        // at the mount.
        mCharPassNode = new SGNode(state.mCamera.getSGNode(Camera.PASS_CHARACTERS), sgnode.GetMatrixRef());
        mId = id;
        state.addMountPoint( this );
    }
    
    public boolean hitTest( float x, float y ) {
        return mSGNode.screenHit( x, y );
    }

    public SGSprite getSprite() {
        return mSGNode;
    }

    public SGNode getCharPassNode() {
        return mCharPassNode;
    }

    public int getId() {
        return mId;
    }

    public boolean isPassable() {
        return (null != mTower) ? mTower.isPassable() : true;
    }

    public void createImplicitPathing() {
        
        Matrix m = new Matrix( mSGNode.GetLocalMatrixRef() );
        float margins[] = mSGNode.getMargins();
        // Ids go into separate ranges: the navnode gets mId + 10000 and the paths get mId*2 +
        // 20000 and +20001, so mId 3 gives 10003, 20006 and 20007, and distinct mounts never share
        // a path id.
        mNavNode = new Navnode( m, margins, mId + 10000, mState );
        mNavNode.linkMountPoint( this );
        mState.addNavNode( mNavNode );
        
        // Center and extent of the sprite
        float center_x = (margins[0] + margins[2]) / 2.0F;
        float center_y = (margins[1] + margins[3]) / 2.0F;
        float width = margins[2] - margins[0];
        float height = margins[3] - margins[1];
        
        float worldspace[] = new float[4];
        
        // Each bar runs from the sprite's local center one full width to the right or one full
        // height down, then the sprite's local matrix maps it into world space.
        float localspace1[] = new float[] { center_x, center_y, center_x + width, center_y };
        float localspace2[] = new float[] { center_x, center_y, center_x, center_y + height };
        
        m.mapPoints( worldspace, localspace1 );
        
        // X bar
        Path x_bar = new Path( mState, worldspace, false, mId*2 + 20000 );
        mState.addPath( x_bar );
        
        // Y bar
        m.mapPoints( worldspace, localspace2 );
        Path y_bar = new Path( mState, worldspace, false, mId*2 + 20001 );
        mState.addPath( y_bar );
    }
    
    public void setTower( Tower tower ) {
        mTower = tower;
        // Routes are not recomputed without a navnode, that is, before createImplicitPathing or
        // after unbindFromNavnode.
        if( null != mNavNode ) {
            mState.rethinkAllRoutes();
        }
    }
    
    public Tower getTowerRef() {
        return mTower;
    }
    
    public void unbindFromNavnode() {
        mNavNode = null;
    }
}
