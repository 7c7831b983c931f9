/*
 * Drives GameManager one 1/60 s frame at a time, puts the player on the floor at chosen x
 * positions by writing state directly, and drops or sets up objects by hand so each test checks
 * one rule. The rules covered are the timing and placement of falling rocks, rock damage, the
 * pickaxe pickup and rubble, and the exit's condition and payout.
 */
package com.evlevia.talesfromthedeep.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Level 1's rules on GameManager, with the wall clock stepped along with the game. Dwarfs and
 * utility hazards are removed so that each rule is seen alone.
 */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {
    private final GameManager game = new GameManager();
    private final GameState state = game.state;

    @Before
    public void alone() {
        game.finishIntro();
        game.enemies.clear();
        game.utilityHazards.clear();
    }

    private void steps(int count, boolean left, boolean right) {
        for (int i = 0; i < count; i++) {
            // The clock moves before each update so time read from the system matches the 1/60 s
            // passed in.
            ShadowSystemClock.advanceBy(Duration.ofNanos(16_666_667L));
            game.update(1f / 60f, left, right);
        }
    }

    /**
     * Rounds to whole frames: 1/60 gives one step and .75 gives 45.
     */
    private void idle(float seconds) { steps(Math.round(seconds * 60), false, false); }

    private void standOnFloorAt(float x) {
        state.playerX = x;
        // Feet at y 640, the same floor height a landed rock's bottom is checked against.
        state.playerY = 640f - GameManager.PLAYER_H;
        state.grounded = true;
    }

    @Test
    public void fallingRocksComeOnlyInTheirStretchHangThroughTheWarningAndClearAfterLanding() {
        standOnFloorAt(2960f);
        // Seven seconds at x 2960 bring no rock, so this spot lies outside the rock stretch.
        idle(7f);
        assertTrue(game.fallingRocks.isEmpty());

        standOnFloorAt(3200f);
        int waited = 0;
        // Polls frame by frame and fails if no rock appears within four seconds plus one frame.
        while (game.fallingRocks.isEmpty()) { idle(1f / 60f); assertTrue(++waited <= 4 * 60 + 1); }
        FallingRock rock = game.fallingRocks.get(0);
        assertTrue(rock.x >= 3020f && rock.x <= 3520f && rock.radius >= 12f && rock.radius <= 27f);
        // The player stands below the gallery, so the rock hangs from its underside at 456.
        float hanging = 456f + rock.radius;
        assertEquals(hanging, rock.y, 0f);
        idle(1f);
        assertEquals(hanging, rock.y, 0f);
        assertTrue(rock.warningRemaining > 0f);
        // After 1.2 s the rock has left its hanging point.
        idle(.2f);
        assertTrue(rock.y > hanging);
        while (!rock.landed) idle(1f / 60f);
        assertEquals(640f, rock.y + rock.radius, 0f);
        standOnFloorAt(3700f);
        // Moved away first; the landed rock is still there after 0.75 s and gone after 0.85 s.
        idle(.75f);
        assertTrue(game.fallingRocks.contains(rock));
        idle(.1f);
        assertFalse(game.fallingRocks.contains(rock));
    }

    @Test
    public void aLargeRockCosts25AndASmallOne15() {
        standOnFloorAt(3700f);
        dropOnThePlayer(22f);
        // Radius 22 takes 25 from 100; after a 1.5 s pause, radius 21 takes 15, giving 60.
        assertEquals(75, state.health);
        idle(1.5f);
        dropOnThePlayer(21f);
        assertEquals(60, state.health);
    }

    private void dropOnThePlayer(float radius) {
        // Starts above the player standing at 3700, with its warning zeroed so it falls at once.
        FallingRock rock = new FallingRock(3722f, 520f, radius);
        rock.warningRemaining = 0f;
        game.fallingRocks.add(rock);
        idle(.5f);
    }

    @Test
    public void thePickaxeIsNeededForTheRubbleAndIsPickedUpOnce() {
        assertFalse(state.hasPickaxe);
        // Puts the player's right edge at RUBBLE_LEFT, touching the rubble.
        standOnFloorAt(GameManager.RUBBLE_LEFT - GameManager.PLAYER_W);
        for (int swing = 0; swing < 3; swing++) {
            game.useTool();
            idle(.7f);
        }
        assertFalse(state.wallBroken);
        assertEquals("Dafür brauchst du eine Spitzhacke", state.message);

        standOnFloorAt(628f);
        // One frame at x 628 picks up the pickaxe for 150 points.
        idle(1f / 60f);
        assertTrue(state.hasPickaxe);
        assertEquals(150, state.score);
        // Walking left and right over the spot for 30 frames each adds no second pickup.
        steps(30, true, false);
        steps(30, false, true);
        assertEquals(150, state.score);

        standOnFloorAt(GameManager.RUBBLE_LEFT - GameManager.PLAYER_W);
        game.useTool();
        // With the pickaxe, one swing and 2 s break the wall for 75 more.
        idle(2f);
        assertTrue(state.wallBroken);
        assertEquals(150 + 75, state.score);
    }

    @Test
    public void theExitNeedsTheSteamValveClosedAndPaysForTheHealthLeft() {
        standOnFloorAt(4016f);
        idle(1f / 60f);
        assertFalse(state.levelComplete);
        assertEquals("Erst das Dampfventil auf der oberen Ebene schließen!", state.message);

        // The valve is set directly instead of being reached in play.
        game.steamValveClosed = true;
        state.health = 80;
        int before = state.score;
        idle(1f / 60f);
        assertTrue(state.levelComplete);
        // Pays 5 per health point plus 500: 80 health gives 900.
        assertEquals(before + 80 * 5 + 500, state.score);
    }
}
