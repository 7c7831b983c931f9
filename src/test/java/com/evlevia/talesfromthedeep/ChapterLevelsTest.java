/*
 * Plays levels 2 and 3 from start to finish through a Device. complete() picks a level in the
 * menu's picker, and play() turns a route string into held direction keys, jumps and action
 * presses, one frame at a time. The ChapterLevel is read by reflection once and then watched while
 * keys move it, so a route needs the same level object to stay on screen the whole way. The tests
 * then check the completion dialog and what the next screen receives: level 3 gets level 2's score
 * and the very same inventory object, and level 3 ends in a ChapterEndingView whose exit leads
 * through a dialog to a new MainActivity.
 */
package com.evlevia.talesfromthedeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.evlevia.talesfromthedeep.game.ChapterEndingView;
import com.evlevia.talesfromthedeep.game.ChapterLevel;
import com.evlevia.talesfromthedeep.game.ChapterLevelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Levels 2 and 3 played on ChapterLevelView's keys, as the walkthroughs in shared/ lay them out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterLevelsTest {
    /**
     * Tokens must be separated by exactly one space: play() splits on a single space, so a double
     * space would give an empty token and fail at charAt(0).
     */
    static final String LEVEL_TWO = "R1400 E R860 E R2440 E R740 E R1400 E E L460 E R1750 E R1250 E E L460 E R2790 E R2100 E";
    /**
     * The second literal starts with a space, so the joined route keeps single separators.
     */
    static final String LEVEL_THREE = "R1420 E R760 E E R1460 E E L460 E L1110 E E R940 E R1150 E E R1360 E E E R1540 E"
            + " L460 E L420 E E R1420 E R1110 E E L460 E R2110 E R1420 E";
    /**
     * JUnit builds a new instance for each test, so each test launches its own activity.
     */
    private final Device device = new Device();

    /** Plays the level chosen in the picker to its end, which the next frame reports. */
    private ChapterLevel complete(int item, String route, int score) {
        device.pick(item);
        // Read right after the pick, so it is the level the picker opened; play() reads the field
        // again and gets this same object, because no frame runs in between.
        ChapterLevel level = level();
        play(route);
        assertTrue(level.complete);
        assertEquals(score, level.score);
        device.frames(1);
        return level;
    }

    /**
     * Goes through Device.field, so a screen without a field named level fails the test with an
     * AssertionError.
     */
    private ChapterLevel level() { return Device.field(device.screen(), "level"); }

    /**
     * Plays a route: R or L with a position walks there, jumping whenever a crate stops the walk;
     * E is the action key, which also closes an open document.
     */
    private void play(String route) {
        ChapterLevel level = level();
        for (String move : route.split(" ")) {
            if (move.equals("E")) {
                device.type(KeyEvent.KEYCODE_E);
                device.frames(1);
                continue;
            }
            boolean right = move.charAt(0) == 'R';
            // Targets are absolute x positions: R1400 holds D while level.x < 1400, so the walk
            // ends on the first frame at or past 1400.
            float target = Float.parseFloat(move.substring(1));
            int key = right ? KeyEvent.KEYCODE_D : KeyEvent.KEYCODE_A;
            device.key(KeyEvent.ACTION_DOWN, key);
            // At most 3600 frames per move, which is a minute at 60 frames per second.
            for (int frame = 0; right ? level.x < target : level.x > target; frame++) {
                assertTrue(move + " stopped at " + level.x, frame < 3600);
                float before = level.x;
                device.frames(1);
                // An unchanged x on the ground means a crate is stopping the walk, so Space is
                // tapped while the direction key stays down and the jump carries over it.
                if (level.x == before && level.grounded) device.type(KeyEvent.KEYCODE_SPACE);
            }
            // The key is released before the next token, so only one direction key is ever down.
            device.key(KeyEvent.ACTION_UP, key);
        }
    }

    @Test
    public void completingLevelTwoLeadsToLevelThreeWithTheInventoryAndScore() {
        // Picker entry 1 opens level 2.
        ChapterLevel levelTwo = complete(1, LEVEL_TWO, 500);
        assertEquals("Förderstrecke geschafft!", device.title());
        assertTrue(device.message().endsWith("Punkte: 500"));
        // The positive button moves on to level 3.
        device.press(DialogInterface.BUTTON_POSITIVE);
        ChapterLevel levelThree = level();
        assertEquals(3, levelThree.number);
        assertEquals(500, levelThree.score);
        // The same inventory object, not an equal copy.
        assertSame(levelTwo.inventory, levelThree.inventory);
        assertTrue(levelThree.inventory.supplyCleared);
    }

    @Test
    public void completingLevelThreeEndsTheChapterAndItsEndLeadsBackToTheMenu() {
        complete(2, LEVEL_THREE, 550);
        assertSame(ChapterEndingView.class, device.screen().getClass());
        // Back leaves the ending; the zero-length idle then runs the tasks already due on the main
        // looper, so the chapter dialog is showing before its title is read.
        device.type(KeyEvent.KEYCODE_BACK);
        device.idle(Duration.ZERO);
        assertEquals("Kapitel 1 abgeschlossen", device.title());
        assertTrue(device.message().contains("Punkte: 550"));

        // Kept so the test can show that the positive button brings up a new activity.
        MainActivity playing = device.activity;
        device.press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(playing, device.activity);
        assertEquals(View.VISIBLE, device.view(R.id.mainMenu).getVisibility());
    }
}
