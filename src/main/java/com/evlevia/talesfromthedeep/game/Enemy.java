/*
 * Holds the mutable state of one enemy as public fields that game code and renderers such as
 * DwarfRenderer read and write directly. It covers position and patrol range, the entrance
 * animation, vein mining, jumping and status effects. Long fields such as frozenUntil are
 * timestamps compared with the current time, while float counters count seconds.
 */
package com.evlevia.talesfromthedeep.game;

public class Enemy {
    public float x;
    public float y;
    public final float width;
    public float direction = 1f;
    public final float patrolMin;
    public final float patrolMax;
    public final int contactDamage;
    public final float floorY;
    public String speech;
    public float speechRemaining;
    public float speechCooldown;
    public boolean grounded = true;
    /**
     * Starting at 2 means DwarfRenderer treats the entrance as already finished, so the enemy is
     * drawn normally unless code lowers this value.
     */
    public float entranceElapsed = 2f;
    public float entranceTargetX = 805f;
    public float entranceTargetY = 640f;
    public CrystalVein vein;
    public float crystalX;
    public float crystalY;
    public float workRemaining;
    public float activityElapsed;
    public float searchTarget;
    public boolean miner;
    public float rejectedUntil;
    public CrystalVein rejectedVein;
    public final boolean requiresPickaxe;
    public long emergesAt;
    public boolean defeated;
    public boolean fleeing;
    public long fleeingUntil;
    public float velocityY;
    public float jumpCooldown;
    public boolean canJump = true;
    public boolean obstacleJump;
    public boolean jumpBlocked;
    public float jumpStartX;
    public float jumpStartY;
    public float jumpDirection;
    public long frozenUntil;
    public boolean slowed;
    public int flashlightHits;
    public int crystalsMined;

    public Enemy(float x, float patrolMin, float patrolMax,
                 long emergesAt, int contactDamage, float width) {
        // The short form puts the enemy on the default floor at 640, with no pickaxe requirement.
        this(x, patrolMin, patrolMax, emergesAt, contactDamage, width, 640f, false);
    }

    public Enemy(float x, float patrolMin, float patrolMax,
                 long emergesAt, int contactDamage, float width,
                 float floorY, boolean requiresPickaxe) {
        this.x = x;
        this.patrolMin = patrolMin;
        this.patrolMax = patrolMax;
        this.emergesAt = emergesAt;
        this.contactDamage = contactDamage;
        this.width = width;
        this.floorY = floorY;
        // The enemy starts standing on its own floor.
        this.y = floorY;
        this.requiresPickaxe = requiresPickaxe;
    }
}
