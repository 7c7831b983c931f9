/*
 * Checks that the clock turns nanosecond timestamps into whole 1/60 s steps, carrying the
 * remainder, starting fresh on the first call and after reset, and capping huge or backward gaps.
 */
package com.evlevia.talesfromthedeep.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedStepClockTest {
    private static final long SECOND = 1_000_000_000L;
    private final FixedStepClock clock = new FixedStepClock();

    @Test
    public void countsWholeSixtiethsAndCapsLongOrBackwardGaps() {
        assertEquals(0, clock.advance(5 * SECOND));
        assertEquals(0, clock.advance(5 * SECOND + 16_000_000L));
        // 16 ms, then 1 ms more: the carried remainder completes the first step.
        assertEquals(1, clock.advance(5 * SECOND + 17_000_000L));
        // The 0.33 ms left over plus 100 ms makes six steps of 16.67 ms.
        assertEquals(6, clock.advance(5 * SECOND + 117_000_000L));
        assertEquals(15, clock.advance(3_600 * SECOND));
        assertEquals(0, clock.advance(SECOND));
        clock.reset();
        assertEquals(0, clock.advance(3_601 * SECOND));
    }
}
