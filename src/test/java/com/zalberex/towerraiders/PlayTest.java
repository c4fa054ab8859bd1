package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalberex.towerraiders.Game.GameState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
public class PlayTest {
    private GameHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void levelOneShowsMapAndHudAndWaitsForTheFirstTower() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        assertNotNull(s);
        assertEquals(100, s.mResources);
        assertEquals(20, s.remainingCrystals());
        assertEquals(1, s.mWave);
        assertEquals(15, host.mounts().size());
        assertNotNull(s.mGameUI.mMessageBlock);
        host.tick(30);
        assertTrue(s.mBadGuys.isEmpty());
        assertEquals(100, s.mResources);
    }
}
