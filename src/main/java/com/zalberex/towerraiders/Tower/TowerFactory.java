/*
 * Loads every tower description from the tower XML once, when the factory is built, and keeps them
 * in a map keyed by type id. Each description turns resource names into Android resource ids and
 * copies the stats, and the parsing callback also widens three static bounds across all loaded
 * towers. The two create methods map the description's class name, ignoring case, to a concrete
 * tower class. They build it either mounted at once for a new placement or unmounted and then
 * filled by Load from an archive. getDesc hands out copies, so callers never change the stored
 * entries.
 */
package com.zalberex.towerraiders.Tower;

import android.content.res.Resources;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Loader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class TowerFactory
{

    /**
     * These static bounds are shared program-wide: the largest damage, smallest period and largest
     * range seen while loading. Because they start at 1, damages all below 1 leave MAX_FIRE_DAMAGE
     * at 1, and periods 0.5 and 2 set MIN_FIRE_PERIOD to 0.5.
     */
    public static float MAX_FIRE_DAMAGE = 1;
    public static float MIN_FIRE_PERIOD = 1;
    public static float MAX_FIRE_RANGE = 1;


    GameState mState;


    /**
     * Inner, non-static class: its constructor reads the enclosing factory's mState, which the
     * factory constructor assigns before parsing starts.
     */
    public class TowerDesc
    {
        public int mType;
        public int mName;
        public int mDesc;
        public int mStrongAgainst;
        public int mWeakAgainst;
        public String mClass;
        public int mCost;
        /**
         * Recycle value is half the cost, rounded down by integer division.
         */
        public int mValue;
        public int mUpgrade;
        public int mSpriteFile;
        public int mMenuSprite;
        public int mThumbSprite;
        public boolean mIsAnim;
        public float[] mCenter;
        public float[] mCenterOfFire;
        public float mFirePeriod;
        public float mFireRange;
        public float mFireDamage;
        public float mAreaDamage;
        public float mShieldDamage;

        /**
         * Copy constructor used by getDesc; the class string and both point arrays are new
         * objects, so edits to the copy leave the stored description unchanged.
         */
        public TowerDesc(TowerDesc rhs)
        {
            mType = rhs.mType;
            mName = rhs.mName;
            mDesc = rhs.mDesc;
            mStrongAgainst = rhs.mStrongAgainst;
            mWeakAgainst = rhs.mWeakAgainst;
            mClass = new String(rhs.mClass);
            mCost = rhs.mCost;
            mValue = rhs.mValue;
            mUpgrade = rhs.mUpgrade;
            mSpriteFile = rhs.mSpriteFile;
            mIsAnim = rhs.mIsAnim;
            mCenter = rhs.mCenter.clone();
            mCenterOfFire = rhs.mCenterOfFire.clone();
            mMenuSprite = rhs.mMenuSprite;
            mThumbSprite = rhs.mThumbSprite;
            mFirePeriod = rhs.mFirePeriod;
            mFireRange = rhs.mFireRange;
            mFireDamage = rhs.mFireDamage;
            mAreaDamage = rhs.mAreaDamage;
            mShieldDamage = rhs.mShieldDamage;
        }

        public TowerDesc(int type, String NameResource, String Desc1Resource,
                         String StrongResource, String WeakResource,
                         String _class, int cost, int upgrade, String SpriteFilename, boolean isAnim,
                         float[] center, float[] centerOfFire, String MenuFilename, String ThumbImageFile,
                         float firePeriod, float fireRange, float fireDamage,
                         float areaDamage, float shieldDamage)
        {
            mType = type;
            // getIdentifier returns 0 when a name has no resource of the given type in the app
            // package; the sprite is looked up as xml when animated and as drawable otherwise.
            Resources res = mState.mContext.getResources();
            int name_id = res.getIdentifier(NameResource, "string", App.Package());
            int desc1_id = res.getIdentifier(Desc1Resource, "string", App.Package());
            int strong_id = res.getIdentifier(StrongResource, "string", App.Package());
            int weak_id = res.getIdentifier(WeakResource, "string", App.Package());
            mSpriteFile = res.getIdentifier(SpriteFilename, isAnim ? "xml" : "drawable", App.Package());
            mMenuSprite = res.getIdentifier(MenuFilename, "drawable", App.Package());
            mThumbSprite = res.getIdentifier(ThumbImageFile, "drawable", App.Package());
            // Not sure what the preferred error handler is, but I guess this should at least print to debug...
            if (name_id != 0)
            {
                // A missing resource is only logged; the matching int field then stays 0, and
                // construction carries on.
                mName = name_id;
            }
            else
            {
                App.Log("missing string resource: " + NameResource);
            }

            if (mSpriteFile == 0)
            {
                App.Log("missing bitmap resource: " + SpriteFilename);
            }
            if (mMenuSprite == 0)
            {
                App.Log("missing bitmap resource: " + MenuFilename);
            }
            if (mThumbSprite == 0)
            {
                App.Log("missing bitmap resource: " + ThumbImageFile);
            }
            if (desc1_id != 0)
            {
                mDesc = desc1_id;
            }
            else
            {
                App.Log("missing bitmap resource: " + Desc1Resource);
            }
            if (strong_id != 0)
            {
                mStrongAgainst = strong_id;
            }
            else
            {
                App.Log("missing bitmap resource: " + StrongResource);
            }
            if (weak_id != 0)
            {
                mWeakAgainst = weak_id;
            }
            else
            {
                App.Log("missing bitmap resource: " + WeakResource);
            }
            mClass = _class;
            mCost = cost;
            // Integer halving: a cost of 75 gives a recycle value of 37.
            mValue = cost / 2;
            mUpgrade = upgrade;
            mIsAnim = isAnim;
            // A missing centre becomes (0, 0); a missing fire point shares the centre array
            // itself, so both then name the same point.
            mCenter = (center != null) ? center.clone() : new float[2];
            mCenterOfFire = (centerOfFire != null) ? centerOfFire : mCenter;
            mFirePeriod = firePeriod;
            mFireRange = fireRange;
            mFireDamage = fireDamage;
            mAreaDamage = areaDamage;
            mShieldDamage = shieldDamage;
        }
    }

    Map<Integer, TowerDesc> mDescriptions;

    /**
     * Parsing reports each tower through TowerClassHandler.OnTower; a parse or read error is only
     * printed, and any descriptions added before it remain.
     */
    public TowerFactory(GameState game)
    {
        mState = game;
        mDescriptions = new HashMap<Integer, TowerDesc>();
        try
        {
            mState.mLoader.LoadTowerXML("goodguys", new TowerClassHandler());
        }
        catch (XmlPullParserException tower_exception)
        {
            tower_exception.printStackTrace();
        }
        catch (IOException io_exception)
        {
            io_exception.printStackTrace();
        }
    }


    public class TowerClassHandler extends Loader.TowerClassHandler
    {
        public void OnTower(int the_id, String NameResource, String Desc1Resource,
                            String StrongResource, String WeakResource,
                            String the_class, int cost, int upgrade, String SpriteFilename,
                            boolean isAnim, float[] center, float[] centerOfFire,
                            String MenuFilename, String ThumbImageFilename, float firePeriod,
                            float fireRange, float fireDamage,
                            float areaDamage, float shieldDamage
        )
        {
            TowerFactory.TowerDesc description = new TowerFactory.TowerDesc(
                    the_id, NameResource, Desc1Resource,
                    StrongResource, WeakResource,
                    the_class, cost, upgrade, SpriteFilename,
                    isAnim, center, centerOfFire, MenuFilename,
                    ThumbImageFilename, firePeriod, fireRange, fireDamage,
                    areaDamage, shieldDamage);
            // Entries are keyed by id, so a repeated id replaces the earlier description.
            mDescriptions.put(the_id, description);
            // Every loaded tower can widen the static bounds, and they are never reset here, so a
            // second factory starts from the values the first one left.
            if (fireDamage > MAX_FIRE_DAMAGE) MAX_FIRE_DAMAGE = fireDamage;
            if (fireRange > MAX_FIRE_RANGE) MAX_FIRE_RANGE = fireRange;
            if (firePeriod < MIN_FIRE_PERIOD) MIN_FIRE_PERIOD = firePeriod;


        }
    }

    /**
     * Reads the type that Tower.Store wrote first, picks the class from the description, builds
     * the tower unmounted and lets Load read the rest of the record. The loop body runs exactly
     * once, and the break is its single exit. An IOException or a class name that matches no
     * branch yields null.
     */
    public Tower CreateTowerFromArchive(GameState game, DataInputStream data)
    {
        Tower new_tower = null;
        while (true)
        {

            try
            {
                int tower_type;
                tower_type = data.readInt();
                TowerDesc desc = mDescriptions.get(tower_type);
                if (desc.mClass.compareToIgnoreCase("ResourceTower") == 0)
                {
                    new_tower = new ResourceTower(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("LaserTower") == 0)
                {
                    new_tower = new LaserTower(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("SlowTower") == 0)
                {
                    new_tower = new SlowTower(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("Tower") == 0)
                {
                    new_tower = new Tower(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("AntiAircraft") == 0)
                {
                    new_tower = new AntiAircraft(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("Mortar") == 0)
                {
                    // The description class name for MortarTower is "Mortar".
                    new_tower = new MortarTower(game, tower_type);
                    new_tower.Load(data);
                }
                else if (desc.mClass.compareToIgnoreCase("FlameTower") == 0)
                {
                    new_tower = new FlameTower(game, tower_type);
                    new_tower.Load(data);
                }
            }
            catch (IOException error)
            {
                new_tower = null;
            }

            break;
        }
        return new_tower;
    }

    /**
     * Uses the same class-name dispatch as the archive path, but the mount-point constructors
     * place the sprite, register for ticks and record the tower on mountP immediately; an
     * unmatched class name returns null.
     */
    public Tower CreateTowerNew(GameState game, MountPoint mountP, int tower_type)
    {
        Tower new_tower = null;
        TowerDesc desc = mDescriptions.get(tower_type);
        if (desc.mClass.compareToIgnoreCase("ResourceTower") == 0)
        {
            new_tower = new ResourceTower(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("LaserTower") == 0)
        {
            new_tower = new LaserTower(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("SlowTower") == 0)
        {
            new_tower = new SlowTower(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("Tower") == 0)
        {
            new_tower = new Tower(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("AntiAircraft") == 0)
        {
            new_tower = new AntiAircraft(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("Mortar") == 0)
        {
            new_tower = new MortarTower(game, tower_type, mountP);
        }
        else if (desc.mClass.compareToIgnoreCase("FlameTower") == 0)
        {
            new_tower = new FlameTower(game, tower_type, mountP);
        }

        return new_tower;
    }


    public int getCost(int type)
    {
        TowerDesc desc = mDescriptions.get(type);
        return desc.mCost;
    }

    /**
     * The recycle value was set to half the cost when the description was built.
     */
    public int getRecycleValue(int type)
    {
        TowerDesc desc = mDescriptions.get(type);
        return desc.mValue;
    }

    /**
     * Returns a fresh copy on every call, so any edits affect only that copy.
     */
    public TowerDesc getDesc(int type)
    {
        TowerDesc desc = mDescriptions.get(type);
        return new TowerDesc(desc);
    }
}
