package com.evlevia.talesfromthedeep.game;

/**
 * A rock from the ceiling; y is its centre. It hangs through a 1.1 s warning, then falls until it
 * lands, and its debris stays for debrisRemaining seconds.
 */
public class FallingRock {
    public final float x;
    public final float radius;
    public float y;
    public float velocityY;
    public float warningRemaining = 1.1f;
    public boolean landed;
    public float debrisRemaining;

    public FallingRock(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }
}
