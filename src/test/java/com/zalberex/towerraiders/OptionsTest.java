/*
 * Checks the options screen and the menu music service. Its three checkboxes start from defaults,
 * write each click to the OPTIONS shared preferences and show stored values on a new screen; text
 * fields show the build number and the kill count Profile keeps; buttons start Credits and view
 * intents. Music checks poll the service's private mMediaPlayer field with waitFor, because the
 * player appears and goes away some time after the calls that cause it, while ShadowMediaPlayer
 * reports looping, playing and volume.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.TextView;


import com.zalberex.towerraiders.Entry.Credits;
import com.zalberex.towerraiders.Entry.MenuMusicService;
import com.zalberex.towerraiders.Entry.OptionsActivity;
import com.zalberex.towerraiders.Entry.TowerEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private OptionsActivity open() {
        // setup runs create, start and resume, so the checkboxes already show the stored options.
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    @Test
    public void checkboxesShowAndStoreTheOptions() {
        Context context = RuntimeEnvironment.getApplication();
        OptionsActivity options = open();
        CheckBox audio = options.findViewById(R.id.options_enableAudio);
        CheckBox fairFF = options.findViewById(R.id.options_enableFairFF);
        CheckBox recycle = options.findViewById(R.id.options_confirmRecycle);
        // Defaults: audio on, fair fast forward and recycle confirmation off.
        assertTrue(audio.isChecked());
        assertFalse(fairFF.isChecked());
        assertFalse(recycle.isChecked());

        audio.performClick();
        fairFF.performClick();
        recycle.performClick();
        // Mode 0 is MODE_PRIVATE; the default in each getBoolean is the opposite of the expected
        // value, so a key that was never written fails.
        android.content.SharedPreferences prefs = context.getSharedPreferences("OPTIONS", 0);
        assertFalse(prefs.getBoolean("audioEnabled", true));
        assertTrue(prefs.getBoolean("fairFFEnabled", false));
        assertTrue(prefs.getBoolean("confirmRecycle", false));

        // A new screen reads the stored values back rather than keeping the first screen's state.
        OptionsActivity again = open();
        assertFalse(((CheckBox) again.findViewById(R.id.options_enableAudio)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.options_enableFairFF)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.options_confirmRecycle)).isChecked());

        // Launching the main menu copies the stored audio option into the service's static flag.
        Robolectric.buildActivity(TowerEntry.class).setup();
        assertFalse(MenuMusicService.mAudioEnabled);
    }

    @Test
    public void showsVersionAndKills() {
        Profile profile = new Profile(RuntimeEnvironment.getApplication());
        // Two reward points flushed before the screen opens make the kills text end in " 2".
        profile.addRewardsPoint();
        profile.addRewardsPoint();
        profile.flush();
        OptionsActivity options = open();
        assertEquals("1.0", ((TextView) options.findViewById(R.id.text_build_number)).getText().toString());
        assertTrue(((TextView) options.findViewById(R.id.options_kills)).getText().toString().endsWith(" 2"));
    }

    @Test
    public void creditsAndLinks() {
        OptionsActivity options = open();
        options.findViewById(R.id.options_button_credits).performClick();
        Intent credits = shadowOf(options).getNextStartedActivity();
        assertEquals(Credits.class.getName(), credits.getComponent().getClassName());
        List<Activity> resumed = Views.resumes();
        // The Credits screen is built from the very intent options sent, and must reach resume.
        Credits screen = Robolectric.buildActivity(Credits.class, credits).setup().get();
        assertNotNull(screen.findViewById(android.R.id.content));
        assertTrue(resumed.contains(screen));

        for (int id : new int[] {R.id.options_button_forums, R.id.options_button_facebook, R.id.options_button_help}) {
            options.findViewById(id).performClick();
            Intent link = shadowOf(options).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // Only the scheme of each link is checked, for forums, social page and help alike.
            assertTrue(link.getDataString().startsWith("http://"));
        }
    }

    private static MediaPlayer player(MenuMusicService service) {
        return ReflectionHelpers.getField(service, "mMediaPlayer");
    }

    private static MediaPlayer waitFor(MenuMusicService service, boolean present) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, until the player's presence matches;
        // it returns whatever is there then, so the caller's assertion reports a timeout.
        for (int i = 0; i < 100 && (player(service) != null) != present; i++) {
            Thread.sleep(50);
        }
        return player(service);
    }

    @Test
    public void menuMusicFadesInLoopsAndStops() throws Exception {
        // Registers the raw music with ShadowMediaPlayer, 60 000 ms long with no prepare delay, so
        // the service can open it, and sets music volume to half.
        GameHost.playable(R.raw.main_menu);
        // The static field is reset before the menu starts so this run begins from zero.
        ReflectionHelpers.setStaticField(MenuMusicService.class, "mPlayRef", 0);
        ActivityController<TowerEntry> menu = Robolectric.buildActivity(TowerEntry.class).setup();
        MenuMusicService service = Robolectric.buildService(MenuMusicService.class).create().get();
        try {
            MediaPlayer mp = waitFor(service, true);
            assertNotNull(mp);
            ShadowMediaPlayer shadow = shadowOf(mp);
            assertTrue(mp.isLooping());
            assertTrue(shadow.isReallyPlaying());
            // 600 ms in, the volume lies strictly between 0 and 1, so the fade-in has begun but
            // not finished.
            Thread.sleep(600);
            float volume = shadow.getLeftVolume();
            assertTrue(volume > 0);
            assertTrue(volume < 1);

            // Leaving the menu fades the music out and releases the player.
            menu.pause();
            assertNull(waitFor(service, false));

            // Back on the menu it starts again; switching audio off stops it at once.
            menu.resume();
            assertNotNull(waitFor(service, true));
            // Clearing the static flag must release the player within 400 ms, without the menu
            // pausing.
            MenuMusicService.mAudioEnabled = false;
            Thread.sleep(400);
            assertNull(player(service));
        } finally {
            // Runs in finally so the service shuts down even when an assertion above fails.
            service.onDestroy();
        }
    }
}
