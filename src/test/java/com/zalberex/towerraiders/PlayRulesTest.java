/*
 * Checks level-1 rules against a running game started through GameHost: routing around built
 * towers, build and upgrade costs, crystal theft and return, wave ends and victory, victory stars,
 * waypoint overshoot, timeline looping, size changes queued during a state change, and layout path
 * parsing. Each test gets a fresh host and its GameState from start, and stop tears it down
 * afterwards. Changes are passed to host.onGameThread, and reads that the game thread could touch
 * at the same time are made inside a block synchronized on the view's lock. tick and tickUntil
 * advance game time between the checks.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.widget.ImageView;

import com.zalberex.towerraiders.Enemy.Enemy;
import com.zalberex.towerraiders.Enemy.Navnode;
import com.zalberex.towerraiders.Enemy.Waypoint;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.GameView;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.render.SGAnimSprite;
import com.zalberex.towerraiders.render.SGBSPNode;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** The rules a level plays by, on level 1 as TowerGame starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRulesTest {
    /**
     * Recreated before each test, so no state carries over from one test to the next; s is kept in
     * a field so lambdas sent to the game thread can reach it.
     */
    private GameHost host;
    private GameState s;

    @Before
    public void start() {
        // Every test here starts from the same level 1 setup, so the costs and crystal counts
        // below are those of its start: 100 resources and 20 crystals, as PlayTest asserts.
        host = GameHost.start("level1", 0);
        s = host.state();
    }

    @After
    public void stop() {
        // JUnit runs @After even when an assertion has failed, so teardown still happens after a
        // failing test.
        host.stop();
    }

    /**
     * Looks up the navnode at world point 320,400, routes it to the destination named crystals,
     * and returns the id of the first path on that route, which is the way a new raider from the
     * entry would go. The read is held under the view lock so that it cannot interleave with the
     * game thread while towers are being built or recycled.
     */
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
        // Occupying the mount point makes the route go round it. Type 1 is the minigun at 30,
        // which the starting 100 covers.
        host.onGameThread(() -> s.buildTower(bottomLeft, 1));
        assertTrue(nextPathFromEntry() < 20000);          // the road round it
        // Recycling frees the mount point again, and the route goes back through the grid, so the
        // block lasts only as long as the tower does.
        host.onGameThread(() -> s.recycleTower(bottomLeft));
        assertTrue(nextPathFromEntry() >= 20000);
    }

    @Test
    public void buildingAndUpgradingNeedTheFullCost() {
        MountPoint mp = host.mounts().get(0);
        host.onGameThread(() -> s.addResources(-71));     // 29 left, a minigun costs 30
        // With 29 of the 30 needed, the build is refused and no tower is set on the mount point.
        host.onGameThread(() -> s.buildTower(mp, 1));
        assertEquals(null, mp.getTowerRef());
        host.onGameThread(() -> s.addResources(1));
        host.onGameThread(() -> s.buildTower(mp, 1));
        assertEquals(1, mp.getTowerRef().getType());
        // 30 minus the cost of 30 leaves 0, which also shows that the refused build at 29 charged
        // nothing.
        assertEquals(0, s.mResources);
        host.onGameThread(() -> s.addResources(59));      // tier 2 costs 60
        host.onGameThread(() -> s.upgradeTower(mp, 2));
        // With 59 of the 60 needed, the upgrade is refused: the tower stays type 1 and all 59 are
        // kept.
        assertEquals(1, mp.getTowerRef().getType());
        assertEquals(59, s.mResources);
    }

    /**
     * Builds a type 22 tower on mount 14 so that the waves start, ticks for up to 60 seconds until
     * fewer than 20 crystals remain, and then returns the first raider in mBadGuys that holds any.
     * It only returns a raider with held > 0, and throws if none is found, so callers can rely on
     * the carrier holding something.
     */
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
        // Crystals that are held count as gone from the 20; for example, a raider holding 2 leaves
        // 18 remaining.
        assertEquals(20 - held, s.remainingCrystals());
        // Damage far larger than a raider's health, so one call kills it.
        host.onGameThread(() -> thief.fireDamage(1000, 1000));
        // A killed carrier is not removed at once. Its type becomes ENEMY_CRYSTALS and it stays
        // undestroyed, so what it held is still out on the map until later ticks finish it.
        assertEquals(Enemy.ENEMY_CRYSTALS, thief.mType);
        assertFalse(thief.mDestroyed);
        // Once ticking has destroyed it, remaining is back to the full 20, so the dropped crystals
        // return to the store instead of being lost.
        host.tickUntil(60, () -> thief.mDestroyed);
        assertEquals(20, s.remainingCrystals());
    }

    @Test
    public void aWaveEndsOnceItsRaidersAreGoneAndTheLastOneWins() {
        host.onGameThread(() -> s.buildTower(host.mounts().get(14), 22));
        // Waits until the first spawn point reports that it has sent all of wave 1;
        // iterator().next() needs at least one spawn point to exist.
        host.tickUntil(30, () -> s.mSpawnpoints.iterator().next().isDone());
        // Eleven more seconds pass with wave 1's raiders still alive and the wave number stays 1,
        // so the next wave waits for the raiders to be gone and not only for time to pass.
        host.tick(11);
        assertEquals(1, s.mWave);                          // its raiders are still on the map
        host.onGameThread(() -> {
            // Iterates over a copy, so the loop is unaffected if fireDamage changes mBadGuys while
            // it runs.
            for (Enemy e : new java.util.ArrayList<>(s.mBadGuys)) e.fireDamage(1000, 1000);
        });
        // Once the field is clear, wave 2 begins within 11 seconds, and no victory is shown
        // because wave 2 is not the last wave.
        host.tickUntil(11, () -> s.mWave == 2);
        assertTrue(host.dialog("mVictoryUI") == null);

        // Jumping straight to the last wave means the next cleared field ends the level with the
        // victory dialog instead of starting another wave.
        host.onGameThread(() -> s.mWave = s.mNumberOfWaves);
        host.tickUntil(120, () -> host.dialog("mVictoryUI") != null);
    }

    /**
     * Reads the drawable resource that the ImageView with this id was created from, through
     * Robolectric's shadow, so stars are compared by resource id rather than by pixels.
     */
    private int star(Dialog d, int id) {
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void victoryStarsFollowTheCrystalsKept() {
        // Each case gives the crystals kept, then the expected fourth and fifth stars. For
        // example, 18 of 20 gives a full fourth star and a half fifth, and 12 gives a half fourth
        // and an empty fifth. The third star is full in every case, even with 3 crystals kept.
        int[][] cases = {{20, R.drawable.star_1, R.drawable.star_1}, {18, R.drawable.star_1, R.drawable.star_half},
                {15, R.drawable.star_1, R.drawable.star_0}, {12, R.drawable.star_half, R.drawable.star_0},
                {3, R.drawable.star_0, R.drawable.star_0}};
        for (int[] c : cases) {
            // Called directly on the activity rather than through the game thread; each case reads
            // the dialog that host.dialog returns after its own call.
            host.game.showVictoryUI(c[0]);
            Dialog d = host.dialog("mVictoryUI");
            assertEquals(R.drawable.star_1, star(d, R.id.victory_star_3));
            assertEquals(c[1], star(d, R.id.victory_star_4));
            assertEquals(c[2], star(d, R.id.victory_star_5));
        }
    }

    @Test
    public void aRaiderPassingAWaypointGoesOnOnlyTheRestOfItsStep() {
        // One raider is put on the map, and its Tick is then driven by hand under the lock instead
        // of by the game loop.
        host.spawn(1);
        Enemy e = host.enemies().get(0);
        synchronized (host.view.getLock()) {
            Waypoint next = ReflectionHelpers.getField(e, "mNextWaypoint");
            float speed = ReflectionHelpers.getField(e, "mCurrentSpeed");
            // Tick takes seconds: the distance to the waypoint plus 2, divided by the current
            // speed, is the time needed to pass it by exactly 2 units. For example, 50 units away
            // at speed 20 gives 52 / 20 = 2.6 s.
            e.Tick((next.getDistanceFrom(e.mWorldPosition) + 2) / speed);
            // The raider must end up 2 units past the waypoint, so the leftover part of the step
            // is used for moving on, neither lost nor repeated.
            assertEquals(2, next.getDistanceFrom(e.mWorldPosition), 0.01f);
        }
    }

    @Test
    public void timelinesLoopOverTheirDurationAndSortEventsAtOneTime() {
        // One event at 0.5 s in a looping 1 s timeline fires once a second, in steps of 0.6 s.
        int[] fired = new int[3];
        Timeline timeline = new Timeline();
        // No add call follows for the Timeline and AnimTimeline events, so the counts depend on
        // the event reaching its timeline when it is created; the ListTimeline event is also
        // passed to addEvent.
        timeline.new Event(0.5f) { protected void Fire() { fired[0]++; } };
        AnimTimeline anim = new AnimTimeline();
        anim.new Event(0.5f) { protected void Fire(SGAnimSprite.Instance i) { fired[1]++; } };
        ListTimeline list = new ListTimeline();
        list.addEvent(list.new Event(0.5f) { protected void Fire() { fired[2]++; } });
        timeline.setDuration(1);
        timeline.setLooping(-1);
        anim.setDuration(1);
        anim.setLooping(-1);
        list.setDuration(1);
        list.setLooping(-1);
        Timeline.Instance one = timeline.getNewInstance();
        AnimTimeline.Instance two = anim.getNewInstance(null);
        // Five steps of 0.6 s cover 3 s. The 0.5 s mark is crossed in step 1 (0 to 0.6), step 3
        // (0.2 to 0.8) and step 5 (0.4 to 1.0), so each counter reaches 3. A timeline that did not
        // loop would fire only once.
        for (int i = 0; i < 5; i++) {
            one.Tick(0.6f);
            two.Tick(0.6f);
            list.Tick(0.6f);
        }
        assertEquals("[3, 3, 3]", java.util.Arrays.toString(fired));

        // 32 events alternately at 0 s and 1 s
        Timeline spawns = new Timeline();
        AnimTimeline frames = new AnimTimeline();
        ListTimeline events = new ListTimeline();
        // With events alternating between 0 and 1, each timeline holds 16 events at each of two
        // equal times. This part has no assertion: it passes if creating, instancing, playing and
        // pausing throw nothing.
        for (int i = 0; i < 32; i++) {
            spawns.new Event(i % 2) { protected void Fire() {} };
            frames.new Event(i % 2) { protected void Fire(SGAnimSprite.Instance x) {} };
            events.new Event(i % 2) { protected void Fire() {} };
        }
        spawns.getNewInstance();
        frames.getNewInstance(null);
        synchronized (host.view.getLock()) {
            // play takes the GameState and runs under the view lock, as it would on the game
            // thread; pause follows straight after.
            events.play(s);
            events.pause();
        }
    }

    @Test
    public void aSizeChangeQueuedAsANewStateBeginsReachesItsOwnGame() {
        // The listener that GameView holds for margin changes, handed back to newStateEnd below.
        GameView.MarginListener listener = ReflectionHelpers.getField(host.view, "mMarginListener");
        synchronized (host.view.getLock()) {
            // The surface reports 640 by 400 while a new state is beginning. The check below
            // requires that this size still reaches s once the host has synced, and is not
            // dropped.
            host.view.surfaceChanged(host.view.getHolder(), 0, 640, 400);
            host.view.newStateBegin();
        }
        host.sync();
        // Index 2 of the device margins holds the 640 width that the surface change gave.
        assertEquals(640, s.mDeviceMargins[2], 0);
        host.view.newStateEnd(s, listener);

        SGBSPNode scene = new SGBSPNode(null, null);       // the static scene's tree, set up twice
        scene.setWorldMargins(new float[] {0, 0, 800, 480});
        scene.setDeviceMargins(new float[] {0, 0, 800, 480});
        // The second call, with a smaller device size, must complete without throwing; there is no
        // assertion after it.
        scene.setDeviceMargins(new float[] {0, 0, 640, 400});
    }

    /** A Loader whose one xml resource is the given layout text, as the level's resources would hand it. */
    private Loader loaderOf(String layout) throws Exception {
        // A plain XmlPullParser reads the given text, and the proxy below presents it as the
        // XmlResourceParser that Resources.getXml returns.
        XmlPullParser text = Xml.newPullParser();
        text.setInput(new StringReader(layout));
        // The proxy answers close with null and forwards every other call to the XmlPullParser
        // method of the same name and parameter types on the text parser.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close") ? null
                        : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(text, args));
        Context app = RuntimeEnvironment.getApplication();
        Resources appResources = app.getResources();
        // Every resource name resolves to id 1 and every id returns this one parser, so whichever
        // layout the Loader asks for, it reads the given text.
        Resources resources = new Resources(app.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
            public int getIdentifier(String name, String type, String defPackage) {
                return 1;
            }

            public XmlResourceParser getXml(int id) {
                return parser;
            }
        };
        Loader loader = new Loader(s);
        // mContext is replaced with a wrapper whose getResources returns the fake Resources, so
        // that LoadLayoutXML reads the given text.
        loader.mContext = new ContextWrapper(app) {
            public Resources getResources() {
                return resources;
            }
        };
        return loader;
    }

    @Test
    public void aLayoutPathKeepsThePointsItCanRead() throws Exception {
        List<float[]> paths = new ArrayList<>();
        // The path data has three points: the first two use a comma between x and y, and the third
        // uses a space.
        loaderOf("<Canvas><Path Data=\"M20,420 L320,420 L320 400\"/></Canvas>").LoadLayoutXML("map", new Loader.LayoutClassHandler() {
            public void OnWindow(int width, int height, int background) {}

            public void OnImage(String name, String metadata, String imageFileName, int horizontalAlignment, int verticalAlignment,
                    float[] margin, float height, float width, float rotation, float[] renderTransformOrigin, float[] scale) {}

            public void OnTextBlock(String name, String metadata, String text, float fontSize, int color, int horizontalAlignment,
                    int verticalAlignment, float[] margin, float rotation, float[] renderTransformOrigin, float[] scale) {}

            public void OnPath(String name, String metadata, float[] margin, float[] points) {
                paths.add(points);
            }

            public void OnRectangle(String name, String metadata, int horizontalAlignment, int verticalAlignment, float[] margin,
                    float width, float height, float rotation, float[] renderTransformOrigin, float[] scale) {}
        });
        // Only the two comma-separated points come back, as 20,420 and 320,420. The
        // space-separated point is left out, and the path is still reported.
        assertEquals("[20.0, 420.0, 320.0, 420.0]", java.util.Arrays.toString(paths.get(0)));
    }
}
