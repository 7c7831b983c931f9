/*
 * Checks the main activity's screens through a Device: the timed opener and skipping it by tap,
 * where the menu text sits on the landscape, the level picker's four entries and the views they
 * open, the placeholder buttons, the language choice, and the pause dialog. Timings are tested by
 * idling the main looper to 100 ms before and at each switch, so each switch time is pinned within
 * 100 ms. A language change and a return from a level both replace the activity, and that new
 * activity shows the menu without the opener.
 */
package com.evlevia.talesfromthedeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlevia.talesfromthedeep.game.ChapterLevel;
import com.evlevia.talesfromthedeep.game.ChapterLevelView;
import com.evlevia.talesfromthedeep.game.GameView;
import com.evlevia.talesfromthedeep.game.PumpLevelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * NATIVE graphics makes Robolectric measure and draw with the real graphics library, so view sizes
 * like the menu title's height come out as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Device device = new Device();

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read as not shown.
     */
    private boolean shows(int id) { return device.view(id).getVisibility() == View.VISIBLE; }

    private String text(int id) { return ((TextView) device.view(id)).getText().toString(); }

    @Test
    public void openerShowsStudioThenTitleThenMenuAndATapSkips() {
        // At launch only the studio and the skip hint are up.
        assertTrue(shows(R.id.openerStudio) && shows(R.id.skipHint));
        assertFalse(shows(R.id.openerTitle) || shows(R.id.mainMenu));
        // The studio still shows at 2.9 s and gives way to the title at 3.0 s.
        device.idle(Duration.ofMillis(2_900));
        assertTrue(shows(R.id.openerStudio));
        device.idle(Duration.ofMillis(100));
        assertTrue(shows(R.id.openerTitle) && !shows(R.id.openerStudio));
        // The title holds for 2.2 s, so at 5.1 s it still shows and at 5.2 s the menu replaces it.
        device.idle(Duration.ofMillis(2_100));
        assertTrue(shows(R.id.openerTitle));
        device.idle(Duration.ofMillis(100));
        assertTrue(shows(R.id.mainMenu) && shows(R.id.menuLandscape));
        assertFalse(shows(R.id.openerTitle) || shows(R.id.skipHint));

        // A second Device launches its own activity, so the tap path starts from the studio again.
        Device tapped = new Device();
        // A tap on the root view skips straight from the studio to the title.
        tapped.click(R.id.main);
        assertTrue(tapped.view(R.id.openerTitle).getVisibility() == View.VISIBLE);
        // The tap cancels the studio's timer, so the title keeps its own 2.2 s.
        tapped.idle(Duration.ofMillis(2_199));
        assertTrue(tapped.view(R.id.openerTitle).getVisibility() == View.VISIBLE);
        // The second tap skips the title, and the third changes nothing once the menu is up.
        tapped.click(R.id.main);
        assertTrue(tapped.view(R.id.mainMenu).getVisibility() == View.VISIBLE);
        tapped.click(R.id.main);
        assertTrue(tapped.view(R.id.mainMenu).getVisibility() == View.VISIBLE);
    }

    @Test
    public void menuTextIsPlacedOnTheLandscape() {
        device.openMenu();
        // A 1280x720 view covered by the 1600x900 landscape: scale 0.8, nothing cut off, 16 px
        // padding. Title: 720 x 0.355 - 16 - 12 = 227.6. Subtitle: 720 x 0.635 - 16 + 30 = 471.2.
        assertEquals(227, device.view(R.id.menuTitle).getHeight());
        // Both values are cut to whole pixels: 227.6 gave a height of 227 and 471.2 gives a margin
        // of 471, so the fractions are dropped rather than rounded.
        assertEquals(471, ((FrameLayout.LayoutParams) device.view(R.id.menuSubtitle).getLayoutParams()).topMargin);
    }

    @Test
    public void levelPickerOpensEachLevelAndCloses() {
        device.openMenu();
        device.click(R.id.buttonStart);
        // The picker lists four levels.
        assertEquals(4, device.dialog().getListView().getCount());
        // Cancelling closes the picker and leaves the menu as it was.
        device.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(device.dialog().isShowing());
        assertTrue(shows(R.id.mainMenu));

        // Indexed by picker entry: entry 0 opens a GameView, 1 and 2 a ChapterLevelView, 3 a
        // PumpLevelView.
        Class<?>[] screens = {GameView.class, ChapterLevelView.class, ChapterLevelView.class, PumpLevelView.class};
        for (int item = 0; item < screens.length; item++) {
            // A new Device for each entry, since picking replaces the menu with the level.
            Device picked = new Device();
            picked.pick(item);
            assertSame(screens[item], picked.screen().getClass());
            // Only entries 1 and 2 hold a ChapterLevel, and entry n opens level n + 1.
            if (item == 1 || item == 2) {
                ChapterLevel level = Device.field(picked.screen(), "level");
                assertEquals(item + 1, level.number);
            }
        }
    }

    @Test
    public void eachPlaceholderButtonShowsThePlaceholder() {
        device.openMenu();
        for (int id : new int[] {R.id.buttonRanking, R.id.buttonTutorial, R.id.buttonShare, R.id.buttonSettings, R.id.buttonAbout}) {
            // Clears the latest dialog, so dialog() returns the one this click opens.
            ShadowDialog.reset();
            device.click(id);
            assertTrue(device.dialog().isShowing());
            assertEquals(device.activity.getString(R.string.placeholder_message), device.message());
            // Closed before the next button is clicked.
            device.press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void languageSwitchesTheTextsAndReopensTheMenu() {
        device.openMenu();
        MainActivity before = device.activity;
        device.click(R.id.buttonLanguage);
        // Entry 0 switches to German and recreates the activity, which opens on the menu without
        // the opener.
        device.choose(0);
        assertNotSame(before, device.activity);
        assertTrue(shows(R.id.mainMenu) && !shows(R.id.openerStudio));
        assertEquals("Spiel starten", text(R.id.buttonStart));
        assertEquals("Ein Abenteuer unter Tage", text(R.id.menuSubtitle));

        device.click(R.id.buttonLanguage);
        device.choose(1);
        assertTrue(shows(R.id.mainMenu));
        assertEquals("Start game", text(R.id.buttonStart));

        MainActivity english = device.activity;
        device.click(R.id.buttonLanguage);
        // Cancelling keeps the same activity and its English texts.
        device.press(DialogInterface.BUTTON_NEGATIVE);
        assertSame(english, device.activity);
        assertEquals("Start game", text(R.id.buttonStart));
    }

    @Test
    public void pauseHoldsTheLevelUntilContinueAndBackToMenuReopensTheMenu() {
        // Picker entry 1 opens level 2, and Back opens the pause dialog.
        device.pick(1);
        ChapterLevel level = Device.field(device.screen(), "level");
        device.type(KeyEvent.KEYCODE_BACK);
        assertEquals(device.activity.getString(R.string.pause_message), device.message());
        device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
        device.frames(30);
        // Thirty frames with D held leave the player at 140, so no time passes while the dialog is
        // open.
        assertEquals(140f, level.x, 0f);

        device.press(DialogInterface.BUTTON_POSITIVE);
        // Pressed again after continuing, and 30 frames then carry the player past 180.
        device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
        device.frames(30);
        assertTrue(level.x > 180f);

        MainActivity playing = device.activity;
        device.type(KeyEvent.KEYCODE_BACK);
        // The negative button returns to the menu in a new activity, without the opener.
        device.press(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(playing, device.activity);
        assertTrue(shows(R.id.mainMenu) && !shows(R.id.openerStudio));
    }
}
