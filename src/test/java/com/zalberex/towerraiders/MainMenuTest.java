/*
 * Starts TowerEntry with Robolectric and checks its main menu: three buttons are visible, and
 * clicking options, new game or buy now starts the screen or view intent the test reads back with
 * getNextStartedActivity. Each test builds its own activity through create, start and resume. The
 * buy-now test checks the trial state on both sides of the click, so the click has to start a view
 * intent and leave the app still a trial.
 */
package com.zalberex.towerraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalberex.towerraiders.Entry.LevelConfirm;
import com.zalberex.towerraiders.Entry.OptionsActivity;
import com.zalberex.towerraiders.Entry.TowerEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private TowerEntry start() {
        // setup runs create, start and resume, so the menu's buttons are laid out before a test
        // looks them up.
        return Robolectric.buildActivity(TowerEntry.class).setup().get();
    }

    @Test
    public void menuShowsItsThreeButtons() {
        TowerEntry entry = start();
        for (int id : new int[] {R.id.mainmenu_options, R.id.mainmenu_newgame, R.id.mainmenu_buynow}) {
            assertEquals(View.VISIBLE, entry.findViewById(id).getVisibility());
        }
    }

    @Test
    public void optionsOpensTheOptionsScreen() {
        TowerEntry entry = start();
        entry.findViewById(R.id.mainmenu_options).performClick();
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newGameOpensTheLevelHub() {
        TowerEntry entry = start();
        entry.findViewById(R.id.mainmenu_newgame).performClick();
        assertEquals(LevelConfirm.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyNowLinksToThePaidEditionWhileTheTrialCheckHolds() {
        TowerEntry entry = start();
        // Only the trial build is expected to show this button's behaviour, so IsPaid must be
        // false here.
        assertFalse(App.IsPaid());
        entry.findViewById(R.id.mainmenu_buynow).performClick();
        Intent market = shadowOf(entry).getNextStartedActivity();
        // The started intent has to be a plain view action carrying the store page as its data.
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zalberex.towerraidersgold", market.getDataString());
        assertTrue(App.IsTrial());
    }
}
