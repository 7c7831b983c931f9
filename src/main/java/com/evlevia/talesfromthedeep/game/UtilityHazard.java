/*
 * A timed utility hazard, either a lightning arc or a steam jet, running from a start point to an
 * end point. A repeating cycle opens with a warning window and then an active window; disabled
 * overrides everything, and continuous keeps the hazard active. The path is split into 24 segments
 * whose points and radii feed a swept collision test against a rectangle.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.RectF;

public class UtilityHazard {
    public static final int SEGMENTS = 24;
    public final boolean lightning;
    public final float x;
    public final float y;
    public final float endX;
    public final float endY;
    public final float offset;
    public boolean continuous;
    public boolean disabled;

    public UtilityHazard(boolean lightning, float x, float y, float endX, float endY, float offset) {
        this.lightning = lightning;
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
        this.offset = offset;
    }

    public float phase(float time) {
        // The cycle lasts about 4.444 seconds for lightning and about 5.474 for steam.
        float duration = (lightning ? 4.2222223f : 5.2f) / 0.95f;
        return (time + offset) % duration;
    }

    public boolean active(float time) {
        if (disabled) return false;
        if (continuous) return true;
        float phase = phase(time);
        // After the 0.7-second warning, lightning stays active for 0.45 seconds and steam for 2.4
        // seconds; the rest of the cycle is idle.
        return phase >= 0.7f && phase < (lightning ? 1.15f : 3.1f);
    }

    public boolean warning(float time) {
        return !disabled && !continuous && phase(time) < 0.7f;
    }

    public float pointX(int index) {
        float progress = index / (float) SEGMENTS;
        // The zigzag applies only to interior points, so both endpoints stay fixed; sideways
        // jitter is up to ±12.
        float zigZag = lightning && index > 0 && index < SEGMENTS ? (float) Math.sin(index * 2.4 + offset) * 12f : 0f;
        return x + (endX - x) * progress + zigZag;
    }

    public float pointY(int index) {
        return y + (endY - y) * index / (float) SEGMENTS;
    }

    public float radius(int index) {
        // Steam widens along its length, from 5.25 at index 0 to 18.9 at index 24; lightning stays
        // at 4.
        return lightning ? 4f : (5f + index * 13f / SEGMENTS) * 1.05f;
    }

    public boolean hits(RectF rectangle) {
        // Each segment is sampled about every 2 units, so a 10-unit segment gets 5 steps and 6
        // samples. Each sample tests a square box of the interpolated radius, and the first
        // overlap returns true.
        for (int index = 1; index <= SEGMENTS; index++) {
            int previous = index - 1;
            float startX = pointX(previous), startY = pointY(previous);
            float endX = pointX(index), endY = pointY(index);
            float deltaX = endX - startX, deltaY = endY - startY;
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(deltaX, deltaY) / 2.0));
            for (int step = 0; step <= steps; step++) {
                float interpolation = step / (float) steps;
                float centreX = startX + deltaX * interpolation;
                float centreY = startY + deltaY * interpolation;
                float hitRadius = radius(previous) + (radius(index) - radius(previous)) * interpolation;
                if (rectangle.intersects(centreX - hitRadius, centreY - hitRadius,
                        centreX + hitRadius, centreY + hitRadius)) {
                    return true;
                }
            }
        }
        return false;
    }
}
