package com.zalberex.towerraiders;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.GameView;
import com.zalberex.towerraiders.Game.TowerGame;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.UI.BaseUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the game screen, in test code only: a surface that draws into a bitmap,
 * created and sized as Android does, so GameView's own thread runs taps, ticks and drawing.
 */
public class GameHost {
    public static final int WIDTH = 800, HEIGHT = 480;

    /** SurfaceView whose holder locks a Canvas over a Bitmap. */
    @Implements(SurfaceView.class)
    public static class BitmapSurface extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        volatile int frames;

        /** Like a real surface, a frame waits for the display (about 60 frames a second). */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frames++;
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }
    }

    public final ActivityController<TowerGame> controller;
    public final TowerGame game;
    public final GameView view;
    private final Holder holder;

    private GameHost(ActivityController<TowerGame> controller, boolean paused) {
        this.controller = controller;
        game = controller.get();
        view = game.findViewById(R.id.gameview);
        holder = (Holder) view.getHolder();
        if (paused) view.pause();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
        sync();
    }

    /** Starts TowerGame as the level screens do, with the level and difficulty extras. */
    public static GameHost start(String level, int difficulty) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TowerGame.class);
        intent.putExtra("level", level);
        intent.putExtra("difficulty", difficulty);
        return new GameHost(Robolectric.buildActivity(TowerGame.class, intent).setup(), false);
    }

    /** Starts TowerGame with the intent a screen sent, its view held paused until the test lets it run. */
    public static GameHost startPaused(Intent intent) {
        return new GameHost(Robolectric.buildActivity(TowerGame.class, intent).setup(), true);
    }

    public GameState state() {
        return ReflectionHelpers.getField(game, "mGameState");
    }

    public int frames() {
        return holder.frames;
    }

    public Bitmap screen() {
        return holder.bitmap;
    }

    /** Waits until the game thread has run every hit submitted so far, then runs the UI posts. */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        view.submitHit(new BaseUI.HitListener() {
            public void Action() {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("game thread stalled");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances game time with the game's own tick tree, under the view's lock. */
    public void tick(float seconds) {
        GameState state = state();
        for (float t = 0; t < seconds; t += 0.05f) {
            synchronized (view.getLock()) {
                state.mTickableRoot.TickAll(0.05f);
            }
        }
        sync();
    }

    /** Runs game time until the condition holds, or fails after the given game seconds. */
    public void tickUntil(float seconds, java.util.function.BooleanSupplier condition) {
        for (float t = 0; t < seconds; t += 0.5f) {
            if (condition.getAsBoolean()) return;
            tick(0.5f);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("not reached in " + seconds + " s");
    }

    /** Where a mount point's centre is on the screen. */
    public float[] onScreen(MountPoint mp) {
        float[] p = {20, 20};
        synchronized (view.getLock()) {
            Matrix m = new Matrix(mp.getSprite().GetMatrixRef());
            m.mapPoints(p);
        }
        return p;
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        sync();
    }

    public void tap(MountPoint mp) {
        float[] p = onScreen(mp);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /** Mount points in id order (the grid first, row by row, then the free ones). */
    public List<MountPoint> mounts() {
        List<MountPoint> list = new ArrayList<>();
        for (int id = 1; state().getMountPointById(id) != null; id++) list.add(state().getMountPointById(id));
        return list;
    }

    public android.app.Dialog dialog(String field) {
        return ReflectionHelpers.getField(game, field);
    }

    /** Runs an action on the game thread, as the game's own dialogs do, and waits for it. */
    public void onGameThread(Runnable action) {
        view.submitHit(new BaseUI.HitListener() {
            public void Action() {
                action.run();
            }
        });
        sync();
    }

    /** Sends a raider of the given type in at the level's spawn point, as a wave does. */
    public void spawn(int type) {
        GameState s = state();
        int entrance = ReflectionHelpers.<Integer>getField(s.mSpawnpoints.iterator().next(), "mEntranceNode");
        onGameThread(() -> s.buildEnemy(type, entrance,
                s.getDestinationNodeIdByName("crystals"), s.getDestinationNodeIdByName("exit")));
    }

    /** The raiders on the map, ground and air, as one list. */
    public List<Enemy> enemies() {
        synchronized (view.getLock()) {
            List<Enemy> all = new ArrayList<>(state().mBadGuys);
            all.addAll(state().mBadGuyAircraft);
            return all;
        }
    }

    public static float hp(Object enemy) {
        return ReflectionHelpers.<Float>getField(enemy, "mCurrentHitpoints");
    }

    public static int held(Object enemy) {
        return ReflectionHelpers.<Integer>getField(enemy, "mCrystalsHeld");
    }

    /** The host's part for a sound: the raw resource is media a player can open, and music plays at half volume. */
    public static void playable(int rawSound) {
        Context c = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + rawSound),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
    }

    /** Stops the game thread as Android does when the surface goes away. */
    public void stop() {
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
    }
}
