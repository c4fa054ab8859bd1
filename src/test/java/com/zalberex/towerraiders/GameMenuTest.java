/*
 * Drives TowerGame's options menu through a RoboMenu on a GameHost started at level1, difficulty
 * 0, then checks item enablement, the pause dialog, the view's pause flag, the play state and how
 * much game time each tick covers. choose prepares the menu, clicks an item by its title, syncs
 * with the game thread and prepares again, so enabled() reads the states the click left behind.
 * countFor hangs a TickCounter on the tick root for a span of wall-clock time and reports its
 * ticks alongside the frames drawn meanwhile. Every test must call open first, because the @After
 * method stops the host that open creates.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalberex.towerraiders.Entry.Options;
import com.zalberex.towerraiders.Game.TowerGame;
import com.zalberex.towerraiders.render.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/** TowerGame's options menu and its pause dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
    /**
     * Set only by open; stop() would throw on a null host if a test never opened a level.
     */
    private GameHost host;
    private RoboMenu menu;

    /**
     * Ends the game thread through the surface's destroy callbacks, so one test's thread does not
     * keep ticking into the next.
     */
    @After
    public void stop() {
        host.stop();
    }

    private void open(String level) {
        host = GameHost.start(level, 0);
        // RoboMenu stands in for the menu Android would build; onCreateOptionsMenu fills it once
        // per open.
        menu = new RoboMenu(host.game);
        host.game.onCreateOptionsMenu(menu);
    }

    private void choose(int item) {
        // Preparing before the click brings enablement up to date with the current play state;
        // preparing again after sync has run the game thread's hits and the main looper's posts
        // gives enabled() the states the click produced.
        host.game.onPrepareOptionsMenu(menu);
        // Items are looked up by their visible title, so this depends on the string resource text
        // rather than an item id.
        menu.findMenuItem(host.game.getString(item)).click();
        host.sync();
        host.game.onPrepareOptionsMenu(menu);
    }

    private boolean enabled(int item) {
        return menu.findMenuItem(host.game.getString(item)).isEnabled();
    }

    /** Counts the game's ticks and the least time one of them covered. */
    static class TickCounter extends Tickable {
        /**
         * Volatile because Tick runs on the game thread while the test thread reads the fields
         * after Detach.
         */
        volatile int calls;
        /**
         * Starts at 1 so any shorter tick lowers it; with no ticks at all it stays 1.
         */
        volatile float least = 1;

        protected void Tick(float t) {
            calls++;
            least = Math.min(least, t);
        }
    }

    private TickCounter countFor(long millis, int[] frames) throws InterruptedException {
        TickCounter c = new TickCounter();
        // Attaching under the view's lock keeps the tick tree from changing while the game thread
        // walks it.
        synchronized (host.view.getLock()) {
            c.Attach(host.state().mTickableRoot);
        }
        // Frames are counted from this baseline; for example, a holder at 40 here and 58 at the
        // end gives frames[0] = 18.
        int f0 = host.frames();
        Thread.sleep(millis);
        // Detach and the frame read share one lock hold, so the ticks and the frames cover the
        // same span.
        synchronized (host.view.getLock()) {
            c.Detach();
            frames[0] = host.frames() - f0;
        }
        return c;
    }

    @Test
    public void pausePlayAndFastForward() throws Exception {
        open("level1");
        choose(R.string.pause);
        Dialog pause = host.dialog("mPauseUI");
        assertTrue(pause.isShowing());
        assertTrue(host.view.isPaused());
        assertFalse(enabled(R.string.pause));
        assertTrue(enabled(R.string.play));
        int[] frames = new int[1];
        // While paused, no tick reaches the counter in 300 ms.
        assertEquals(0, countFor(300, frames).calls);

        pause.dismiss();                                   // Back on the dialog
        // sync runs the game thread's pending hits and the main looper's posts before the pause
        // flag and play state are read.
        host.sync();
        assertFalse(host.view.isPaused());
        assertEquals(TowerGame.state_play, host.game.mPlayState);

        choose(R.string.fast_forward);
        assertFalse(enabled(R.string.fast_forward));
        assertTrue(countFor(300, frames).least >= 0.04f - 1e-6f);   // four times the frame time

        choose(R.string.pause);
        choose(R.string.fast_forward);                     // straight from the pause dialog
        // Choosing fast forward while paused has to close the pause dialog as well as switch the
        // state.
        assertFalse(host.dialog("mPauseUI").isShowing());
        assertEquals(TowerGame.state_fast_forward, host.game.mPlayState);
        assertTrue(countFor(300, frames).least >= 0.04f - 1e-6f);

        choose(R.string.play);
        assertFalse(enabled(R.string.play));
        assertTrue(enabled(R.string.pause));
    }

    @Test
    public void fairFastForwardRunsThreeNormalTicksAFrame() throws Exception {
        // The option is stored before open, so TowerGame already sees it set when it starts.
        new Options(RuntimeEnvironment.getApplication()).setBool(Options.FAIRFF_ENABLED, true);
        open("level1");
        choose(R.string.fast_forward);
        int[] frames = new int[1];
        TickCounter c = countFor(500, frames);
        // Allows three ticks of slack against three per frame: 20 frames with 59 ticks passes,
        // since |59 - 60| = 1; requiring more than 3 frames keeps a stalled thread with 0 ticks
        // and 0 frames from passing.
        assertTrue(c.calls + " ticks in " + frames[0] + " frames",
                Math.abs(c.calls - 3 * frames[0]) <= 3 && frames[0] > 3);
    }

    private float zoomTarget() {
        Camera camera = host.state().mCamera;
        // The target is where the zoom is heading; m_zoom is the current value, which the test
        // lets catch up by ticking five game seconds.
        return ReflectionHelpers.getField(camera, "m_zoomTarget");
    }

    @Test
    public void zoomStaysWithinItsLimits() {
        open("level1");
        for (int i = 0; i < 4; i++) choose(R.string.zoom_in);
        assertEquals(Camera.ZOOM_MAX, zoomTarget(), 1e-4f);
        assertFalse(enabled(R.string.zoom_in));
        assertTrue(enabled(R.string.zoom_out));
        host.tick(5);
        assertEquals(Camera.ZOOM_MAX, (float) ReflectionHelpers.getField(host.state().mCamera, "m_zoom"), 1e-4f);

        for (int i = 0; i < 5; i++) choose(R.string.zoom_out);
        assertEquals(0.8f, zoomTarget(), 1e-4f);            // the whole 1000x800 map fills the screen
        assertFalse(enabled(R.string.zoom_out));
        assertTrue(enabled(R.string.zoom_in));
    }
}
