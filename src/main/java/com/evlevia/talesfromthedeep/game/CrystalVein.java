/*
 * Holds one crystal deposit's position, its discovery and depletion flags, the Enemy working it,
 * and its mining time left, which starts at 3.
 */
package com.evlevia.talesfromthedeep.game;

public class CrystalVein {
    public final float x;
    public final float floorY;
    public boolean discovered;
    public boolean depleted;
    public Enemy worker;
    public float miningRemaining = 3f;

    public CrystalVein(float x, float floorY) {
        this.x = x;
        this.floorY = floorY;
    }
}
