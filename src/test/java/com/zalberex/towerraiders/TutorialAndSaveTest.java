/*
 * Checks that tutorial steps advance with time and with the player's actions, and that leaving a
 * level saves it while a finished game leaves no save and an unreadable save starts no game. The
 * step shown is read from the message block's text by reflection and compared with that step's
 * string resource. A save is checked by comparing snapshot strings taken before stopping and after
 * resuming through LevelConfirm, so only what snapshot includes is compared.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.Spawnpoint;
import com.zalberex.towerraiders.Entry.LevelConfirm;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.Tutorial;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.Tower;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialAndSaveTest {
    /**
     * The application context, used for strings, profiles and the saved-game file.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private GameHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    /**
     * Reaches the text block inside the message block and returns its mText.
     */
    private String message() {
        Object block = ReflectionHelpers.getField(host.state().mGameUI.mMessageBlock, "mTextBlock");
        return ReflectionHelpers.getField(block, "mText");
    }

    private void expect(int step) {
        assertEquals(context.getString(step), message());
    }

    @Test
    public void tutorialFollowsThePlayer() {
        host = GameHost.start("level1", 0);
        // The first two texts advance on time alone, about 6 seconds each.
        host.tick(1);
        expect(R.string.tutorial_1);
        host.tick(6);
        expect(R.string.tutorial_2);
        host.tick(6);
        expect(R.string.tutorial_3);
        host.tick(20);
        expect(R.string.tutorial_3);                       // waits for the player to drag the map
        // A 50-pixel drag to the left, as down, move and up events, is the action the third text
        // waits for.
        host.touch(MotionEvent.ACTION_DOWN, 400, 300);
        host.touch(MotionEvent.ACTION_MOVE, 350, 300);
        host.touch(MotionEvent.ACTION_UP, 350, 300);
        host.tick(1.5f);
        expect(R.string.tutorial_4);
        host.tick(18);
        expect(R.string.tutorial_7);
        MountPoint mp = host.mounts().get(0);
        // Selecting the mount point, opening the build dialog and building move the text from 7 to
        // 10, with 1.5 seconds allowed for each new text.
        host.tap(mp);
        host.tick(1.5f);
        expect(R.string.tutorial_8);
        host.tap(mp);
        host.tick(1.5f);
        expect(R.string.tutorial_9);
        host.dialog("mTowerBuildDialog").findViewById(R.id.build_button_minigun).performClick();
        host.sync();
        host.tick(1.5f);
        expect(R.string.tutorial_10);

        // Two kills in one frame end a kill step: the one after tutorial 14.
        Tutorial tutorial = host.state().mTutorial;
        synchronized (host.view.getLock()) {
            // mStepText maps step numbers to string resources. Setting both in-progress and
            // completed to the step whose text is tutorial_14 jumps straight there.
            Map<Integer, Integer> text = ReflectionHelpers.getField(tutorial, "mStepText");
            for (Map.Entry<Integer, Integer> e : text.entrySet()) {
                if (e.getValue() != R.string.tutorial_14) continue;
                ReflectionHelpers.setField(tutorial, "mStepInProgress", e.getKey());
                ReflectionHelpers.setField(tutorial, "mStepCompleted", e.getKey());
            }
        }
        // A short tick lets the tutorial move on to the step after 14 before the kills arrive.
        host.tick(0.1f);
        host.onGameThread(() -> {
            // Two triggers inside one game-thread call stand for two kills in the same frame;
            // after them the tutorial must show text 15.
            tutorial.trigger(Tutorial.ACTION_WAIT_KILL_ENEMY);
            tutorial.trigger(Tutorial.ACTION_WAIT_KILL_ENEMY);
        });
        host.tick(0.1f);
        expect(R.string.tutorial_15);
    }

    /** What a saved game must bring back. */
    private String snapshot() {
        // Builds text from what a resume must restore. Towers and enemies are sorted, so their
        // list order does not matter, and positions and health are rounded to one decimal place.
        GameState s = host.state();
        synchronized (host.view.getLock()) {
            List<String> towers = new ArrayList<>(), enemies = new ArrayList<>();
            for (Tower t : s.mGoodGuys) towers.add(t.getType() + "@" + ReflectionHelpers.getField(t, "mMountPointId"));
            for (Enemy e : host.enemies()) {
                enemies.add(String.format("%d %.1f,%.1f held %d hp %.1f", e.mType, e.mWorldPosition[0],
                        e.mWorldPosition[1], GameHost.held(e), GameHost.hp(e)));
            }
            towers.sort(null);
            enemies.sort(null);
            // The camera's 3x3 matrix values and zoom target are included, so the view must come
            // back as well.
            float[] camera = new float[9];
            s.mCamera.getCameraMatrixRef().getValues(camera);
            Object tutorial = s.mTutorial;
            return s.mLevelResourceName + " difficulty " + s.mDifficulty + " resources " + s.mResources
                    + " wave " + s.mWave + "\ntowers " + towers + "\nenemies " + enemies
                    + "\nshots " + s.mGoodGuyMissiles.size() + "/" + s.mGoodGuyMortars.size() + "/" + s.mGoodGuyFlames.size()
                    + "\ncrystals " + s.remainingCrystals() + "/" + s.existingCrystals()
                    + "\ntutorial " + ReflectionHelpers.getField(tutorial, "mStepCompleted")
                    + "\ncamera " + Arrays.toString(camera) + " zoom " + ReflectionHelpers.getField(s.mCamera, "m_zoomTarget");
        }
    }

    /**
     * Counts Tutorial objects directly under the tickable root; a resumed game must hold exactly
     * one.
     */
    private int tutorialsTicking() {
        int n = 0;
        synchronized (host.view.getLock()) {
            for (Tickable t : host.state().mTickableRoot.mChildren) if (t instanceof Tutorial) n++;
        }
        return n;
    }

    @Test
    public void leavingSavesTheGameAndResumeBringsItBack() {
        Profile entry = new Profile(context);
        entry.setLevelInProgress(1);                       // as the level screens do
        entry.flush();
        // Difficulty 1 here, so the restore has to bring the difficulty back too.
        host = GameHost.start("level1", 1);
        GameState s = host.state();
        List<MountPoint> mounts = host.mounts();
        host.onGameThread(() -> {
            s.buildTower(mounts.get(12), 16);
            s.mCamera.zoomIn();
        });
        // Waits until a raider is holding crystals while a mortar shot is in flight, so the save
        // must cover carriers and shots mid-flight.
        host.tickUntil(90, () -> {
            for (Enemy e : s.mBadGuys) if (GameHost.held(e) > 0) return !s.mGoodGuyMortars.isEmpty();
            return false;
        });
        // The pause comes before the snapshot, and the game is stopped only after the snapshot has
        // been taken.
        host.controller.pause();
        String saved = snapshot();
        host.stop();

        LevelConfirm hub = Robolectric.buildActivity(LevelConfirm.class).setup().get();
        // The first image button in AvailableRoot is taken as Resume.
        List<ImageButton> buttons = Views.all(hub.findViewById(R.id.AvailableRoot), ImageButton.class);
        buttons.get(0).performClick();                     // Resume
        Intent resume = shadowOf(hub).getNextStartedActivity();
        // The intent that LevelConfirm started is replayed into a host started paused, and its
        // snapshot must match the saved one exactly.
        host = GameHost.startPaused(resume);
        assertEquals(saved, snapshot());
        assertEquals(1, tutorialsTicking());
    }

    @Test
    public void aFinishedGameIsNotSaved() {
        host = GameHost.start("level1", 0);
        GameState s = host.state();
        host.onGameThread(() -> {
            s.buildTower(host.mounts().get(14), 22);
            // Setting the last wave at once means victory ends the game before the pause.
            s.mWave = s.mNumberOfWaves;
        });
        host.tickUntil(120, () -> host.dialog("mVictoryUI") != null);
        host.controller.pause();
        // A won game leaves no saved game to read.
        assertNull(new Profile(context).getSavedGameForRead());
    }

    @Test
    public void aSaveThatCannotBeReadStartsNoGame() throws Exception {
        // Writes a short byte sequence as the savedgame2 file, which the game cannot read as a
        // save.
        try (FileOutputStream out = context.openFileOutput("savedgame2", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0, 3, 'x'});
        }
        Intent resume = new Intent(context, com.zalberex.towerraiders.Game.TowerGame.class);
        com.zalberex.towerraiders.Game.TowerGame game =
                Robolectric.buildActivity(com.zalberex.towerraiders.Game.TowerGame.class, resume).create().get();
        // Started with this intent, the activity finishes by itself and never sets mGameState.
        assertTrue(game.isFinishing());
        assertNull(ReflectionHelpers.getField(game, "mGameState"));
        // one cut short inside a spawn point's record
        assertFalse(new Spawnpoint(null).Load(new DataInputStream(new ByteArrayInputStream(new byte[8]))));
    }
}
