/*
 * Drives PumpLevel at 1/60 s per update with no clock, placing the player through its position
 * fields and calling interact, chooseHelp and setHolding where each rule applies. The tests cover
 * the helper's offer and how it comes back after a refusal, the ladder, the bridge and the
 * incident started by the tool case, the pump repair and the water level, the draught and the exit
 * payout, and steam damage with lives.
 */
package com.evlevia.talesfromthedeep.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pump level's rules on PumpLevel, with the player placed where each rule applies. */
public class PumpLevelTest {
    /**
     * Not final because one test swaps in a fresh level partway through.
     */
    private PumpLevel level = new PumpLevel(new QuestInventory(), 0);

    private void run(float seconds, boolean left, boolean right) {
        // The frame count is rounded: 3.9 s runs 234 updates and 1/60 s runs one.
        for (int i = 0; i < Math.round(seconds * 60); i++) level.update(1f / 60f, left, right);
    }

    private void walkRightUntil(float x) {
        // Fails after 3600 frames, one minute, if x never reaches the target.
        for (int i = 0; level.x < x; i++) { assertTrue(i < 3600); level.update(1f / 60f, false, true); }
    }

    private void standAt(float x, float feet) {
        // Offsets by 22 and 72 so the given x is the player's centre and the feet rest at the
        // given height.
        level.x = x - 22f;
        level.y = feet - 72f;
        level.grounded = true;
    }

    @Test
    public void floezOffersHelpAgainOnlyAfterTheRefusalIsWalkedAway() {
        // Three seconds walking right reach the offer, and one more second shows the walk is held
        // while the choice is open.
        run(3f, false, true);
        assertTrue(level.choiceVisible);
        float x = level.x;
        run(1f, false, true);
        assertEquals(x, level.x, 0f);
        level.chooseHelp(false);
        assertEquals(PumpLevel.Help.DECLINED, level.help);
        // The deep water stops the walk at its edge, far enough away to re-arm the offer.
        run(6f, false, true);
        assertFalse(level.choiceVisible);
        // The walk stops with the player's right edge 44 wide at WATER_START.
        assertEquals(PumpLevel.WATER_START - 44f, level.x, 0f);
        run(4f, true, false);
        assertTrue(level.choiceVisible);
        // Asked again, the offer uses its repeat wording.
        assertEquals("Na, willste jetzt meine Hilfe?", level.helpQuestion());
        level.chooseHelp(true);
        assertEquals(PumpLevel.Help.ACCEPTED, level.help);
    }

    @Test
    public void theLadderLeadsToTheBridgeWhereTheToolCaseStartsTheIncident() {
        level.help = PumpLevel.Help.ACCEPTED;
        standAt(PumpLevel.LADDER_X, 560f);
        level.interact();
        assertTrue(level.climbing);
        // Two idle seconds finish the climb; the steam is still off on the bridge.
        run(2f, false, false);
        assertFalse(level.climbing);
        assertTrue(level.onBridge());
        assertFalse(level.steamEnabled());

        walkRightUntil(PumpLevel.BAG_X - 30f);
        level.interact();
        assertTrue(level.incident());
        assertFalse(level.powerOn || level.valveOpen);
        assertTrue(level.steamEnabled());
        // After the incident the main ladder is in the steam and no longer climbs.
        standAt(PumpLevel.LADDER_X, PumpLevel.BRIDGE_Y);
        level.interact();
        assertFalse(level.climbing);
    }

    @Test
    public void theWaterFallsOnlyOnceFloezHasRepairedThePump() {
        standAt(PumpLevel.VALVE_X, 560f);
        level.interact();
        standAt(PumpLevel.PUMP_X, 560f);
        level.interact();
        assertTrue(level.pumpRunning());
        // The pump runs after valve and switch, yet the water stays at 1 for five seconds.
        run(5f, false, false);
        assertEquals(1f, level.water, 0f);

        // Taking the tool case left the pump without power and valve.
        level = new PumpLevel(new QuestInventory(), 0);
        level.help = PumpLevel.Help.ACCEPTED;
        level.bagTaken = true;
        standAt(level.floezX(), 560f);
        level.interact();
        assertEquals(PumpLevel.Help.REPAIRING, level.help);
        // Starting the repair pays 100 at once.
        assertEquals(100, level.score);
        // The pump starts between 3.9 s and 9 s after the repair begins, and by 9 s the water is
        // down to about half.
        run(3.9f, false, false);
        assertFalse(level.pumpRunning());
        assertEquals(1f, level.water, 0f);
        run(5.1f, false, false);
        assertTrue(level.pumpRunning());
        assertEquals(.5f, level.water, .02f);
    }

    @Test
    public void holdingOnThroughTheDraughtOpensTheWayToTheExit() {
        standAt(PumpLevel.EMERGENCY_SWITCH_X, 560f);
        level.interact();
        assertTrue(level.emergencyReleased);
        level.setHolding(true);
        float x = level.x;
        // Holding for 8.2 s keeps x unchanged until the draught ends and the door stands open.
        run(8.2f, false, false);
        assertEquals(x, level.x, 0f);
        assertTrue(level.doorOpen() && !level.windEvent());
        level.setHolding(false);
        walkRightUntil(PumpLevel.EXIT_X);
        assertTrue(level.complete);
        // With nothing else scored, the exit pays 100 health times 5 plus 500, which is 1000.
        assertEquals(100 * 5 + 500, level.score);

        PumpLevel blown = new PumpLevel(new QuestInventory(), 0);
        blown.x = PumpLevel.EMERGENCY_SWITCH_X - 22f;
        blown.y = 560f - 72f;
        blown.interact();
        // Without holding, the same 8.2 s of draught leave the player at DRY_CHECKPOINT and the
        // level unfinished.
        for (int i = 0; i < 8.2f * 60; i++) blown.update(1f / 60f, false, false);
        assertEquals(PumpLevel.DRY_CHECKPOINT, blown.x, 0f);
        assertFalse(blown.complete);
    }

    @Test
    public void theSteamAtTheLadderCostsLivesUntilTheLastEndsTheLevel() {
        level.bagTaken = true;
        standAt(PumpLevel.LADDER_X, PumpLevel.BRIDGE_Y);
        level.health = 10;
        // One frame in the steam at 10 health costs a life, refills health to 100 and moves the
        // player to x 740.
        run(1f / 60f, false, false);
        assertEquals(2, level.lives);
        assertEquals(100, level.health);
        assertEquals(740f, level.x, 0f);

        standAt(PumpLevel.LADDER_X, PumpLevel.BRIDGE_Y);
        level.lives = 1;
        level.health = 10;
        // Cleared so the next frame in the steam can hit again.
        level.invulnerable = 0f;
        run(1f / 60f, false, false);
        assertTrue(level.gameOver);
        // After game over, holding right leaves the player where the last hit left them.
        run(1f, false, true);
        assertEquals(PumpLevel.LADDER_X - 22f, level.x, 0f);
    }
}
