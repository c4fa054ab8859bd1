/*
 * Checks the tower and enemy data held by the GameState of a GameHost started on "level2". Each
 * test gets a fresh host in start() that stop() tears down afterwards. The tests cover the tower
 * class each family builds, the upgrade chains, costs and recycle values, the aircraft flag, how
 * the damage factor scales enemies, and whether each sprite loads. Sprite checks read private
 * fields through reflection, so renaming those fields breaks them.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zalberex.towerraiders.Enemy.EnemyFactory;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tower.AntiAircraft;
import com.zalberex.towerraiders.Tower.FlameTower;
import com.zalberex.towerraiders.Tower.LaserTower;
import com.zalberex.towerraiders.Tower.MortarTower;
import com.zalberex.towerraiders.Tower.ResourceTower;
import com.zalberex.towerraiders.Tower.SlowTower;
import com.zalberex.towerraiders.Tower.Tower;
import com.zalberex.towerraiders.Tower.TowerFactory;
import com.zalberex.towerraiders.render.SGAnimSprite;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The tower and enemy data, through the factories of the GameState that TowerGame builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsTest {
    /**
     * First-tier type of each of the eight families; each family spans base, base+1 and base+2, so
     * the family starting at 4 covers 4, 5 and 6.
     */
    private static final int[] TIER_ONE = {1, 4, 7, 10, 13, 16, 19, 22};
    private GameHost host;
    private GameState state;

    @Before
    public void start() {
        host = GameHost.start("level2", 0);
        state = host.state();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void eachFamilyBuildsItsOwnTowerClass() {
        // Index-aligned with TIER_ONE; the first two families both build the plain Tower class.
        Class<?>[] classes = {Tower.class, Tower.class, LaserTower.class, SlowTower.class, FlameTower.class,
                MortarTower.class, AntiAircraft.class, ResourceTower.class};
        // Towers are created while holding the lock host.view returns, so creation does not
        // overlap other code synchronizing on it.
        synchronized (host.view.getLock()) {
            for (int i = 0; i < TIER_ONE.length; i++) {
                // The i-th family goes on the i-th mount, so no two towers share a mount.
                Tower t = state.mTowerFactory.CreateTowerNew(state, host.mounts().get(i), TIER_ONE[i]);
                assertEquals(classes[i], t.getClass());
            }
        }
    }

    @Test
    public void upgradesEndAtTierThreeAndRecyclingPaysHalf() {
        TowerFactory f = state.mTowerFactory;
        for (int base : TIER_ONE) {
            // The chain runs base to base+1 to base+2, where an mUpgrade of 0 ends it.
            assertEquals(base + 1, f.getDesc(base).mUpgrade);
            assertEquals(base + 2, f.getDesc(base + 1).mUpgrade);
            assertEquals(0, f.getDesc(base + 2).mUpgrade);
            for (int type = base; type < base + 3; type++) {
                // Integer division, so a cost of 75 recycles for 37.
                assertEquals(f.getCost(type) / 2, f.getRecycleValue(type));
                assertTrue(f.getDesc(type).mName != 0 && f.getDesc(type).mDesc != 0);
            }
            assertTrue(f.getCost(base) < f.getCost(base + 1) && f.getCost(base + 1) < f.getCost(base + 2));
        }
    }

    @Test
    public void aircraftAndScaledEnemies() {
        EnemyFactory f = state.mEnemyFactory;
        assertTrue(f.isAircraft(3));
        for (int type = 0; type < 3; type++) assertFalse(f.isAircraft(type));

        // With factor 1.0, enemy type 2 has 80 hitpoints; factor 2.0 doubles that to 160, and its
        // shields read 60 at that factor.
        f.setDamageFactor(1.0f);
        assertEquals(80f, f.getDesc(2).mMaxHitpoints, 0.01f);
        f.setDamageFactor(2.0f);
        assertEquals(160f, f.getDesc(2).mMaxHitpoints, 0.01f);
        assertEquals(60f, f.getDesc(2).mMaxShields, 0.01f);
    }

    /**
     * The returned sprite is ignored; this relies on getAnimSprite filling mSpriteCache keyed by
     * the xml resource id.
     */
    private SGAnimSprite anim(int xml) {
        state.mSpriteFactory.getAnimSprite(xml, null, null);
        Map<Integer, SGAnimSprite> cache = ReflectionHelpers.getField(state.mSpriteFactory, "mSpriteCache");
        return cache.get(xml);
    }

    /**
     * facings must equal the size of the mIks map, no bitmap in it may be null, and each named
     * animation must be a key of mAnims.
     */
    private void assertLoads(int xml, int facings, String... anims) {
        SGAnimSprite sprite = anim(xml);
        Map<Integer, Bitmap[]> iks = ReflectionHelpers.getField(sprite, "mIks");
        assertEquals(facings, iks.size());
        for (Bitmap[] list : iks.values()) {
            for (Bitmap b : list) assertNotNull(b);
        }
        Map<String, ?> named = ReflectionHelpers.getField(sprite, "mAnims");
        for (String a : anims) assertTrue(a, named.containsKey(a));
    }

    @Test
    public void everyAnimationLoadsWithItsFacings() {
        // Types 1 to 24 are eight families of three tiers; each needs 16 facings plus "idle" and
        // "fire".
        for (int type = 1; type <= 24; type++) {
            assertLoads(state.mTowerFactory.getDesc(type).mSpriteFile, 16, "idle", "fire");
        }
        for (int type = 0; type < 3; type++) assertLoads(state.mEnemyFactory.getDesc(type).mSpriteFile, 8, "idle");
        // Type 3, the only aircraft, also needs "aerial" and "shadow".
        assertLoads(state.mEnemyFactory.getDesc(3).mSpriteFile, 8, "idle", "aerial", "shadow");
        assertLoads(R.xml.missile, 8, "idle");
        assertLoads(R.xml.explosion01, 1, "idle");
        assertLoads(R.xml.contrail, 1, "idle");
    }
}
