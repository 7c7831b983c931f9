/*
 * Plays the pump level, picked as the picker's fourth entry, through a keyboard walkthrough and
 * checks its hand-over to level 3: the same score and the same inventory object. walk() holds a
 * D-pad key until x reaches the target, then waits for the player to be on the ground, so each
 * step starts from standing. Between walks the test waits on the level's own flags and readings,
 * such as the choice prompt, climbing, the water level and the wind, rather than on fixed times. A
 * second test sets gameOver by hand and checks that the restart builds a new PumpLevelView.
 */
package com.evlevia.talesfromthedeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.evlevia.talesfromthedeep.game.ChapterLevel;
import com.evlevia.talesfromthedeep.game.PumpLevel;
import com.evlevia.talesfromthedeep.game.PumpLevelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pump level, chosen in the level picker and played on PumpLevelView's keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PumpLevelJobTest {
    private final Device device = new Device();
    /**
     * Set by pick() through reflection.
     */
    private PumpLevel level;

    private void pick() {
        device.pick(3);
        assertSame(PumpLevelView.class, device.screen().getClass());
        level = Device.field(device.screen(), "level");
    }

    private void walk(int key, float target) {
        device.key(KeyEvent.ACTION_DOWN, key);
        // Any key other than DPAD_RIGHT counts as a walk to the left, which stops at or below the
        // target.
        device.framesUntil(() -> key == KeyEvent.KEYCODE_DPAD_RIGHT ? level.x >= target : level.x <= target);
        device.key(KeyEvent.ACTION_UP, key);
        device.framesUntil(() -> level.grounded);
    }

    @Test
    public void theWalkthroughCompletesTheLevelAndLeadsToLevelThree() {
        pick();
        // DPAD_RIGHT stays down until the first walk() sends its UP, and B is typed once the
        // choice shows.
        device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        device.framesUntil(() -> level.choiceVisible);
        device.type(KeyEvent.KEYCODE_B);
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 1406);
        device.type(KeyEvent.KEYCODE_E);
        device.framesUntil(() -> !level.climbing);
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 2100);
        device.type(KeyEvent.KEYCODE_E);
        // The incident begins on the E itself, before any frame.
        assertTrue(level.incident());
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 2160);
        device.type(KeyEvent.KEYCODE_DPAD_DOWN);
        device.framesUntil(() -> !level.climbing);
        walk(KeyEvent.KEYCODE_DPAD_LEFT, 1060);
        device.type(KeyEvent.KEYCODE_E);
        // Waits until the water has dropped to .21 or below.
        device.framesUntil(() -> level.water <= .21f);
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 3050);
        // E is held, not typed, until the emergency release is done and the wind event is over.
        device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
        device.framesUntil(() -> level.emergencyReleased && !level.windEvent());
        device.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E);
        walk(KeyEvent.KEYCODE_DPAD_RIGHT, PumpLevel.EXIT_X);
        // Complete as soon as the exit is reached and the player has landed.
        assertTrue(level.complete);
        int score = level.score;

        // The dialog comes only after further frames.
        device.framesUntil(() -> device.dialog().isShowing());
        assertTrue(device.message().endsWith("Punkte: " + score));
        device.press(DialogInterface.BUTTON_POSITIVE);
        ChapterLevel levelThree = Device.field(device.screen(), "level");
        assertEquals(3, levelThree.number);
        assertEquals(score, levelThree.score);
        assertSame(level.inventory, levelThree.inventory);
    }

    @Test
    public void gameOverRestartsThePumpLevel() {
        pick();
        // Set directly, so the game over comes without any play.
        level.gameOver = true;
        device.framesUntil(() -> device.dialog().isShowing());
        PumpLevelView ended = (PumpLevelView) device.screen();
        device.press(DialogInterface.BUTTON_POSITIVE);
        assertSame(PumpLevelView.class, device.screen().getClass());
        // The restart builds a new view of the same type.
        assertNotSame(ended, device.screen());
    }
}
