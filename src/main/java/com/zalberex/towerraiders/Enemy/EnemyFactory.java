/*
 * Builds a table of enemy type descriptions from the "badguys" XML when constructed: the loader
 * calls back into EnemyClassHandler once per entry, which fills a map keyed by type id. Creation
 * methods look up that table and use the description's class string to build either a plain Enemy
 * or an Aircraft, new or restored from a stream. getDesc hands out copies with hitpoints and
 * shields scaled by the damage factor, which is the only state that Store and Load persist.
 */
package com.zalberex.towerraiders.Enemy;

import android.content.res.Resources;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Loader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class EnemyFactory
{

	/**
	 * Keyed by the numeric type id from the XML; only OnEnemy adds entries.
	 */
	Map<Integer, EnemyDesc> mDescriptions;
	GameState mState;
	/**
	 * Multiplier for hitpoints and shields in getDesc; starts at 1.
	 */
	private float mDamageFactor;

	public class EnemyDesc
	{
		public int mSpriteFile;
		public String mName;
		public String mClass;
		public float mMaxHitpoints;
		public boolean mIsAnim;
		public float[] mCenter;
		public int mResourceValue;

		public float mMaxSpeed;
		public float mMaxShields;
		public int mMaxCrystals;

		public EnemyDesc(String NameResource, String _class, float hitpoints,
				String SpriteFilename, boolean isAnim, float[] center, int resourceValue,
				float maxSpeed, float maxShields, int maxCrystals)
		{
			// Lookup the name in the string table, and keep it around for UI.
			// Lookup the mSpriteFile name in the repsective table. They are in different tables.
			Resources res = mState.mContext.getResources();
			// getIdentifier returns 0 when no resource matches, so in that case the name is logged
			// and left null.
			int nameId = res.getIdentifier(NameResource, "string", App.Package());
			// Animated sprites are looked up among xml resources and still ones among drawables.
			mSpriteFile = res.getIdentifier(SpriteFilename, isAnim ? "xml" : "drawable",
					App.Package());

			if (nameId != 0)
				mName = res.getString(nameId);
			else
				App.Log("missing string resource: " + NameResource);

			if (mSpriteFile == 0)
				App.Log("missing bitmap resource: " + SpriteFilename);
			mIsAnim = isAnim;
			mClass = _class;
			mMaxHitpoints = hitpoints;
			mCenter = center;
			mResourceValue = resourceValue;
			this.mMaxSpeed = maxSpeed;
			this.mMaxShields = maxShields;
			this.mMaxCrystals = maxCrystals;
		}

		// copy constructor
		public EnemyDesc(EnemyDesc rhs)
		{
			mName = rhs.mName;
			mClass = new String(rhs.mClass);
			mMaxHitpoints = rhs.mMaxHitpoints;
			mSpriteFile = rhs.mSpriteFile;
			mIsAnim = rhs.mIsAnim;
			// The center array is cloned so a caller changing the copy's center leaves the stored
			// description untouched.
			mCenter = rhs.mCenter.clone();
			mResourceValue = rhs.mResourceValue;
			mMaxSpeed = rhs.mMaxSpeed;
			mMaxShields = rhs.mMaxShields;
			mMaxCrystals = rhs.mMaxCrystals;
		}
	}

	/**
	 * Writes the damage factor as one float and returns false if the stream throws.
	 */
	public boolean Store(DataOutputStream ds)
	{
		boolean success = true;
		try
		{
			ds.writeFloat(mDamageFactor);
		}
		catch (IOException e1)
		{
			success = false;
		}
		return success;
	}

	public boolean Load(DataInputStream dis)
	{
		boolean ok = true;
		try
		{
			// On IOException the assignment never runs, so the previous factor is kept.
			mDamageFactor = dis.readFloat();
		}
		catch (IOException e2)
		{
			ok = false;
		}

		return ok;
	}

	public EnemyFactory(GameState state)
	{
		mState = state;
		mDescriptions = new HashMap<Integer, EnemyDesc>();
		mDamageFactor = 1;

		try
		{
			// Parse errors are only printed, so the factory keeps any descriptions added before
			// the failure.
			mState.mLoader.LoadEnemyXML("badguys", new EnemyClassHandler());
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The type id is read first and the matching subclass then reads its own data from the same
	 * stream. An unknown id gives a plain Enemy, a known class other than Enemy or Aircraft gives
	 * null, and an IOException also gives null.
	 */
	public Enemy CreateEnemyFromArchive(DataInputStream from)
	{
		Enemy retval = null;
		try
		{
			// Read the enemy type
			// Since this was written by a source that knows the type, it doesnt have to encode the
			// type.
			int typeID = from.readInt();
			EnemyDesc ed = mDescriptions.get(typeID);

			if ((ed == null) || (ed.mClass.compareToIgnoreCase("Enemy") == 0))
			{
				retval = new Enemy(mState, typeID);
				retval.Load(from);
			}
			else if ((ed == null) || (ed.mClass.compareToIgnoreCase("Aircraft") == 0))
			{
				retval = new Aircraft(mState, typeID);
				retval.Load(from);
			}
		}
		catch (IOException e)
		{
			retval = null;
		}
		return retval;
	}

	public Enemy CreateEnemyNew(int type, int entrance_id, int target_id, int exit_id)
	{
		Enemy enemy = null;

		EnemyDesc ed = mDescriptions.get(type);

		// The class name is compared without case, so "aircraft" also builds an Aircraft. Any
		// other class leaves the result null.
		if (ed.mClass.compareToIgnoreCase("Enemy") == 0)
			enemy = new Enemy(mState, type, entrance_id, target_id, exit_id);
		else if (ed.mClass.compareToIgnoreCase("Aircraft") == 0)
			enemy = new Aircraft(mState, type, entrance_id, target_id, exit_id);

		return enemy;
	}

	public EnemyDesc getDesc(int type)
	{
		EnemyDesc description = mDescriptions.get(type);

		if (description != null)
		{
			// Scaling a copy keeps repeated calls from compounding. For example, with factor 1.5 a
			// stored 200 hitpoints becomes 300 every time, and the stored entry stays at 200.
			description = new EnemyDesc(description);

			description.mMaxHitpoints *= mDamageFactor;
			description.mMaxShields *= mDamageFactor;
		}

		// Null when the type id has no description.
		return description;
	}

	public class EnemyClassHandler extends Loader.EnemyClassHandler
	{
		@Override
		public void OnEnemy(int id, String NameResource, String _class, float Hitpoints,
							String SpriteFilename, boolean isAnim, float[] center,
							int resourceValue, float maxSpeed, float maxShields, int maxCrystals)
		{
			EnemyDesc desc = new EnemyDesc(NameResource, _class, Hitpoints, SpriteFilename, isAnim,
					center, resourceValue, maxSpeed, maxShields, maxCrystals);
			mDescriptions.put(id, desc);
		}
	}

	public void setDamageFactor(float factor)
	{
		mDamageFactor = factor;
	}

	public boolean isAircraft(int type)
	{
		return mDescriptions.get(type).mClass.equalsIgnoreCase("aircraft");
	}
}
