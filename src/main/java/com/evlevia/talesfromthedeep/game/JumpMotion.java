package com.evlevia.talesfromthedeep.game;

/** Shared animation curves for jumps. */
public final class JumpMotion {
    public static final float LANDING_DURATION = .18f;

    private JumpMotion() { }

    /** Tuck amount: 1 at the ground, falling to 0 as the jump height approaches 580. */
    public static float tuck(float jumpY) {
        return Math.max(0f, 1f - Math.abs(jumpY) / 580f);
    }

    /** Brief sine-shaped compression over the landing duration. */
    public static float compression(float landingTimer) {
        // The timer counts down from LANDING_DURATION, so t runs 0 to 1 and the sine peaks at 5
        // midway; e.g. timer .09 gives t .5 and 5.
        float t = 1f - Math.max(0f, Math.min(1f, landingTimer / LANDING_DURATION));
        return (float) Math.sin(t * Math.PI) * 5f;
    }
}
