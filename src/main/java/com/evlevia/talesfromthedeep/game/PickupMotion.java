/*
 * Samples a pickup gesture: value(time, channel) smoothstep-blends eight channels between keyframe
 * rows over DURATION.
 */
package com.evlevia.talesfromthedeep.game;

/** Keyframed pickup arc. */
public final class PickupMotion {
    public static final float DURATION = 1.65f;
    public static final float GRIP_TIME = .70f;

    // Each row: time, then one value per channel.
    private static final float[][] KEYS = {
        {0f, 0f,-43f,0f,-73f,12f,-42f,7f,-22f}, {.35f,-7f,-31f,7f,-55f,27f,-28f,17f,-18f},
        {.60f,-12f,-19f,7f,-43f,40f,-12f,21f,-19f}, {.70f,-12f,-19f,7f,-43f,40f,-12f,21f,-19f},
        {1.12f,-5f,-32f,4f,-59f,25f,-34f,15f,-21f}, {1.40f,0f,-43f,0f,-73f,18f,-47f,7f,-22f},
        {1.65f,0f,-43f,0f,-73f,12f,-42f,7f,-22f},
    };

    private PickupMotion() { }

    /**
     * The keys at .60 and .70 are equal, so every channel holds still until GRIP_TIME. Example:
     * time .475, channel 1 gives a = .5, eased .5, so the result is -7 + (-5) × .5 = -9.5.
     */
    public static float value(float time, int channel) {
        float t = Math.max(0f, Math.min(DURATION, time));
        for (int i = 1; i < KEYS.length; i++) {
            if (t <= KEYS[i][0]) {
                float a = (t - KEYS[i-1][0]) / (KEYS[i][0] - KEYS[i-1][0]);
                a = a * a * (3 - 2 * a);
                return KEYS[i-1][channel] + (KEYS[i][channel] - KEYS[i-1][channel]) * a;
            }
        }
        return KEYS[KEYS.length - 1][channel];
    }
}
