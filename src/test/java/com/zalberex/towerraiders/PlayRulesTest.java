package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.Navnode;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tower.MountPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules a level plays by, on level 1 as TowerGame starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRulesTest {
    private GameHost host;
    private GameState s;

    @Before
    public void start() {
        host = GameHost.start("level1", 0);
        s = host.state();
    }

    @After
    public void stop() {
        host.stop();
    }

    private int nextPathFromEntry() {
        synchronized (host.view.getLock()) {
            Navnode entry = s.getNavnodeByWorldPosition(new float[] {320, 400});
            return entry.routeTo(s.getDestinationNodeIdByName("crystals")).getPath().getId();
        }
    }

    @Test
    public void raidersRouteAroundABlockedMountPoint() {
        assertTrue(nextPathFromEntry() >= 20000);         // through the grid of mount points
        MountPoint bottomLeft = host.mounts().get(6);
        host.onGameThread(() -> s.buildTower(bottomLeft, 1));
        assertTrue(nextPathFromEntry() < 20000);          // the road round it
        host.onGameThread(() -> s.recycleTower(bottomLeft));
        assertTrue(nextPathFromEntry() >= 20000);
    }

    @Test
    public void buildingAndUpgradingNeedTheFullCost() {
        MountPoint mp = host.mounts().get(0);
        host.onGameThread(() -> s.addResources(-71));     // 29 left, a minigun costs 30
        host.onGameThread(() -> s.buildTower(mp, 1));
        assertEquals(null, mp.getTowerRef());
        host.onGameThread(() -> s.addResources(1));
        host.onGameThread(() -> s.buildTower(mp, 1));
        assertEquals(1, mp.getTowerRef().getType());
        assertEquals(0, s.mResources);
        host.onGameThread(() -> s.addResources(59));      // tier 2 costs 60
        host.onGameThread(() -> s.upgradeTower(mp, 2));
        assertEquals(1, mp.getTowerRef().getType());
        assertEquals(59, s.mResources);
    }

    private Enemy oneRaiderWithCrystals() {
        host.onGameThread(() -> s.buildTower(host.mounts().get(14), 22));
        host.tickUntil(60, () -> s.remainingCrystals() < 20);
        for (Enemy e : s.mBadGuys) if (GameHost.held(e) > 0) return e;
        throw new AssertionError("nobody holds crystals");
    }

    @Test
    public void aKilledCarrierBringsTheCrystalsBack() {
        Enemy thief = oneRaiderWithCrystals();
        int held = GameHost.held(thief);
        assertEquals(20 - held, s.remainingCrystals());
        host.onGameThread(() -> thief.fireDamage(1000, 1000));
        assertEquals(Enemy.ENEMY_CRYSTALS, thief.mType);
        assertFalse(thief.mDestroyed);
        host.tickUntil(60, () -> thief.mDestroyed);
        assertEquals(20, s.remainingCrystals());
    }

    @Test
    public void aWaveEndsOnceItsRaidersAreGoneAndTheLastOneWins() {
        host.onGameThread(() -> s.buildTower(host.mounts().get(14), 22));
        host.tickUntil(30, () -> s.mSpawnpoints.iterator().next().isDone());
        host.tick(11);
        assertEquals(1, s.mWave);                          // its raiders are still on the map
        host.onGameThread(() -> {
            for (Enemy e : new java.util.ArrayList<>(s.mBadGuys)) e.fireDamage(1000, 1000);
        });
        host.tickUntil(11, () -> s.mWave == 2);
        assertTrue(host.dialog("mVictoryUI") == null);

        host.onGameThread(() -> s.mWave = s.mNumberOfWaves);
        host.tickUntil(120, () -> host.dialog("mVictoryUI") != null);
    }

    private int star(Dialog d, int id) {
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void victoryStarsFollowTheCrystalsKept() {
        int[][] cases = {{20, R.drawable.star_1, R.drawable.star_1}, {18, R.drawable.star_1, R.drawable.star_half},
                {15, R.drawable.star_1, R.drawable.star_0}, {12, R.drawable.star_half, R.drawable.star_0},
                {3, R.drawable.star_0, R.drawable.star_0}};
        for (int[] c : cases) {
            host.game.showVictoryUI(c[0]);
            Dialog d = host.dialog("mVictoryUI");
            assertEquals(R.drawable.star_1, star(d, R.id.victory_star_3));
            assertEquals(c[1], star(d, R.id.victory_star_4));
            assertEquals(c[2], star(d, R.id.victory_star_5));
        }
    }
}
