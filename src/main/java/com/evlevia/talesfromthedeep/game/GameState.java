/*
 * Holds the shared, mutable state of one level run as public fields that other code reads and
 * writes directly: player motion, health, lives and score, pickups, hazards, power-ups, messages
 * and intro progress. The constants fix the world size and the health and life limits, which
 * FloezObserver also uses as its starting baseline. The constructor sets the start positions, the
 * full health and lives, and the opening message.
 */
package com.evlevia.talesfromthedeep.game;

import java.util.Random;

public class GameState {
    public static final float WORLD_WIDTH = 4800f;
    public static final float LEVEL_EXTENSION = 1200f;
    public static final float PLAYABLE_END = 4190f;
    public static final float WORLD_HEIGHT = 720f;
    public float introElapsed;
    public float pickupElapsed;
    public boolean takingDynamite;
    public boolean introComplete;
    public static final int MAX_HEALTH = 100;
    public static final int MAX_LIVES = 3;
    public final QuestInventory inventory;
    public float playerX;
    public float playerY;
    public float velocityX;
    public float velocityY;
    public boolean facingRight = true;
    public float checkpointX = 380f;
    public float checkpointY = 560f;
    public float idleElapsed;
    public float mineCartX;
    public float upperMineCartX;
    public float upperMineCartY;
    public float upperMineCartVelocityY;
    public boolean upperMineCartFalling;
    public boolean upperMineCartFallen;
    public int health;
    public int lives;
    public boolean levelComplete;
    public long levelStartedAt;
    public boolean gameOver;
    public boolean collectibleTaken;
    public boolean hasPickaxe;
    public boolean breadTaken;
    public boolean snuffTaken;
    public boolean waterTaken;
    public boolean lunchTaken;
    public boolean startRockBroken;
    public boolean wallBroken;
    public boolean holding;
    public boolean walking;
    public boolean grounded;
    public float walkPhase;
    public int score;
    public float regenerationProgress;
    public int regenerationRemaining;
    public float electricShockRemaining;
    public float benneCallRemaining;
    public String message;
    public long messageUntil;
    public boolean collapsingPlatformGone;
    public long collapsingPlatformStarted;
    public boolean brittleGalleryGone;
    public float lunchSpawnRemaining;
    public boolean lunchVisible;
    public float lunchX;
    public float lunchY;
    // Power-up effects store expiry times rather than countdowns.
    public long invulnerableUntil;
    public long hammerUntil;
    public boolean hammerImpactPending;
    public boolean hammerActive;
    public long flashlightUntil;
    public boolean flashlightActive;
    public float landingRemaining;
    public GameState(QuestInventory inventory) {
        this.inventory = inventory;
        // nextFloat returns a value in [0, 1), so lunch first appears after 10 to just under 30
        // seconds.
        this.lunchSpawnRemaining = 10f
                + new Random().nextFloat() * 20f;
        this.health = MAX_HEALTH;
        this.lives = MAX_LIVES;
        // The player starts at the default checkpoint, so an early respawn returns to the start.
        this.playerX = 380f;
        this.playerY = 560f;
        this.mineCartX = 850f;
        this.upperMineCartX = 1810f;
        this.upperMineCartY = 316f;
        this.levelStartedAt = System.currentTimeMillis();
        this.message = "Kumpel 2: Wat is dat für'n Loch?!";
        // Long.MAX_VALUE keeps the opening message up until other code replaces it.
        this.messageUntil = Long.MAX_VALUE;
    }

    public GameState() {
        this(new QuestInventory());
    }}
