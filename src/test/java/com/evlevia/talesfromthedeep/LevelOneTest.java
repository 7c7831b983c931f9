/*
 * Plays level 1 on its touch controls: fixed points on the 1280x720 screen press the right arrow,
 * jump, tool and skip controls. The GameManager and its GameState are read by reflection, so the
 * tests can wait frame by frame on positions and flags. One test follows a route to the lift and
 * checks the completion dialog, the score and the inventory that level 2 receives. The other walks
 * into the loss of every life, checks the game-over dialog and the restart, then leaves for the
 * menu before the next game-over dialog can appear.
 */
package com.evlevia.talesfromthedeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evlevia.talesfromthedeep.game.ChapterLevel;
import com.evlevia.talesfromthedeep.game.ChapterLevelView;
import com.evlevia.talesfromthedeep.game.GameManager;
import com.evlevia.talesfromthedeep.game.GameState;
import com.evlevia.talesfromthedeep.game.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Level 1 played on the GameView's touch controls, on a 1280x720 screen without insets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelOneTest {
    /**
     * Each control is an {x, y} pair in screen pixels; hold, release and tap read indices 0 and 1.
     */
    private static final float[] RIGHT = {330, 608}, JUMP = {1156, 608}, TOOL = {982, 514}, SKIP = {1100, 40};
    private final Device device = new Device();
    private GameManager game;
    /**
     * Captured once in startLevelOne, so every wait watches the GameState object the game held at
     * the start.
     */
    private GameState state;

    private void startLevelOne() {
        device.pick(0);
        assertSame(GameView.class, device.screen().getClass());
        game = Device.field(device.screen(), "game");
        state = game.state;
        device.frames(1);
        device.tap(SKIP[0], SKIP[1]);
        // Checked with no frame after the tap, so the tap alone ends the intro.
        assertTrue(state.introComplete);
    }

    /**
     * Sends only the DOWN, so the control stays pressed until release() sends the UP at the same
     * point.
     */
    private void hold(float[] control) { device.touch(MotionEvent.ACTION_DOWN, control[0], control[1]); }

    private void release(float[] control) { device.touch(MotionEvent.ACTION_UP, control[0], control[1]); }

    /** Lifts the finger from the right arrow, taps the control and puts it back before the next frame. */
    private void tapWhileWalking(float[] control) {
        release(RIGHT);
        device.tap(control[0], control[1]);
        hold(RIGHT);
    }

    private void jumpRight() {
        tapWhileWalking(JUMP);
        // Waiting first for the jump to start matters: without it the landing wait below would
        // return at once while the player is still on the ground.
        device.framesUntil(() -> !state.grounded);
        device.framesUntil(() -> state.grounded);
    }

    @Test
    public void theRouteToTheLiftCompletesTheLevelAndHandsTheScoreToLevelTwo() {
        startLevelOne();
        hold(RIGHT);
        device.framesUntil(() -> state.playerX >= 676);
        assertTrue(state.hasPickaxe);
        jumpRight();
        // playerY is the top of the player, so adding PLAYER_H gives the feet; they must land
        // exactly on 528, with a delta of 0.
        assertEquals(528f, state.playerY + GameManager.PLAYER_H, 0f);
        device.framesUntil(() -> state.playerX >= 1141);
        jumpRight();
        device.framesUntil(() -> state.playerX >= 1351);
        jumpRight();
        assertEquals(428f, state.playerY + GameManager.PLAYER_H, 0f);
        // Both flags are needed, so the jump waits for the upper mine cart to fall even once the
        // position is reached.
        device.framesUntil(() -> state.upperMineCartFallen && state.playerX >= 2603);
        jumpRight();
        device.framesUntil(() -> state.playerX >= 3790);
        tapWhileWalking(TOOL);
        release(RIGHT);
        // Checked with no frame after the tap, so the tool acts at once.
        assertTrue(game.steamValveClosed);
        device.framesUntil(() -> !game.koboldCameraActive());
        // Holding the point at 108,442 moves the player left until x drops to 2690 or below.
        device.touch(MotionEvent.ACTION_DOWN, 108, 442);
        device.framesUntil(() -> state.playerX <= 2690);
        device.touch(MotionEvent.ACTION_UP, 108, 442);
        // The player must be on the ground before walking right again.
        device.framesUntil(() -> state.grounded);
        hold(RIGHT);
        device.framesUntil(() -> state.playerX >= 2746);
        tapWhileWalking(TOOL);
        device.framesUntil(() -> state.levelComplete);
        // Kept to compare with the dialog and with what level 2 receives.
        int score = state.score;

        // The dialog follows 3.5 s after completion.
        device.idle(Duration.ofMillis(3_400));
        // At 3.4 s the dialog is not up yet and at 3.5 s it is, which fixes the delay to within
        // 100 ms.
        assertNotEquals("Sohle 12 geschafft!", device.title());
        device.idle(Duration.ofMillis(100));
        assertEquals("Sohle 12 geschafft!", device.title());
        assertTrue(device.message().endsWith("Punkte: " + score));
        // Kept to compare its inventory with level 2's.
        GameView levelOne = (GameView) device.screen();
        device.press(DialogInterface.BUTTON_POSITIVE);
        assertSame(ChapterLevelView.class, device.screen().getClass());
        ChapterLevel levelTwo = Device.field(device.screen(), "level");
        assertEquals(2, levelTwo.number);
        assertEquals(score, levelTwo.score);
        assertSame(levelOne.getQuestInventory(), levelTwo.inventory);
    }

    @Test
    public void losingTheLastLifeEndsInGameOverAndRestartSkipsTheIntro() {
        startLevelOne();
        hold(RIGHT);
        // Holding right with no jumps loses every life.
        device.framesUntil(() -> state.gameOver);
        assertEquals(0, state.lives);
        // The 700 ms idle lets the game-over dialog appear before its message is read.
        device.idle(Duration.ofMillis(700));
        assertTrue(device.message().endsWith(": 150"));

        GameView ended = (GameView) device.screen();
        device.press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(ended, device.screen());
        GameManager restarted = Device.field(device.screen(), "game");
        // The restarted level starts past its intro and with full lives.
        assertTrue(restarted.state.introComplete);
        assertEquals(GameState.MAX_LIVES, restarted.state.lives);

        // Back to the menu before the dialog comes: the game over stays with the level left.
        hold(RIGHT);
        device.framesUntil(() -> restarted.state.gameOver);
        MainActivity playing = device.activity;
        device.type(KeyEvent.KEYCODE_BACK);
        // The pause dialog's negative button goes back to the menu.
        device.press(DialogInterface.BUTTON_NEGATIVE);
        // The same 700 ms wait after which the game-over dialog appeared above, so it would be
        // showing by now if it were still to come.
        device.idle(Duration.ofMillis(700));
        assertNotSame(playing, device.activity);
        assertNotEquals(device.activity.getString(R.string.game_over_title), device.title());
    }
}
