/*
 * Turns frame timestamps in nanoseconds into whole 60 Hz steps and carries the leftover time to
 * the next frame. Nanoseconds are multiplied by 60, so one step is exactly 1e9 units and integer
 * math never drifts.
 */
package com.evlevia.talesfromthedeep.game;

public final class FixedStepClock {
    public static final float STEP_SECONDS = 1f / 60f;
    private static final long UNITS_PER_STEP = 1_000_000_000L;
    private static final long MAX_FRAME_NANOS = UNITS_PER_STEP / 4L;

    private long lastFrameNanos;
    private long pendingUnits;
    private boolean started;

    public int advance(long nowNanos) {
        if (!started) {
            lastFrameNanos = nowNanos;
            started = true;
            return 0;
        }
        long elapsed = nowNanos - lastFrameNanos;
        lastFrameNanos = nowNanos;
        // Gaps are clamped to 0..250 ms, so a pause yields at most 15 steps and a backwards clock
        // yields none; a 20 ms gap gives 1.2e9 units, which is 1 step with 0.2e9 carried over.
        elapsed = Math.max(0L, Math.min(elapsed, MAX_FRAME_NANOS));
        pendingUnits += elapsed * 60L;
        int steps = (int) (pendingUnits / UNITS_PER_STEP);
        pendingUnits %= UNITS_PER_STEP;
        return steps;
    }

    /**
     * The next advance takes its time as the new base and returns 0.
     */
    public void reset() {
        started = false;
        pendingUnits = 0L;
    }
}
