/*
 * Plays whole levels through GameHost the way a player would, by tapping mount points, pressing
 * dialog buttons and letting game time run, then checks resources, towers, dialogs, the stored
 * profile and sound. Each test starts its own level, so stop only tears down a host that was
 * actually created. Changes go through host.onGameThread, reads of drawn or ticking state are
 * taken under the view's lock, and dialogs are fetched by field name through host.dialog. Most
 * clicks are followed by host.sync before any state is checked.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Entry.Options;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Tower.FlameShot;
import com.zalberex.towerraiders.Tower.Missile;
import com.zalberex.towerraiders.Tower.MortarShot;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.Tower;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * Null until a test starts a level; each test picks level1 or level2 itself.
     */
    private GameHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    /**
     * Looks up an app string, so dialog texts are compared with the resource and not with
     * hard-coded wording.
     */
    private String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Selects the mount point, opens the build dialog and presses a family's button. */
    private void build(MountPoint mp, int button) {
        // The first tap only selects the mount point and the second opens the build dialog, as the
        // dialog test below checks.
        host.tap(mp);
        host.tap(mp);
        Dialog d = host.dialog("mTowerBuildDialog");
        assertTrue(d.isShowing());
        d.findViewById(button).performClick();
        // Syncing after the click makes sure the build has been applied before the caller looks at
        // the mount point.
        host.sync();
    }

    /** Clears the raiders off the map, so the next ones sent in are the towers' only targets. */
    private void clearRaiders() {
        // enemies() is read and destroy is called from inside the game-thread call.
        host.onGameThread(() -> {
            for (Enemy e : host.enemies()) e.destroy();
        });
    }

    @Test
    public void levelOneShowsMapAndHudAndWaitsForTheFirstTower() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        assertEquals(100, s.mResources);
        assertEquals(20, s.remainingCrystals());
        assertEquals(1, s.mWave);
        assertEquals(15, host.mounts().size());
        assertNotNull(s.mGameUI.mMessageBlock);
        // Thirty seconds pass with no tower: no raider appears and resources stay at 100, so the
        // level waits until the first tower is built.
        host.tick(30);
        assertTrue(s.mBadGuys.isEmpty());
        assertEquals(100, s.mResources);
        synchronized (host.view.getLock()) {
            // Pixels are read under the lock, so the screen bitmap is not being drawn to while it
            // is read.
            assertEquals(0xFF006400, host.screen().getPixel(700, 450));      // the grass
            assertEquals(0xFFFF69B4, host.screen().getPixel(16, 20));        // the HUD's crystal
        }
        ReflectionHelpers.setField(s.mGameUI, "mWaveText", null);          // a HUD with no wave counter
        // One tick without a wave text checks that the HUD still updates without it; there is no
        // assertion, it only has to not throw.
        host.tick(1);
    }

    @Test
    public void buildingFromTheDialogPlacesTheTowerAndStartsTheWaves() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        MountPoint first = host.mounts().get(0);
        // A single tap does not open the build dialog; only a second tap on the same point does.
        host.tap(first);
        assertFalse(host.dialog("mTowerBuildDialog").isShowing());
        host.tap(first);
        Dialog d = host.dialog("mTowerBuildDialog");
        assertTrue(d.isShowing());
        // Build costs shown are 30 for the minigun and 50 for the cannon, and the fire button is
        // hidden on level 1.
        assertEquals("30", text(d, R.id.build_minigun_cost));
        assertEquals("50", text(d, R.id.build_cannon_cost));
        assertEquals(s(R.string.minigun1_name), text(d, R.id.build_minigun_name));
        assertEquals(View.GONE, d.findViewById(R.id.build_button_fire).getVisibility());
        d.findViewById(R.id.build_button_cannon).performClick();
        host.sync();
        // The cannon is type 4 and costs 50, so 100 minus 50 leaves 50.
        assertEquals(4, first.getTowerRef().getType());
        assertEquals(50, s.mResources);

        MountPoint second = host.mounts().get(1);
        host.tap(second);
        host.tap(second);
        // With 50 left, the minigun and cannon buttons stay enabled and the laser button is
        // disabled.
        assertTrue(d.findViewById(R.id.build_button_minigun).isEnabled());
        assertTrue(d.findViewById(R.id.build_button_cannon).isEnabled());
        assertFalse(d.findViewById(R.id.build_button_laser).isEnabled());

        // Once a tower stands, the waves start. Waiting for the first raider and then 11 more
        // seconds must raise resources above 50 without any further action.
        host.tickUntil(20, () -> !host.enemies().isEmpty());
        host.tick(11);
        assertTrue(s.mResources > 50);
    }

    @Test
    public void raidersTakeCrystalsToTheExit() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        // A type 22 tower on the last mount point starts the waves.
        host.onGameThread(() -> s.buildTower(host.mounts().get(14), 22));
        host.tickUntil(60, () -> s.remainingCrystals() < 20);
        // remaining drops as soon as a raider picks crystals up, while existing stays at 20,
        // because held crystals still exist; existing drops only later.
        assertEquals(20, s.existingCrystals());
        host.tickUntil(60, () -> s.existingCrystals() < 20);
    }

    /** The facing, 0 to 15, whose bitmaps the tower's sprite shows. */
    private static int facing(Tower tower) {
        // Finds the facing by identity: the sprite's shown mBitmaps array is searched for among
        // the values of the mIks map on the object reached through this$0, and that entry's key is
        // the facing. Throws if no entry holds that same array.
        Object sprite = ReflectionHelpers.getField(tower, "sprite");
        Bitmap[] shown = ReflectionHelpers.getField(sprite, "mBitmaps");
        Map<Integer, Bitmap[]> iks = ReflectionHelpers.getField(ReflectionHelpers.getField(sprite, "this$0"), "mIks");
        for (Map.Entry<Integer, Bitmap[]> e : iks.entrySet()) if (e.getValue() == shown) return e.getKey();
        throw new AssertionError("no facing");
    }

    @Test
    public void everyTowerFamilyDoesItsJob() {
        host = GameHost.start("level2", 0);
        GameState s = host.state();
        int middle = 10;                        // row 1, column 3: the raiders pass the row below
        int kills = s.mPlayerProfile.getKills();
        // The extra 1000 pays for every build in this test, so no build is refused for cost.
        host.onGameThread(() -> s.addResources(1000));
        // minigun, cannon, laser: damage; slow: slows
        for (int type : new int[] {1, 4, 7, 10}) {
            // Each family in turn is built on the same middle mount point and recycled at the end
            // of its round, so the point is free for the next one.
            MountPoint mp = host.mounts().get(middle);
            host.onGameThread(() -> s.buildTower(mp, type));
            // Clearing first makes the raider spawned next the tower's only target.
            clearRaiders();
            host.spawn(1);
            Enemy e = host.enemies().get(0);
            // The slow tower is checked with isSlowed. Damage towers are checked until health
            // falls below 60 * 0.76 = 45.6, which is a new raider's full health on level 2, as the
            // untouched walker in the AA check shows.
            if (type == 10) host.tickUntil(40, e::isSlowed);
            else host.tickUntil(40, () -> GameHost.hp(e) < 60 * 0.76f);
            host.onGameThread(() -> { s.recycleTower(mp); e.destroy(); });
        }
        // fire and mortar: shots that burst on the raiders
        for (int type : new int[] {13, 16}) {
            MountPoint mp = host.mounts().get(middle);
            host.onGameThread(() -> s.buildTower(mp, type));
            clearRaiders();
            host.spawn(1);
            host.spawn(1);
            List<Enemy> two = host.enemies();
            // Both raiders must lose health, so the shots have to hurt more than one target.
            host.tickUntil(60, () -> GameHost.hp(two.get(0)) < 60 * 0.76f && GameHost.hp(two.get(1)) < 60 * 0.76f);
            host.onGameThread(() -> { s.recycleTower(mp); for (Enemy e : two) e.destroy(); });
        }
        // AA: missiles at the aircraft, nothing at the ground
        MountPoint aa = host.mounts().get(middle);
        host.onGameThread(() -> s.buildTower(aa, 19));
        clearRaiders();
        // spawn(3) sends an aircraft, which appears in mBadGuyAircraft, and spawn(1) sends a
        // ground raider, which appears in mBadGuys; enemies() counts both.
        host.spawn(3);
        host.spawn(1);
        Enemy plane = s.mBadGuyAircraft.get(0), walker = s.mBadGuys.get(0);
        assertEquals(2, host.enemies().size());
        host.tickUntil(40, () -> !s.mGoodGuyMissiles.isEmpty());
        synchronized (host.view.getLock()) {                // the turret faces the aircraft it fires at
            float[] at = ReflectionHelpers.getField(aa.getTowerRef(), "mWorldPosition");
            // atan2 of the x difference and the reversed y difference gives the angle measured
            // from straight up toward +x, with y growing downward.
            double angle = Math.atan2(plane.mWorldPosition[0] - at[0], at[1] - plane.mWorldPosition[1]);
            // 8 * angle / PI turns the angle into sixteenths of a turn, and adding 24 before
            // taking % 16 keeps the result positive and shifts zero to facing 8. For example, an
            // aircraft straight above gives angle 0 and facing 8, and one straight to the right
            // gives 4 + 24 = 28, which is facing 12.
            int toward = ((int) Math.round(8 * angle / Math.PI) + 24) % 16;
            int off = Math.abs(facing(aa.getTowerRef()) - toward);
            // Facings wrap at 16, so 15 and 1 count as 2 apart; the turret may trail the aircraft
            // by up to 2 steps.
            assertTrue(Math.min(off, 16 - off) <= 2);
        }
        host.tickUntil(40, () -> plane.mDestroyed);
        // The ground raider keeps its full 45.6 health, so the AA tower never hit it.
        assertEquals(60 * 0.76f, GameHost.hp(walker), 0.01f);
        assertTrue(s.mPlayerProfile.getKills() > kills);
        host.onGameThread(() -> { s.recycleTower(aa); walker.destroy(); });
        // resource tower: income on top of the steady one
        int before = s.mResources;
        // The tower is rebuilt on the same mount point; before - 60 in the check below is the
        // balance just after paying for this build.
        host.onGameThread(() -> s.buildTower(aa, 22));
        host.tick(20);
        // At least 5 more than that balance after 20 seconds.
        assertTrue(s.mResources - (before - 60) >= 5);
        synchronized (host.view.getLock()) {                // spent shots stop ticking
            // Missiles, mortar shots and flame shots fired earlier must be gone from the tickable
            // tree, not merely idle.
            for (Tickable t : s.mTickableRoot.mChildren)
                assertFalse(t instanceof Missile || t instanceof MortarShot || t instanceof FlameShot);
        }

        // After the pause, a freshly made Profile reads a kill count higher than at the start, so
        // the kills are stored by the time pause returns.
        host.controller.pause();
        assertTrue(new Profile(RuntimeEnvironment.getApplication()).getKills() > kills);
    }

    @Test
    public void statusDialogUpgradesAndRecycles() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        MountPoint mp = host.mounts().get(0);
        // The minigun costs 30, leaving 70.
        build(mp, R.id.build_button_minigun);
        host.tap(mp);
        Dialog status = host.dialog("mTowerStatusDialog");
        assertTrue(status.isShowing());
        assertEquals(s(R.string.minigun1_strongagainst), text(status, R.id.status_text_unit_strong));
        assertEquals(s(R.string.minigun1_weakagainst), text(status, R.id.status_text_unit_weak));
        assertEquals(s(R.string.minigun2_name), text(status, R.id.status_upgrade_name));
        // The tier 2 upgrade costs 60.
        assertEquals(s(R.string.label_upgrade_cost) + "60", text(status, R.id.status_upgrade_cost));
        assertNotNull(status.findViewById(R.id.status_progress_damage));
        assertTrue(status.findViewById(R.id.status_button_upgrade).isEnabled());

        status.findViewById(R.id.status_button_upgrade).performClick();
        host.sync();
        assertEquals(2, mp.getTowerRef().getType());
        // 70 minus 60 leaves 10.
        assertEquals(10, s.mResources);

        host.tap(mp);
        // After the upgrade, with 10 left, the upgrade button is disabled.
        assertFalse(status.findViewById(R.id.status_button_upgrade).isEnabled());
        status.findViewById(R.id.status_button_recycle).performClick();
        host.sync();
        assertNull(mp.getTowerRef());
        // Recycling the upgraded tower, which cost 30 + 60 = 90, returns 30: 10 + 30 = 40.
        assertEquals(40, s.mResources);
    }

    @Test
    public void recyclingAsksFirstWhenTheOptionIsOn() {
        // The option is stored before the level starts, so the game has it from its first frame.
        new Options(RuntimeEnvironment.getApplication()).setBool(Options.CONFIRM_RECYCLE, true);
        host = GameHost.start("level1", 0);
        MountPoint mp = host.mounts().get(0);
        build(mp, R.id.build_button_minigun);
        host.tap(mp);
        host.dialog("mTowerStatusDialog").findViewById(R.id.status_button_recycle).performClick();
        host.sync();
        // With the option on, the recycle button only opens a confirmation, and the tower stays
        // until yes is pressed.
        assertNotNull(mp.getTowerRef());
        Dialog confirm = host.dialog("mRecycleConfirm");
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.confirm_recycle_yes).performClick();
        host.sync();
        assertNull(mp.getTowerRef());
        // A minigun recycled right after building returns 15 of its 30: 70 + 15 = 85.
        assertEquals(85, host.state().mResources);
    }

    @Test
    public void clearingTheLastWaveWins() {
        Profile entry = new Profile(RuntimeEnvironment.getApplication());
        entry.setLevelInProgress(1);            // as the level screens do before they start the game
        entry.flush();
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        host.onGameThread(() -> s.addResources(1000));
        // Types 6 and 3 alternate across the first six mount points, and the extra 1000 pays for
        // all of them.
        for (int i = 0; i < 6; i++) {
            MountPoint mp = host.mounts().get(i);
            int type = i % 2 == 0 ? 6 : 3;
            host.onGameThread(() -> s.buildTower(mp, type));
        }
        // Allows up to 400 seconds of play for every wave to be cleared.
        host.tickUntil(400, () -> host.dialog("mVictoryUI") != null);
        Dialog victory = host.dialog("mVictoryUI");
        assertTrue(victory.isShowing());
        Profile p = new Profile(RuntimeEnvironment.getApplication());
        // Winning level 1 raises the allowed level to 2 and records one win, with the best
        // crystals equal to those left at the end.
        assertEquals(2, p.getMaxLevelAllowed());
        assertEquals(1, p.getLevelRecord("level1").mWins);
        assertEquals(s.existingCrystals(), p.getLevelRecord("level1").mBestCrystalsRemaining);
        // The main menu button finishes the game activity.
        victory.findViewById(R.id.victory_button_main_menu).performClick();
        assertTrue(host.game.isFinishing());
    }

    @Test
    public void losingEveryCrystalShowsTheLevelsDefeatText() {
        host = GameHost.start("level2", 0);
        GameState s = host.state();
        // A single type 22 tower on mount 22 starts level 2's waves, and up to 600 seconds are
        // allowed for every crystal to be lost.
        host.onGameThread(() -> s.buildTower(host.mounts().get(22), 22));
        host.tickUntil(600, () -> host.dialog("mDefeatUI") != null);
        Dialog defeat = host.dialog("mDefeatUI");
        assertTrue(defeat.isShowing());
        assertEquals(s(R.string.level2_ondefeat), text(defeat, R.id.defeat_text_desc));
        // The loss is stored in level2's record in the profile.
        assertEquals(1, new Profile(RuntimeEnvironment.getApplication()).getLevelRecord("level2").mLosses);
    }

    @Test
    public void theAircraftSoundFadesOutAndComesBackWithTheNextAircraft() {
        GameHost.playable(R.raw.aircraft);
        host = GameHost.start("level2", 0);
        GameState s = host.state();
        // The aircraft sound's MediaPlayer sits at index SoundManager.aircraft of the sound
        // manager's mSoundPoolMap array.
        MediaPlayer sound = ReflectionHelpers.<MediaPlayer[]>getField(s.mSoundManager, "mSoundPoolMap")[SoundManager.aircraft];
        shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // as a device does
        host.spawn(3);
        assertTrue(sound.isPlaying());
        host.onGameThread(() -> s.mBadGuyAircraft.get(0).destroy());
        host.tick(2);
        host.spawn(3);                                      // while the first one's sound fades out
        host.tick(7);
        // A new aircraft arriving during the fade keeps the sound playing, even 2 + 7 = 9 seconds
        // after the first aircraft was destroyed.
        assertTrue(sound.isPlaying());
        host.onGameThread(() -> s.mBadGuyAircraft.get(0).destroy());
        host.tick(9);
        // With no aircraft left, 9 seconds are enough for the sound to stop.
        assertFalse(sound.isPlaying());
        host.spawn(3);
        // A later aircraft starts the sound again.
        assertTrue(sound.isPlaying());
    }
}
