/*
 * Samples a pickaxe swing: value(time, channel) smoothstep-blends between rows of a keyframe table
 * whose first and last rows are equal.
 */
package com.evlevia.talesfromthedeep.game;

/** Keyframed pickaxe swing arc. */
public final class PickaxeMotion {
    public static final float DURATION = .65f;
    public static final float IMPACT = .32f;

    // Each row: time, then one value per channel.
    private static final float[][] KEYS = {
        {0f,   12f,  25f, -55f,   5f}, {.20f, -5f, -14f, -155f, -7f},
        {.32f, 32f,  9f,  -25f,  18f}, {.40f, 30f,  20f,  15f,  20f},
        {.65f, 12f,  25f, -55f,   5f}
    };

    private PickaxeMotion() { }

    /**
     * Clamps time to 0..DURATION, then eases between the first key at or after it and the key
     * before. Example: time .26, channel 1 gives ratio .5, eased .5, so the result is -5 + 37 × .5
     * = 13.5.
     */
    public static float value(float time, int channel) {
        float t = Math.max(0f, Math.min(DURATION, time));
        for (int i = 1; i < KEYS.length; i++) {
            if (t <= KEYS[i][0]) {
                float ratio = (t - KEYS[i - 1][0]) / (KEYS[i][0] - KEYS[i - 1][0]);
                float eased = ratio * ratio * (3f - 2f * ratio);
                return KEYS[i - 1][channel] + (KEYS[i][channel] - KEYS[i - 1][channel]) * eased;
            }
        }
        return KEYS[KEYS.length - 1][channel];
    }
}
