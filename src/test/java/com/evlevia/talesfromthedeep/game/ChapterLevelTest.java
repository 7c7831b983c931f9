/*
 * Tests ChapterLevel directly, without views or Android. level() builds a level with a fresh
 * QuestInventory, stand() looks a site up in level.sites and places the player on it, and run()
 * steps update() 60 times a second with the given left and right input. Each test sets the fields
 * a rule depends on, then calls interact(), jump() or run() to check doors and exits, steam damage
 * and lives, emergency power and its circuits, and crates and documents.
 */
package com.evlevia.talesfromthedeep.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of levels 2 and 3 on ChapterLevel, with the player placed where each rule applies. */
public class ChapterLevelTest {

    private static ChapterLevel level(int number) { return new ChapterLevel(number, new QuestInventory(), 0); }

    /** Puts the player's centre on the site of that room with that id (or door target). */
    private static void stand(ChapterLevel level, int room, String id, int target) {
        for (ChapterLevel.Site site : level.sites) {
            // All three must match; the calls here pass -1 for every site that is not a door.
            if (site.room == room && site.id.equals(id) && site.target == target) {
                level.room = room;
                // x is the player's left edge and the player is 44 wide, as the crate check below
                // shows with x + 44, so subtracting 22 centres the player on the site.
                level.x = site.x - 22f;
                return;
            }
        }
        // Fails with the site's id when no site matches.
        throw new AssertionError(id);
    }

    private static void run(ChapterLevel level, float seconds, boolean left, boolean right) {
        // Seconds become rounded frame counts: 2 s gives 120 updates of 1/60 s.
        for (int i = 0; i < Math.round(seconds * 60); i++) level.update(1f / 60f, left, right);
    }

    @Test
    public void doorsAndExitsWaitForWhatTheyNeed() {
        ChapterLevel two = level(2);
        stand(two, 2, "door", 5);
        two.interact();
        // Without the key the door leaves the player in room 2.
        assertEquals(2, two.room);
        two.key = true;
        two.interact();
        assertEquals(5, two.room);
        stand(two, 5, "exit", -1);
        // The exit also needs the crowbar.
        two.interact();
        assertFalse(two.complete);
        two.crowbar = true;
        two.health = 85;
        two.interact();
        assertTrue(two.complete && two.inventory.supplyCleared);
        // Completing the level adds the remaining health of 85 to 300 points.
        assertEquals(85 + 300, two.score);

        ChapterLevel three = level(3);
        stand(three, 0, "door", 3);
        // Overview and radio alone do not open this door; the log is needed too.
        three.overview = three.radio = true;
        three.interact();
        assertEquals(0, three.room);
        three.log = true;
        three.interact();
        assertEquals(3, three.room);
    }

    @Test
    public void steamHurtsUntilTheValveIsClosedAndEachLifeRestartsAtTheLastDoor() {
        ChapterLevel level = level(2);
        stand(level, 0, "door", 1);
        level.interact();
        // The x just after the door is where a lost life puts the player back.
        float entrance = level.x;
        level.x = 1320f;
        run(level, 2f, false, false);
        // Two seconds in the steam cost one hit of 15, from 100 to 85.
        assertEquals(85, level.health);
        // One more hit once the 1.5 s of grace are over, none while the steam rests.
        run(level, 2.5f, false, false);
        assertEquals(70, level.health);
        // Bounded at 60 seconds of steam before a life must be lost.
        for (int second = 0; level.lives == 3; second++) {
            assertTrue(second < 60);
            run(level, 1f, false, false);
        }
        // A lost life restores full health and returns the player to the last door passed.
        assertEquals(100, level.health);
        assertEquals(entrance, level.x, 0f);
        for (int second = 0; !level.gameOver; second++) {
            assertTrue(second < 120);
            // Put back in the steam each second, since each lost life moves the player to the
            // door.
            level.x = 1320f;
            run(level, 1f, false, false);
        }
        assertEquals(0, level.lives);

        ChapterLevel closed = level(2);
        stand(closed, 1, "valve", -1);
        closed.interact();
        closed.x = 1320f;
        // With the valve closed, 8 s in the steam cost nothing.
        run(closed, 8f, false, false);
        assertEquals(100, closed.health);
    }

    @Test
    public void emergencyPowerNeedsTheFuseAndTheCircuitsSetToLightReportAndPhone() {
        ChapterLevel level = level(3);
        stand(level, 1, "power", -1);
        level.interact();
        // Power fails without a fuse.
        assertFalse(level.power);
        stand(level, 1, "fusebox", -1);
        // The fuse box is used once without the fuse and once after it is set.
        level.interact();
        level.fuse = true;
        level.interact();
        stand(level, 1, "power", -1);
        level.interact();
        // The fuse alone is not enough; the circuits must be set too.
        assertFalse(level.power);
        for (int circuit = 0; circuit < 3; circuit++) {
            stand(level, 1, "c" + circuit, -1);
            // Circuit i is pressed i + 1 times, so c2 is pressed three times and shows TELEFON.
            for (int press = 0; press <= circuit; press++) level.interact();
        }
        assertEquals("TELEFON", ChapterLevel.setting(level.circuits[2]));
        stand(level, 1, "power", -1);
        level.interact();
        assertTrue(level.power);
        // Restoring power gives 100 points.
        assertEquals(100, level.score);
        stand(level, 1, "c0", -1);
        level.interact();
        // Once the power is on, pressing c0 again leaves it at 1, so the circuits no longer
        // change.
        assertEquals(1, level.circuits[0]);
    }

    @Test
    public void aCrateStopsTheWalkUntilJumpedAndADocumentOnlyCloses() {
        ChapterLevel level = level(2);
        run(level, 6f, false, true);
        // Walking right for 6 s, the crate stops the player's right edge, x + 44, within the 4 px
        // just short of 1000.
        assertTrue(level.x + 44f <= 1000f && level.x + 44f > 996f);
        level.jump();
        run(level, .8f, false, true);
        // Two jumps, 0.8 s apart, carry the player past 1070.
        level.jump();
        run(level, 1f, false, true);
        assertTrue(level.x > 1070f);

        stand(level, 0, "notice", -1);
        level.interact();
        assertNotNull(level.document);
        float x = level.x;
        run(level, 1f, false, true);
        // While the document is open, walking leaves x unchanged.
        assertEquals(x, level.x, 0f);
        level.interact();
        assertNull(level.document);
        // Closing the document keeps the player in room 0.
        assertEquals(0, level.room);
    }
}
