/*
 * Maps a walk phase in [0, 1) to foot offset, foot lift, knee bend and body bob, and advances the
 * phase by one cycle per 104 units travelled in either direction.
 */
package com.evlevia.talesfromthedeep.game;

public final class WalkMotion {
    public static final float CYCLE_DISTANCE = 104f;

    public static float advance(float phase, float dx) {
        return wrap(phase + Math.abs(dx) / CYCLE_DISTANCE);
    }

    public static float wrap(float phase) {
        return phase - (float) Math.floor(phase);
    }

    public static float footX(float phase) {
        float p = wrap(phase);
        // During stance, the foot slides from 26 to -26 over half a cycle, which is 52 units,
        // matching the ground travelled.
        if (p < 0.5f) return 26f - p * CYCLE_DISTANCE;
        float w = (p - 0.5f) * 2f;
        // During swing, smoothstep eases the foot from -26 back to 26.
        return -26f + 52f * w * w * (3f - 2f * w);
    }

    public static float footLift(float phase) {
        float p = wrap(phase);
        if (p < 0.5f) return 0f;
        return (float) Math.sin((p - 0.5f) * 2f * Math.PI) * 6f;
    }

    public static float kneeBend(float phase) {
        return 3f + footLift(phase) * 0.8f;
    }

    public static float bob(float phase) {
        // The cosine completes two periods per cycle, so the body bobs twice per stride, between 0
        // and 3.
        return (1f - (float) Math.cos(wrap(phase) * 4f * Math.PI)) * 1.5f;
    }

    private WalkMotion() {
    }
}
