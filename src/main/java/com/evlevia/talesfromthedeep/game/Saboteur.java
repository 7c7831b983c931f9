/*
 * Enemy variant with state for one of two saboteur kinds, electric or steam, each starting out
 * headed for its own utility control.
 */
package com.evlevia.talesfromthedeep.game;

public class Saboteur extends Enemy {
    public final boolean electricity;
    public float stunnedRemaining;
    public int nextUtilityIndex;
    public float sabotageElapsed;
    public UtilityHazard utilityTarget;
    public boolean finished;

    public Saboteur(boolean electricity) {
        super(760f, 805f, 4090f, 0L, 10, 32f);
        this.electricity = electricity;
        y = 730f;
        entranceElapsed = 0f;
        // The search target is the power switch or the steam valve, shifted left by half the
        // saboteur's width; the kind is fixed at construction.
        searchTarget = electricity ? GameManager.POWER_SWITCH_X - width / 2f : GameManager.STEAM_VALVE_X - width / 2f;
    }

    public String name() {
        return electricity ? "Klüter" : "Pitter";
    }
}
