package com.zalberex.towerraiders;

import android.content.res.Resources;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGNode;

import java.util.HashMap;

/**
 * Caches one SGAnimSprite per xml resource id. Every call returns a new instance that shares the
 * cached sprite.
 */
public class SpriteFactory {

	protected GameState mState;

	/**
	 * Cache of sprites the factory uses to create new instances.
	 */
	protected HashMap<Integer,SGAnimSprite>
	mSpriteCache;

	public SpriteFactory(GameState theState) {
		mState = theState;
		mSpriteCache = new HashMap<Integer,SGAnimSprite>();
	}

	public SGAnimSprite.Instance getAnimSprite(int xmlResource,Tickable parent,SGNode sgparent) {

		// Try to find the sprite in the cache
		SGAnimSprite sprite = mSpriteCache.get(xmlResource);

		if ( sprite == null ) {
			// Cache failure: this is the first time. Have to auto-generate sprite.
			// The hash map will then serve it from that point forward.
			sprite = new SGAnimSprite( mState, xmlResource );
			mSpriteCache.put(xmlResource, sprite);
		}

		// Return the new instance: the instance uses the sprite passed to it.
		return sprite.getNewInstance(parent,sgparent);
	}


	public SGAnimSprite.Instance getAnimSprite(String resourcename,Tickable parent,SGNode sgparent) {

		Resources res = mState.mContext.getResources();
		// getIdentifier returns 0 for an unknown name, and 0 is then used as a cache key like any
		// other.
		int xmlResource = res.getIdentifier(resourcename, "xml", App.Package());
						
		// Try to find the sprite in the cache
		SGAnimSprite sprite = mSpriteCache.get(xmlResource);

		if ( sprite == null ) {
			// Cache failure: this is the first time. Have to auto-generate sprite.
			// The hash map will then serve it from that point forward.
			sprite = new SGAnimSprite( mState, xmlResource );
			mSpriteCache.put(xmlResource, sprite);
		}

		// Return the new instance: the instance uses the sprite passed to it.
		return sprite.getNewInstance(parent,sgparent);
	}
	
}
