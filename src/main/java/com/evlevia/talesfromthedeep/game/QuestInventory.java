package com.evlevia.talesfromthedeep.game;

/**
 * Quest progress flags and items.
 */
public final class QuestInventory {
    public boolean hasDynamite;
    public boolean hasFuse;
    public boolean supplyCleared;
    public boolean mineDamageKnown;
    public boolean foundSchwatterClue;

    /** Ready once both dynamite and fuse are held. */
    public boolean isReadyForLevelThree() {
        return hasDynamite && hasFuse;
    }
}
