/*
 * Checks the level hub, campaign list and bonus list against what Profile holds, reading text and
 * images from each screen's AvailableRoot view and clicking its buttons. Each test runs App.Init
 * first, then seeds state through Profile calls, files written straight into the app's files
 * directory, or App's static IsTrial field, and opens screens with Robolectric. assertStarts reads
 * the next started intent to check the level and difficulty extras TowerGame receives. Images are
 * matched by the drawable resource their shadow was created from, which lets the tests count
 * thumbnails and filled or empty stars.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalberex.towerraiders.Entry.BonusSelect;
import com.zalberex.towerraiders.Entry.LevelConfirm;
import com.zalberex.towerraiders.Entry.LevelSelect;
import com.zalberex.towerraiders.Game.TowerGame;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LevelChoiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app is set up as TowerEntry does at launch, before any of these screens opens. */
    @Before
    public void launch() {
        App.Init(context);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup takes the activity through create, start and resume, so the screen's views exist
        // when it returns.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static View list(Activity a) {
        return a.findViewById(R.id.AvailableRoot);
    }

    private String s(int id) {
        return context.getString(id);
    }

    private void saveSomething() throws Exception {
        // Writes one byte to the save file; mode 0 is MODE_PRIVATE, which replaces any earlier
        // content.
        try (FileOutputStream out = context.openFileOutput("savedgame2", 0)) {
            out.write(1);
        }
    }

    private static int imageCount(View root, int drawable) {
        int n = 0;
        for (ImageView v : Views.all(root, ImageView.class)) {
            // Image views with no drawable are skipped, since shadowOf needs a drawable to report
            // its resource.
            if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) n++;
        }
        return n;
    }

    private static ImageButton button(View root, int drawable) {
        for (ImageButton b : Views.all(root, ImageButton.class)) {
            // Gives the first button whose image came from the resource, or null when none did, so
            // a missing button fails as a NullPointerException at the caller's click.
            if (shadowOf(b.getDrawable()).getCreatedFromResId() == drawable) return b;
        }
        return null;
    }

    private static void assertStarts(Activity from, String level, int difficulty) {
        // getNextStartedActivity hands each started intent back once; null here, meaning nothing
        // was started, fails on getComponent.
        Intent game = shadowOf(from).getNextStartedActivity();
        assertEquals(TowerGame.class.getName(), game.getComponent().getClassName());
        assertEquals(level, game.getStringExtra("level"));
        assertEquals(difficulty, game.getIntExtra("difficulty", -1));
    }

    /** A level won once, at casual, keeping the given crystals; the max level stays as it is. */
    private Profile wonOnce(String level, int crystals) {
        Profile p = new Profile(context);
        // Difficulty 0 is the casual level the javadoc names, both when starting and when winning.
        p.startLevel(level, 0);
        p.winLevel(level, crystals, 0);
        return p;
    }

    @Test
    public void newGameShowsTheNextLevelAndPlaysItAtOnce() throws Exception {
        saveSomething();                                   // a save with no level in progress
        LevelConfirm hub = open(LevelConfirm.class);
        View panel = list(hub);
        String shown = Views.text(panel);
        assertTrue(shown.contains(s(R.string.level1_name)));
        assertTrue(shown.contains(s(R.string.level1_desc1)));
        assertTrue(shown.contains(s(R.string.level1_desc2)));
        // A new player's panel shows exactly one level1 thumbnail and, further down, no record
        // label yet.
        assertEquals(1, imageCount(panel, R.drawable.level1_thumb));
        assertFalse(shown.contains(s(R.string.label_player_record)));

        hub.findViewById(52).performClick();
        assertStarts(hub, "level1", 0);
        // Starting a new game leaves no saved game to read.
        assertNull(new Profile(context).getSavedGameForRead());
        // After onPause, a save written again is reported with level 1 in progress, as read by a
        // fresh Profile.
        hub.onPause();
        saveSomething();
        assertEquals(1, new Profile(context).currentLevelInProgress());
    }

    @Test
    public void afterAWinTheHubShowsRecordStarsAndTheDifficultiesReached() {
        wonOnce("level1", 15);
        LevelConfirm hub = open(LevelConfirm.class);
        View panel = list(hub);
        assertTrue(Views.text(panel).contains(s(R.string.label_player_record) + " 1-0-0"));
        // Of the five small stars, four are filled for 15 crystals kept and one is empty.
        assertEquals(4, imageCount(panel, R.drawable.star_small_1));
        assertEquals(1, imageCount(panel, R.drawable.star_small_0));

        hub.findViewById(52).performClick();
        // With a win on record, the button opens a difficulty dialog instead of starting the game,
        // and only casual and touch are enabled.
        assertNull(shadowOf(hub).getNextStartedActivity());
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.findViewById(R.id.difficulty_casual).isEnabled());
        assertTrue(choose.findViewById(R.id.difficulty_touch).isEnabled());
        assertFalse(choose.findViewById(R.id.difficulty_hard).isEnabled());
        assertFalse(choose.findViewById(R.id.difficulty_suicide).isEnabled());
        choose.findViewById(R.id.difficulty_touch).performClick();
        assertStarts(hub, "level1", 1);
    }

    @Test
    public void aSavedGameOffersResumeAndAConfirmedRestart() throws Exception {
        Profile p = new Profile(context);
        // Level 1 marked in progress and flushed, plus a save file, make the hub offer resume and
        // restart.
        p.setLevelInProgress(1);
        p.flush();
        saveSomething();
        LevelConfirm hub = open(LevelConfirm.class);
        View panel = list(hub);

        button(panel, R.drawable.button_resume).performClick();
        Intent resume = shadowOf(hub).getNextStartedActivity();
        assertEquals(TowerGame.class.getName(), resume.getComponent().getClassName());
        // The resume intent carries no extras at all, so TowerGame gets no level or difficulty
        // from it.
        assertNull(resume.getExtras());

        button(panel, R.drawable.button_restart).performClick();
        // Restart only asks first; the confirm button then starts level1 at casual and removes the
        // save.
        assertNull(shadowOf(hub).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_new_yes).performClick();
        assertStarts(hub, "level1", 0);
        assertNull(new Profile(context).getSavedGameForRead());
    }

    @Test
    public void campaignListsEveryLevelBehindItsGates() {
        // A fresh profile lists all three campaign levels but gives a play button to level1 alone.
        LevelSelect campaign = open(LevelSelect.class);
        String shown = Views.text(list(campaign));
        for (int name : new int[] {R.string.level1_name, R.string.level2_name, R.string.level3_name}) {
            assertTrue(shown.contains(s(name)));
        }
        assertTrue(shown.contains(s(R.string.label_unlock_previous_level)));
        assertTrue(shown.contains(s(R.string.label_paid_only)));
        List<ImageButton> play = Views.all(list(campaign), ImageButton.class);
        assertEquals(1, play.size());
        play.get(0).performClick();
        assertStarts(campaign, "level1", 0);

        // Raising the max level to 3 removes the unlock notice and adds a second play button,
        // while the paid-only label stays.
        new Profile(context).overrideMaxLevelAndSave(3);
        campaign = open(LevelSelect.class);
        shown = Views.text(list(campaign));
        assertFalse(shown.contains(s(R.string.label_unlock_previous_level)));
        assertTrue(shown.contains(s(R.string.label_paid_only)));
        assertEquals(2, Views.all(list(campaign), ImageButton.class).size());
    }

    @Test
    public void bonusLevelsNeedLevelSixAndThePaidEdition() {
        BonusSelect bonus = open(BonusSelect.class);
        String shown = Views.text(list(bonus));
        assertTrue(shown.contains(s(R.string.label_bonus_rant)));
        assertTrue(shown.contains(s(R.string.label_paid_only)));
        // On the trial the bonus list shows the notice and the paid-only label, with no play
        // buttons.
        assertEquals(0, Views.all(list(bonus), ImageButton.class).size());

        // IsTrial is a static field, so the finally block sets it back to true for the tests that
        // follow.
        ReflectionHelpers.setStaticField(App.class, "IsTrial", false);
        try {
            // Each pass clicks the play button at index level - 1, pauses the screen, then records
            // a win with 20 crystals, so five passes win level1 to level5 in order.
            for (int level = 1; level <= 5; level++) {             // won in order, as a player would
                LevelSelect campaign = open(LevelSelect.class);
                Views.all(list(campaign), ImageButton.class).get(level - 1).performClick();
                campaign.onPause();
                new Profile(context).winLevel("level" + level, 20, 0);
            }
            bonus = open(BonusSelect.class);
            assertFalse(Views.text(list(bonus)).contains(s(R.string.label_bonus_rant)));
            Views.all(list(bonus), ImageButton.class).get(0).performClick();
            assertStarts(bonus, "bonus01", 0);
            bonus.onPause();
            // Once bonus01 is started and its screen paused, the profile holds -1 as the level in
            // progress.
            assertEquals(-1, new Profile(context).mLevelInProgress);
        } finally {
            ReflectionHelpers.setStaticField(App.class, "IsTrial", true);
        }
    }

    @Test
    public void betaTestersSeeBonusLevelsOnTheTrial() throws Exception {
        // The profile file is written directly before any Profile is made, so BonusSelect reads
        // these values when it opens.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("profile2", 0))) {
            out.writeInt(101);
            out.writeInt(5);
            out.writeInt(0);
            out.writeInt(0);
        }
        // The list is taken before the screen opens and must contain it afterwards, so the screen
        // has to reach resume.
        List<Activity> resumed = Views.resumes();
        BonusSelect bonus = open(BonusSelect.class);
        assertTrue(resumed.contains(bonus));
        String shown = Views.text(list(bonus));
        assertTrue(shown.contains(s(R.string.label_bonus_beta)));
        assertTrue(shown.contains(s(R.string.label_advanced_level)));
        assertFalse(shown.contains(s(R.string.label_paid_only)));
    }

    @Test
    public void winningIsKeptAcrossStartsAndRestoredFromTheBackup() {
        Profile p = new Profile(context);
        p.startLevel("level1", 0);
        p.setLevelInProgress(1);
        p.winLevel("level1", 20, 0);
        // writeBackup leaves a file named towerraiders in the files directory, and a new Profile
        // still reports max level 2.
        p.writeBackup();
        assertTrue(new File(context.getFilesDir(), "towerraiders").exists());
        assertEquals(2, new Profile(context).getMaxLevelAllowed());

        // With the backup file deleted, a new Profile still yields max level 2 and 20 best
        // crystals for level1, and the campaign shows those five filled stars and two play
        // buttons.
        assertTrue(context.deleteFile("towerraiders"));
        Profile restored = new Profile(context);
        assertEquals(2, restored.getMaxLevelAllowed());
        assertEquals(20, restored.getLevelRecord("level1").mBestCrystalsRemaining);
        LevelSelect campaign = open(LevelSelect.class);
        assertEquals(5, imageCount(list(campaign), R.drawable.star_small_1));
        assertEquals(2, Views.all(list(campaign), ImageButton.class).size());
    }

    @Test
    public void starsFollowTheCrystalsKept() {
        // Each pair is crystals to stars: 20 gives 5, 18 gives 4.5, 17 gives 4, 10 gives 3.5 and 9
        // gives 3, so one crystal between 17 and 18 moves the result by half a star.
        assertEquals(5.0f, Profile.computeStarsFromCrystalCount(20), 0);
        assertEquals(4.5f, Profile.computeStarsFromCrystalCount(18), 0);
        assertEquals(4.0f, Profile.computeStarsFromCrystalCount(17), 0);
        assertEquals(3.5f, Profile.computeStarsFromCrystalCount(10), 0);
        assertEquals(3.0f, Profile.computeStarsFromCrystalCount(9), 0);
    }
}
