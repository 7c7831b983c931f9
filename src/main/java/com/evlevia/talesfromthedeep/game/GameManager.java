/*
 * Runs one mine level as a side-view world where y grows downward: a player walks, jumps and
 * swings a pickaxe, miner enemies hunt for crystal veins, two saboteurs turn electric and steam
 * hazards back on, and rocks fall in a cave-in zone. update is the per-frame entry point. It
 * advances the timers, moves the player against fixed and movable solids, steps enemies,
 * saboteurs, rocks and hazards, and then resolves pickups and the level exit. All of this shares
 * the public GameState and the manager's own fields. jump, useTool, hammer and flashlight are
 * input calls; some of them only set timers or flags that later updates resolve, such as a pickaxe
 * impact that lands part way through a swing.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Level geometry is held as constants in world units with y increasing downward. The player's feet
 * are at top plus PLAYER_H, while enemies and saboteurs keep their feet at their plain y.
 */
public class GameManager {
    public static final float PLAYER_W = 44f;
    public static final float PLAYER_H = 72f;
    public static final float CART_TOP = 528f;
    private static final float FLOOR_Y = 640f;
    /**
     * Added to vertical speed each second. With the jump speed of -580 used by the player and
     * enemies, the peak rise is 580 * 580 / (2 * 1450) = 116 units, the same limit shouldEnemyJump
     * uses for obstacles.
     */
    private static final float GRAVITY = 1450f;
    /**
     * Horizontal speed per second. At a dt of 1/60 s the player moves 4.5 units a frame; saboteurs
     * walk at 0.92 of it, 248.4 units per second.
     */
    private static final float MOVE_SPEED = 270f;
    /**
     * Right end of enemy roaming. Enemies with nothing to mine walk toward it or toward x 810 at
     * the left end.
     */
    private static final float ROAM_END = 4090f;
    private static final long INTRO_DURATION_MS = 3300L;
    public static final float POWER_SWITCH_X = 1260f;
    public static final float STEAM_VALVE_X = 3850f;
    public static final float STEAM_VALVE_Y = 390f;
    /**
     * Shared by the niche, the start rock and the rubble. hammer queues two follow-up swings, so
     * one press can land all three hits if the aim stays on the target.
     */
    private static final int ROCK_HITS_REQUIRED = 3;
    public static final float START_ROCK_LEFT = 500f;
    public static final float START_ROCK_RIGHT = 570f;
    public static final float START_ROCK_TOP = 440f;
    public static final float PICKAXE_LEFT = 670f;
    public static final float PICKAXE_RIGHT = 720f;
    public static final float PICKAXE_TOP = 582f;
    public static final float PICKAXE_BOTTOM = 640f;
    public static final float DYNAMITE_X = 406f;
    public static final float DYNAMITE_Y = 616f;
    public static final float CART_W = 118f;
    public static final float CART_MIN_X = 820f;
    public static final float CART_MAX_X = 910f;
    public static final float LOW_CEILING_LEFT = 1740f;
    public static final float LOW_CEILING_RIGHT = 2170f;
    public static final float LOW_CEILING_BOTTOM = 300f;
    public static final float ROCK_BASIN_LEFT = 2510f;
    public static final float ROCK_BASIN_RIGHT = 2750f;
    public static final float ROCK_BASIN_FLOOR_Y = 640f;
    public static final float BRITTLE_GALLERY_LEFT = 2620f;
    public static final float BRITTLE_GALLERY_RIGHT = 2740f;
    public static final float UPPER_GALLERY_LEFT = 1440f;
    /**
     * y of the upper cart's top edge while it stands on the gallery; moveHorizontal uses it to
     * decide whether the player's body is at cart height.
     */
    public static final float UPPER_CART_TOP = 316f;
    public static final float UPPER_CART_MIN_X = 1760f;
    /**
     * The cart's right limit equals BRITTLE_GALLERY_LEFT, so a cart pushed to the end of its
     * travel drops through the brittle part of the gallery.
     */
    public static final float UPPER_CART_MAX_X = 2620f;
    public static final float GALLERY_END_LEFT = 3970f;
    public static final float GALLERY_END_RIGHT = 4020f;
    public static final float GALLERY_END_TOP = 170f;
    public static final float GALLERY_END_BOTTOM = 428f;
    public static final float SNUFF_LEFT = 1580f;
    public static final float SNUFF_RIGHT = 1625f;
    public static final float SNUFF_TOP = 383f;
    public static final float SNUFF_BOTTOM = 428f;
    public static final float NICHE_X = 1840f;
    /**
     * Refers to the long upper-gallery platform, the third one added in the constructor. Its
     * stretch from 2620 to 2740 stops carrying anything once brittleGalleryGone is set.
     */
    public static final int UPPER_GALLERY_PLATFORM_INDEX = 2;
    private static final int COLLAPSING_PLATFORM_INDEX = -1;
    public static final float RUBBLE_LEFT = 2790f;
    public static final float RUBBLE_RIGHT = 2940f;
    public static final float RUBBLE_TOP = 456f;
    public static final float RUBBLE_BOTTOM = FLOOR_Y;
    public static final int RUBBLE_ASCENT_FIRST_STEP_INDEX = 0;
    public static final int RUBBLE_ASCENT_SECOND_STEP_INDEX = 1;
    public static final int RUBBLE_RECOVERY_FIRST_STEP_INDEX = 3;
    public static final int RUBBLE_RECOVERY_SECOND_STEP_INDEX = 4;

    public final GameState state;
    /**
     * One-way surfaces that the player, enemies and rocks land on from above. Index order matters:
     * index 2 is the upper gallery, and indices 3 and 4 are the small ledges that shouldEnemyJump
     * treats as climbable.
     */
    public final List<RectF> platforms = new ArrayList<>();
    public final List<CrystalVein> crystalVeins = new ArrayList<>();
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<FallingRock> fallingRocks = new ArrayList<>();
    public final List<UtilityHazard> utilityHazards = new ArrayList<>();
    public final List<Saboteur> saboteurs = new ArrayList<>();
    /**
     * Seconds of hazard time. It advances whenever updateUtilityHazards runs, even while the
     * player is invulnerable, and is passed to each hazard's active check.
     */
    public float utilityTime;
    /**
     * Set by the player at the power switch and cleared again by the electricity saboteur; both
     * also change the disabled flag of lightning hazards.
     */
    public boolean powerOff;
    public boolean steamValveClosed;
    /**
     * Limits the saboteur release and the camera sequence to the first closing of the steam valve.
     */
    private boolean saboteursReleased;
    /**
     * A negative value means the camera sequence is not running. Setting it to 0 starts the
     * sequence, which ends at 4.2 s when koboldCameraActive turns false.
     */
    public float koboldCameraElapsed = -1f;
    public boolean nicheOpened;
    public boolean nicheBonusTaken;
    private int nicheHits;
    private int startRockHits;
    private int rubbleHits;
    /**
     * Counts replacements, so successive replacement enemies cycle through the four replacement
     * entrance spots.
     */
    private int replacementNumber;
    /**
     * Follow-up swings still queued by hammer. Cleared when the aimed target changes or a life is
     * lost.
     */
    private int automaticObjectSwings;
    /**
     * Target code that miningTarget returned when hammer was pressed: 0 for none, 1 for the niche,
     * 2 for the start rock, 3 for the rubble.
     */
    private int automaticMiningTarget;
    /**
     * Marks the current swing as a queued follow-up. applyPickaxeImpact does not let such swings
     * stun saboteurs.
     */
    private boolean automaticPickaxeSwing;
    private final Random random = new Random();
    /**
     * Seconds the player must spend inside the cave-in zone before the next rock spawns. The
     * countdown pauses while the player is outside the zone.
     */
    private float rockSpawnRemaining = 4f;

    public GameManager() {
        this(new QuestInventory());
    }

    /**
     * Builds the fixed level content. The given QuestInventory is handed to the new GameState, and
     * update later sets its dynamite flag.
     */
    public GameManager(QuestInventory inventory) {
        state = new GameState(inventory);
        // The start rock begins broken, so the start-rock checks in movement, mining and
        // enemySolids pass over it from the first frame.
        state.startRockBroken = true;
        // A low step from 1035 to 1185 with its top at 548, then a higher step up to 1395 with its
        // top at 488. moveHorizontal and enemySolids extend these rectangles down to the floor, so
        // the steps also act as walls.
        platforms.add(new RectF(1035f, 548f, 1185f, 576f));
        platforms.add(new RectF(1185f, 488f, 1395f, 516f));
        platforms.add(new RectF(UPPER_GALLERY_LEFT, 428f, GALLERY_END_LEFT, 456f));
        // The two small ledges at x 1440 (indices 3 and 4) let enemies walking left climb back up
        // to gallery height.
        platforms.add(new RectF(1440f, 560f, 1470f, 580f));
        platforms.add(new RectF(1440f, 488f, 1485f, 508f));
        // Column from 1395 to 1440 between gallery height and the floor. It closes the gap between
        // the higher step and the gallery and also walls off player and enemies.
        platforms.add(new RectF(1395f, 428f, UPPER_GALLERY_LEFT, FLOOR_Y));

        // Each row holds the x and foot y that an enemy travels to after climbing out of the hole;
        // 640 is the floor and 428 the upper gallery.
        float[][] entrances = {
                {850f, FLOOR_Y}, {1570f, 428f}, {3100f, FLOOR_Y},
                {3700f, 428f}, {2200f, FLOOR_Y}, {2390f, 428f}
        };
        for (int i = 0; i < entrances.length; i++) {
            // The fourth argument grows by 900 per enemy, from 1900 for the first to 6400 for the
            // sixth.
            Enemy enemy = new Enemy(760f, 805f, ROAM_END,
                    1900L + i * 900L, 10, 45f);
            // y 730 lies below the floor, inside the hole; updateEnemies lifts the enemy out
            // during its entrance.
            enemy.y = 730f;
            // While entranceElapsed is below 2, updateEnemies runs the scripted entrance instead
            // of normal behaviour.
            enemy.entranceElapsed = 0f;
            enemy.entranceTargetX = entrances[i][0];
            enemy.entranceTargetY = entrances[i][1];
            enemies.add(enemy);
        }

        for (Enemy enemy : enemies) {
            enemy.miner = true;
            enemy.searchTarget = (enemy.patrolMin + enemy.patrolMax) / 2f;
        }

        // Each row holds a vein's x and the floor y it stands on: 640 for the floor, 548 and 488
        // for the two steps, 428 for the upper gallery.
        float[][] veinSpots = {
                {890f, FLOOR_Y}, {980f, FLOOR_Y}, {1135f, 548f}, {1260f, 488f},
                {1390f, FLOOR_Y}, {1760f, FLOOR_Y}, {1910f, FLOOR_Y},
                {2200f, FLOOR_Y}, {2480f, FLOOR_Y}, {2670f, FLOOR_Y},
                {1500f, 428f}, {1690f, 428f}, {2390f, 428f}, {2590f, 428f},
                {3010f, FLOOR_Y}, {3420f, FLOOR_Y}, {3820f, FLOOR_Y},
                {3050f, 428f}, {3480f, 428f}, {3850f, 428f}
        };
        for (float[] v : veinSpots) {
            crystalVeins.add(new CrystalVein(v[0], v[1]));
        }
        // Every enemy still has y 730 here, more than 8 units below any vein floor.
        // chooseEnemyDestination therefore finds no vein and sets a roaming target; the real
        // choice happens when the enemy's entrance finishes.
        for (Enemy enemy : enemies) {
            chooseEnemyDestination(enemy);
        }

        float[][] lunchSpots = {
                {900f, FLOOR_Y}, {1100f, 548f}, {1510f, 428f},
                {1710f, 428f}, {2470f, 428f}, {2610f, FLOOR_Y}
        };
        // The lunch box spot is picked at random from six with its own Random. The box appears
        // only after the lunchSpawnRemaining countdown in update.
        float[] startingSpot = lunchSpots[new Random().nextInt(lunchSpots.length)];
        state.lunchX = startingSpot[0];
        state.lunchY = startingSpot[1];

        // Places ten hazards: six lightning cables, three steam vents and one boiler.
        createUtilityHazards();
    }

    /**
     * Ends the intro, either when its timer runs out in update or when called directly; the guard
     * makes a repeat call do nothing. It sets introElapsed to the same 53.5 s that update waits
     * for, so both paths leave the same state.
     */
    public void finishIntro() {
        if (state.introComplete) return;
        state.introComplete = true;
        state.introElapsed = 53.5f;
        // Places the player at 628, 568, which puts the feet at 568 + 72 = 640 on the floor, and
        // makes that spot the checkpoint that loseLife returns to.
        state.checkpointX = state.playerX = 628f;
        state.checkpointY = state.playerY = 568f;
        state.velocityY = 0f;
        state.velocityX = 0f;
        state.grounded = true;
        state.facingRight = true;
        state.benneCallRemaining = 3f;
        // isEnemyVisible measures enemy emergence from this wall-clock time, so the staggered
        // enemies only start coming out after the intro.
        state.levelStartedAt = System.currentTimeMillis();
        showMessage("Benne ist weg! Die Wesen steigen aus dem Loch …");
    }

    /**
     * Advances one frame of dt seconds with the current state of the left and right buttons. Most
     * timers use dt, but swings, the beam, freezes and invulnerability use
     * System.currentTimeMillis and keep running on the wall clock between calls.
     */
    public void update(float dt, boolean left, boolean right) {
        // Cleared first, so every early return below leaves the walk animation stopped.
        state.walking = false;
        if (state.levelComplete || state.gameOver) return;
        long now = System.currentTimeMillis();
        // During the intro only its timer runs. The frame that reaches 53.5 s calls finishIntro
        // and returns, so physics starts on the next frame.
        if (!state.introComplete) {
            state.introElapsed += dt;
            if (state.introElapsed >= 53.5f) {
                finishIntro();
            }
            return;
        }
        // Countdowns are clamped at zero so later checks can compare them with 0.
        state.benneCallRemaining = Math.max(0f, state.benneCallRemaining - dt);
        state.electricShockRemaining = Math.max(0f, state.electricShockRemaining - dt);
        state.landingRemaining = Math.max(0f, state.landingRemaining - dt);
        // While the camera sequence plays, the player, enemies and hazards are paused. Saboteurs
        // move only in the window from 0.8 to 3.2 s, where koboldCameraWeight holds 1. Elapsed
        // time is capped at 4.2, so the sequence ends exactly when koboldCameraActive turns false.
        if (koboldCameraActive()) {
            koboldCameraElapsed = Math.min(4.2f, koboldCameraElapsed + dt);
            if (koboldCameraElapsed >= 0.8f && koboldCameraElapsed <= 3.2f) {
                updateSaboteurs(dt);
            }
            return;
        }
        updateRegeneration(dt);
        // Once its countdown runs out, the lunch box becomes visible and stays visible until it is
        // picked up.
        if (!state.lunchTaken && !state.lunchVisible) {
            state.lunchSpawnRemaining -= dt;
            if (state.lunchSpawnRemaining <= 0f) {
                state.lunchVisible = true;
            }
        }
        // While the dynamite pickup plays, input and gravity are ignored and the player is held
        // still. When pickupElapsed reaches PickupMotion.DURATION, the item goes into the
        // inventory and normal play resumes on the next frame.
        if (state.takingDynamite) {
            recordInput();
            state.pickupElapsed = Math.min(PickupMotion.DURATION, state.pickupElapsed + dt);
            state.velocityY = 0f;
            state.velocityX = 0f;
            if (state.pickupElapsed >= PickupMotion.DURATION) {
                state.takingDynamite = false;
                state.inventory.hasDynamite = true;
                showMessage("Dynamit verstaut – für Level 3 aufheben!");
            }
            return;
        }
        // Pressing both buttons or neither gives zero speed. Facing only changes when there is
        // movement, so a standing player keeps the last direction.
        float requestedSpeed = left == right ? 0f : (left ? -MOVE_SPEED : MOVE_SPEED);
        state.velocityX = requestedSpeed;
        if (requestedSpeed != 0f) state.facingRight = requestedSpeed > 0f;
        // Gravity is added each played frame, even on the ground. moveVertical then lands the
        // player again and zeroes the speed, which keeps the grounded flag current.
        state.velocityY += GRAVITY * dt;
        float previousPlayerX = state.playerX;
        moveHorizontal(state.velocityX * dt);
        // Measured after collisions, so pushing against a wall, or against a cart at its limit,
        // does not animate walking.
        float walkedDistance = Math.abs(state.playerX - previousPlayerX);
        // The falling upper cart is stepped between the player's horizontal and vertical moves. On
        // the frame it lands, it shoves an overlapping player aside before vertical collision
        // runs.
        updateUpperMineCart(dt);
        boolean wasGrounded = state.grounded;
        float fallingSpeed = state.velocityY;
        moveVertical(state.velocityY * dt);
        // The landing pose only plays after falls faster than 100 units per second, so stepping
        // off a small edge does not trigger it. fallingSpeed is read before moveVertical zeroes
        // the velocity.
        if (!wasGrounded && state.grounded && fallingSpeed > 100f) {
            state.landingRemaining = JumpMotion.LANDING_DURATION;
        }
        state.walking = state.grounded && walkedDistance > 0.01f;
        if (state.walking) {
            state.walkPhase = WalkMotion.advance(state.walkPhase, walkedDistance);
        }
        // Enemies, saboteurs, rocks and hazards can all damage the player here. Defeated enemies
        // are replaced before interactions run, and the replacements begin their entrance on the
        // next frame.
        updateEnemies(dt, now);
        updateSaboteurs(dt);
        updateFallingRocks(dt);
        updateUtilityHazards(dt);
        replaceDefeatedDwarfs();
        handleInteractions();
        // A swing lasts 650 ms, and its hit lands once 321 ms have passed (hammerUntil minus 329).
        // The pending flag limits each swing to one impact.
        if (state.hammerImpactPending && now >= state.hammerUntil - 329L) {
            state.hammerImpactPending = false;
            applyPickaxeImpact();
        }
        // Queued swings continue only while miningTarget still reports the target the press was
        // aimed at. Each one starts as soon as the previous swing's 650 ms are over; turning away
        // or walking off cancels the rest.
        if (automaticObjectSwings > 0) {
            if (miningTarget() != automaticMiningTarget) automaticObjectSwings = 0;
            else if (now >= state.hammerUntil) {
                automaticObjectSwings--;
                automaticPickaxeSwing = true;
                startPickaxeSwing(now);
            }
        }
        // Dropping below y 800, for example into the floorless shaft between 720 and 800, costs a
        // life.
        if (state.playerY > 800f) hurtFromFall();
        state.hammerActive = System.currentTimeMillis() < state.hammerUntil;
        state.flashlightActive = System.currentTimeMillis() < state.flashlightUntil;
        // Input, being airborne, landing, a swing, the beam or the level end resets the idle
        // timer; otherwise it grows, capped at 3600 s.
        if (left || right || !state.grounded || state.landingRemaining > 0f
                || state.hammerActive || state.flashlightActive
                || state.levelComplete || state.gameOver) {
            recordInput();
        } else {
            state.idleElapsed = Math.min(3600f, state.idleElapsed + dt);
        }
    }

    /**
     * True from 0 up to, but not including, 4.2 s; the resting value of -1 keeps it false.
     */
    public boolean koboldCameraActive() {
        return koboldCameraElapsed >= 0f && koboldCameraElapsed < 4.2f;
    }

    /**
     * Blend factor for the camera sequence. It rises from 0 to 1 over the first 0.8 s, stays at 1
     * until 3.2 s and falls back over the last second, with each ramp shaped by v * v * (3 - 2v).
     * At 0.4 s the ramp value is 0.5 and the weight is 0.25 * 2 = 0.5; at 0.2 s it is 0.25 and the
     * weight is 0.0625 * 2.5 = 0.15625.
     */
    public float koboldCameraWeight() {
        if (!koboldCameraActive()) return 0f;
        float value = koboldCameraElapsed < 0.8f
                ? koboldCameraElapsed / 0.8f
                : koboldCameraElapsed > 3.2f ? 4.2f - koboldCameraElapsed : 1f;
        return value * value * (3f - 2f * value);
    }

    /**
     * Resets the idle timer. The input methods call it even when the action itself is refused.
     */
    public void recordInput() {
        state.idleElapsed = 0f;
    }

    /**
     * A speed of -580 under GRAVITY 1450 gives a rise of 116 units over 0.4 s. Only a grounded
     * player can jump, so calls made in the air change nothing but the idle timer.
     */
    public void jump() {
        if (koboldCameraActive()) return;
        recordInput();
        if (state.grounded && state.introComplete && !state.gameOver) {
            if (state.takingDynamite || state.levelComplete) return;
            state.velocityY = -580f;
            state.grounded = false;
            state.landingRemaining = 0f;
        }
    }

    /**
     * One action button. It works the power switch first, then the steam valve, then the dynamite
     * crate, and swings the pickaxe only when none of these applies; standing at a usable control
     * never starts a swing.
     */
    public void useTool() {
        if (koboldCameraActive()) return;
        recordInput();
        if (canSwitchOffPower()) {
            powerOff = true;
            // Turning the power off affects only lightning hazards; steam vents and the boiler
            // belong to the valve branch.
            for (UtilityHazard hazard : utilityHazards) {
                if (hazard.lightning) {
                    hazard.disabled = true;
                }
            }
            showMessage("Strom abgeschaltet – die elektrischen Gefahren sind aus!");
        } else if (canCloseSteamValve()) {
            steamValveClosed = true;
            // The first closing starts the camera sequence and spawns the two saboteurs. A later
            // closing, after a saboteur has reopened the valve, only turns the steam hazards off
            // again.
            boolean activateCameraAction = !saboteursReleased;
            if (activateCameraAction) {
                saboteursReleased = true;
                koboldCameraElapsed = 0f;
                saboteurs.add(new Saboteur(true));
                saboteurs.add(new Saboteur(false));
            }
            // Disables each non-lightning hazard, including the continuous boiler, which
            // chooseSaboteurUtility never picks as a single target.
            for (UtilityHazard hazard : utilityHazards) {
                if (!hazard.lightning) hazard.disabled = true;
            }
            showMessage(activateCameraAction
                    ? "Dampf abgestellt! Klüter und Pitter kommen aus dem Loch!"
                    : "Dampf im gesamten Level wieder abgestellt!");
        } else if (canTakeDynamite()) {
            // Snaps the player 34 units right of the crate, facing left, and cancels any swing or
            // beam so the pickup animation starts from a clean pose.
            state.playerX = DYNAMITE_X + 34f;
            state.facingRight = false;
            state.velocityX = 0f;
            state.velocityY = 0f;
            state.flashlightActive = false;
            state.hammerActive = false;
            state.flashlightUntil = state.hammerUntil = 0L;
            state.hammerImpactPending = false;
            state.pickupElapsed = 0f;
            state.takingDynamite = true;
            showMessage("Die Kiste nehmen …");
        } else {
            hammer();
        }
    }

    public boolean canTakeDynamite() {
        return false;
    }

    /**
     * Ignored while a swing is still running. If the swing is aimed at the niche, the start rock
     * or the rubble, it queues two more swings, so one press can give the three hits that
     * ROCK_HITS_REQUIRED demands.
     */
    public void hammer() {
        if (koboldCameraActive()) return;
        recordInput();
        if (state.levelComplete || state.gameOver || !state.introComplete || state.takingDynamite) return;
        long now = System.currentTimeMillis();
        if (now < state.hammerUntil) return;
        automaticMiningTarget = miningTarget();
        automaticObjectSwings = automaticMiningTarget == 0 ? 0 : 2;
        automaticPickaxeSwing = false;
        startPickaxeSwing(now);
    }

    /**
     * Returns 0 without a pickaxe or in a blocked state, so hits without the tool never repeat
     * automatically. The niche is checked first, then the start rock, then the rubble, and the
     * first box the hit box overlaps wins.
     */
    private int miningTarget() {
        if (!state.hasPickaxe || state.gameOver || state.levelComplete || state.takingDynamite) return 0;
        RectF hitBox = pickaxeHitBox();
        if (!nicheOpened
                && hitBox.intersects(NICHE_X - 48f, 540f,
                NICHE_X + 48f, FLOOR_Y)) return 1;
        if (!state.startRockBroken
                && hitBox.intersects(START_ROCK_LEFT, START_ROCK_TOP,
                START_ROCK_RIGHT, FLOOR_Y)) return 2;
        if (!state.wallBroken
                && hitBox.intersects(RUBBLE_LEFT, RUBBLE_TOP, RUBBLE_RIGHT, FLOOR_Y)) return 3;
        return 0;
    }

    /**
     * Sets the swing's end 650 ms ahead. update applies the impact part way through and clears
     * hammerActive once that time has passed.
     */
    private void startPickaxeSwing(long now) {
        state.hammerUntil = now + 650L;
        state.hammerActive = true;
        state.hammerImpactPending = true;
    }

    /**
     * Requires the player's centre within 65 units of the switch x and the feet within 4 units of
     * y 488, the top of the higher step under the switch. The player must also be grounded.
     */
    public boolean canSwitchOffPower() {
        return state.introComplete
                && !state.gameOver && !state.levelComplete && !state.takingDynamite && !powerOff
                && state.grounded && Math.abs(state.playerX + PLAYER_W / 2f - POWER_SWITCH_X) < 65f
                && Math.abs(state.playerY + PLAYER_H - 488f) < 4f;
    }

    /**
     * Same test for the valve: the centre within 75 units of x 3850 and the feet at 428, the top
     * of the upper gallery.
     */
    public boolean canCloseSteamValve() {
        return state.introComplete
                && !state.gameOver && !state.levelComplete && !state.takingDynamite && !steamValveClosed
                && state.grounded && Math.abs(state.playerX + PLAYER_W / 2f - STEAM_VALVE_X) < 75f
                && Math.abs(state.playerY + PLAYER_H - 428f) < 4f;
    }

    /**
     * A box 72 units wide directly in front of the player, from 12 to 68 units below the player's
     * top. Facing right at x 100 it spans 144 to 216; facing left it spans 28 to 100.
     */
    private RectF pickaxeHitBox() {
        return state.facingRight
                ? new RectF(state.playerX + PLAYER_W, state.playerY + 12f,
                state.playerX + PLAYER_W + 72f, state.playerY + 68f)
                : new RectF(state.playerX - 72f, state.playerY + 12f,
                state.playerX, state.playerY + 68f);
    }

    /**
     * Resolves one swing's hit against all targets. Each box is tested on its own, so a single
     * swing counts for every target it overlaps. Each target counts hits up to ROCK_HITS_REQUIRED
     * and then changes state; without the pickaxe only a hint is shown.
     */
    private void applyPickaxeImpact() {
        RectF hitBox = pickaxeHitBox();
        // Only manual swings with the pickaxe stun saboteurs. A 9 s stun also throws away the
        // saboteur's sabotage progress. A saboteur's body spans 60 units above its feet y.
        if (state.hasPickaxe && !automaticPickaxeSwing) {
            for (Saboteur saboteur : saboteurs) {
                if (hitBox.intersects(saboteur.x, saboteur.y - 60f,
                        saboteur.x + saboteur.width, saboteur.y)) {
                    saboteur.stunnedRemaining = 9f;
                    saboteur.sabotageElapsed = 0f;
                    showMessage(saboteur.name() + " ist neun Sekunden betäubt!");
                }
            }
        }
        if (!nicheOpened
                && hitBox.intersects(NICHE_X - 48f, 540f,
                NICHE_X + 48f, FLOOR_Y)) {
            if (state.hasPickaxe) {
                nicheHits++;
                if (nicheHits >= ROCK_HITS_REQUIRED) {
                    nicheOpened = true;
                    showMessage("Eine alte Vorratsnische!");
                } else showMessage("Felsen: " + nicheHits + "/3 Treffer");
            } else showMessage("Dafür brauchst du eine Spitzhacke");
        }
        if (!state.startRockBroken
                && hitBox.intersects(START_ROCK_LEFT, START_ROCK_TOP,
                START_ROCK_RIGHT, FLOOR_Y)) {
            if (state.hasPickaxe) {
                startRockHits++;
                if (startRockHits >= ROCK_HITS_REQUIRED) {
                    state.startRockBroken = true;
                    showMessage("Felsen geöffnet – die Dynamitkiste ist erreichbar!");
                } else {
                    showMessage("Felsen: " + startRockHits + "/3 Treffer");
                }
            } else {
                showMessage("Erst die Spitzhacke holen, dann den Felsen öffnen.");
            }
        }
        if (!state.wallBroken
                && hitBox.intersects(RUBBLE_LEFT, RUBBLE_TOP, RUBBLE_RIGHT, RUBBLE_BOTTOM)) {
            if (state.hasPickaxe) {
                rubbleHits++;
                if (rubbleHits >= ROCK_HITS_REQUIRED) {
                    breakWall("Geröll mit der Spitzhacke beseitigt  +75");
                } else {
                    showMessage("Geröll: " + rubbleHits + "/3 Treffer");
                }
            } else {
                showMessage("Dafür brauchst du eine Spitzhacke");
            }
        }
    }

    /**
     * A new beam may start 80 ms before the previous one ends. The beam reaches 360 units in front
     * of the player and catches visible enemies whose feet are within 110 units of the player's
     * feet; each is frozen for 3 s, and any fleeing or slowing ends.
     */
    public void flashlight() {
        if (koboldCameraActive()) return;
        recordInput();
        if (state.levelComplete || state.gameOver || !state.introComplete || state.takingDynamite) return;
        long now = System.currentTimeMillis();
        if (now < state.flashlightUntil - 80L) return;
        state.flashlightUntil = now + 350L;
        state.flashlightActive = true;
        float beamLeft = state.facingRight ? state.playerX + PLAYER_W : state.playerX - 360f;
        float beamRight = state.facingRight ? state.playerX + PLAYER_W + 360f : state.playerX;
        boolean hitAny = false;
        for (Enemy enemy : enemies) {
            boolean sameHeight = Math.abs(enemy.y - (state.playerY + PLAYER_H)) < 110f;
            if (!isEnemyVisible(enemy, now) || !sameHeight
                    || enemy.x + enemy.width < beamLeft
                    || enemy.x > beamRight) continue;
            enemy.frozenUntil = now + 3000L;
            enemy.fleeing = false;
            enemy.slowed = false;
            hitAny = true;
            // Shown once per frozen enemy, so with several hits the last message stays on screen.
            showMessage("Das Licht friert den Zwerg für 3 Sekunden ein");
        }
        if (!hitAny) showMessage("Der Lichtkegel trifft keinen Gegner");
    }

    /**
     * Moves the player by dx, then resolves blockers in a fixed order: ceiling, start rock, lower
     * cart, upper cart, fallen upper cart, rubble, the two steps, the column and the gallery end
     * wall. Each blocker puts the player flush against the side chosen by the sign of dx; with dx
     * 0, the right side is used.
     */
    private void moveHorizontal(float dx) {
        float previousX = state.playerX;
        // Keeps the player inside 0 to PLAYABLE_END.
        state.playerX = clamp(state.playerX + dx, 0f, GameState.PLAYABLE_END - PLAYER_W);
        RectF playerRect = playerRect();
        float ceilingBottom = ceilingBottomAt(state.playerX + PLAYER_W / 2f);
        // If the ceiling at the new centre hangs below the player's top, as on the slopes at the
        // cave's ends, the step is undone.
        if (state.playerY < ceilingBottom) {
            state.playerX = previousX;
            playerRect = playerRect();
        }
        if (!state.startRockBroken
                && playerRect.intersects(START_ROCK_LEFT, START_ROCK_TOP,
                START_ROCK_RIGHT, FLOOR_Y)) {
            state.playerX = dx > 0f ? START_ROCK_LEFT - PLAYER_W : START_ROCK_RIGHT;
            playerRect = playerRect();
        }
        float previousCartLeft = state.mineCartX;
        float previousCartRight = state.mineCartX + CART_W;
        // The player only pushes the cart when their body reaches below the cart top plus 12, so
        // standing on the cart (feet at 528) never pushes it.
        if (state.playerY + PLAYER_H > CART_TOP + 12f
                && state.playerY < FLOOR_Y
                && playerRect.right > previousCartLeft
                && playerRect.left < previousCartRight) {
            // Walking into the cart from the left, with the player's right edge within 5 units of
            // its left side, pushes the cart by dx (clamped to 820..910) and places the player
            // against it; at the limit, cart and player both stop. Any other overlap, such as
            // landing inside the cart, undoes the step.
            if (dx > 0f && previousX + PLAYER_W <= previousCartLeft + 5f) {
                state.mineCartX = clamp(state.mineCartX + dx, CART_MIN_X, CART_MAX_X);
                state.playerX = state.mineCartX - PLAYER_W;
            } else if (dx < 0f && previousX >= previousCartRight - 5f) {
                state.mineCartX = clamp(state.mineCartX + dx, CART_MIN_X, CART_MAX_X);
                state.playerX = state.mineCartX + CART_W;
            } else {
                state.playerX = previousX;
            }
            playerRect = playerRect();
        }
        float upperCartLeft = state.upperMineCartX;
        float upperCartRight = state.upperMineCartX + CART_W;
        // The same pushing rule for the upper cart at gallery height; it applies only before the
        // cart starts falling.
        boolean upperCartLevel = state.playerY + PLAYER_H > UPPER_CART_TOP + 12f
                && state.playerY < GALLERY_END_BOTTOM;
        if (!state.upperMineCartFalling && !state.upperMineCartFallen && upperCartLevel
                && playerRect.right > upperCartLeft
                && playerRect.left < upperCartRight) {
            if (dx > 0f && previousX + PLAYER_W <= upperCartLeft + 5f) {
                state.upperMineCartX = clamp(state.upperMineCartX + dx,
                        UPPER_CART_MIN_X, UPPER_CART_MAX_X);
                state.playerX = state.upperMineCartX - PLAYER_W;
            } else if (dx < 0f && previousX >= upperCartRight - 5f) {
                state.upperMineCartX = clamp(state.upperMineCartX + dx,
                        UPPER_CART_MIN_X, UPPER_CART_MAX_X);
                state.playerX = state.upperMineCartX + CART_W;
            } else {
                state.playerX = previousX;
            }
            playerRect = playerRect();
            // Reaching the last unit of its travel drops the cart through the gallery.
            if (state.upperMineCartX >= UPPER_CART_MAX_X - 1f) {
                startUpperCartFall();
            }
        }
        // Once fallen, the upper cart rests on the floor with the same top as the lower cart and
        // blocks like a wall at floor height. This check uses the cart position from before this
        // step's push.
        boolean standingOnLowerCart = state.playerY + PLAYER_H > CART_TOP + 12f
                && state.playerY < FLOOR_Y;
        if (state.upperMineCartFallen && standingOnLowerCart && playerRect.intersects(
                upperCartLeft, CART_TOP, upperCartRight, FLOOR_Y)) {
            state.playerX = dx > 0f ? upperCartLeft - PLAYER_W : upperCartRight;
            playerRect = playerRect();
        }
        if (!state.wallBroken && playerRect.intersects(
                RUBBLE_LEFT, RUBBLE_TOP, RUBBLE_RIGHT, RUBBLE_BOTTOM)) {
            state.playerX = dx > 0f ? RUBBLE_LEFT - PLAYER_W : RUBBLE_RIGHT;
        }
        // The steps only block when the player's feet are more than 12 below their top, so a
        // player standing on a step (feet at 548 or 488) walks along it freely.
        if (state.playerY + PLAYER_H > 560f
                && playerRect.intersects(1035f, 548f, 1185f, FLOOR_Y)) {
            state.playerX = dx > 0f ? 1035f - PLAYER_W : 1185f;
            playerRect = playerRect();
        }
        if (state.playerY + PLAYER_H > 500f
                && playerRect.intersects(1185f, 488f, 1395f, FLOOR_Y)) {
            state.playerX = dx > 0f ? 1185f - PLAYER_W : 1395f;
        }
        // The column between the higher step and the gallery blocks any overlap from 428 down to
        // the floor.
        if (playerRect().intersects(1395f, GALLERY_END_BOTTOM, UPPER_GALLERY_LEFT, FLOOR_Y)) {
            state.playerX = dx > 0f ? 1395f - PLAYER_W : UPPER_GALLERY_LEFT;
            playerRect = playerRect();
        }
        // The end wall hangs from 170 to 428, so it only blocks a player at gallery height; on the
        // floor the player passes under it to the exit checked in handleInteractions.
        if (playerRect.intersects(GALLERY_END_LEFT, GALLERY_END_TOP,
                GALLERY_END_RIGHT, GALLERY_END_BOTTOM)) {
            state.playerX = dx > 0f ? GALLERY_END_LEFT - PLAYER_W : GALLERY_END_RIGHT;
        }
    }

    /**
     * The guard limits the 75-point bonus to the first break.
     */
    private void breakWall(String message) {
        if (state.wallBroken) return;
        state.wallBroken = true;
        state.score += 75;
        showMessage(message);
    }

    /**
     * Moves by dy and resolves landing. grounded is cleared first and set again only by a landing,
     * so walking off an edge starts a fall.
     */
    private void moveVertical(float dy) {
        float previousY = state.playerY;
        float previousFeetY = state.playerY + PLAYER_H;
        state.playerY += dy;
        state.grounded = false;
        // The head is clamped to the ceiling whenever it reaches the ceiling from below. The
        // 8-unit tolerance also catches a head that was already just above the ceiling line.
        if (dy < 0f) {
            float ceilingBottom = ceilingBottomAt(state.playerX + PLAYER_W / 2f);
            if (previousY >= ceilingBottom - 8f && state.playerY <= ceilingBottom) {
                state.playerY = ceilingBottom;
                state.velocityY = 0f;
            }
            return;
        }
        if (dy >= 0f) {
            float feetY = state.playerY + PLAYER_H;
            // The shaft between x 720 and 800 has no floor.
            boolean overShaft = state.playerX >= 720f
                    && state.playerX + PLAYER_W <= 800f;
            // A player already more than 8 units below the floor line, as after dropping into the
            // shaft, keeps falling even after moving sideways out of it.
            if (!overShaft && previousFeetY <= FLOOR_Y + 8f
                    && feetY >= FLOOR_Y) {
                state.playerY = FLOOR_Y - PLAYER_H;
                state.velocityY = 0f;
                state.grounded = true;
                return;
            }
            // Platforms are one-way: they catch feet that were at most 8 units below the top last
            // frame and are at or below it now, so jumping up through them works. The first
            // platform that catches the player ends the search.
            for (int index = 0; index < platforms.size(); index++) {
                RectF platform = platforms.get(index);
                if (index == COLLAPSING_PLATFORM_INDEX
                        && state.collapsingPlatformGone) continue;
                boolean crossingTop = previousFeetY <= platform.top + 8f && feetY >= platform.top;
                boolean overlapping = state.playerX + PLAYER_W > platform.left
                        && state.playerX < platform.right;
                // With the brittle part gone, the gallery only holds a player who sticks out past
                // 2620 on the left or 2740 on the right. The 120-unit gap is wider than the
                // 44-unit player, so a player fully inside it falls through.
                if (index == UPPER_GALLERY_PLATFORM_INDEX && state.brittleGalleryGone) {
                    boolean leftSide = state.playerX < BRITTLE_GALLERY_LEFT;
                    boolean rightSide = state.playerX + PLAYER_W > BRITTLE_GALLERY_RIGHT;
                    overlapping = overlapping && (leftSide || rightSide);
                }
                if (crossingTop && overlapping) {
                    state.playerY = platform.top - PLAYER_H;
                    state.velocityY = 0f;
                    state.grounded = true;
                    if (index == COLLAPSING_PLATFORM_INDEX) {
                        startCollapsingPlatform();
                    }
                    break;
                }
            }
            // The lower cart's top at 528 is checked after the platforms and can override a
            // platform landing in the same frame.
            if (previousFeetY <= CART_TOP + 8f && feetY >= CART_TOP
                    && state.playerX + PLAYER_W > state.mineCartX
                    && state.playerX < state.mineCartX + CART_W) {
                state.playerY = CART_TOP - PLAYER_H;
                state.velocityY = 0f;
                state.grounded = true;
            }
            // The fallen upper cart is a second landing surface at the same height.
            if (state.upperMineCartFallen && previousFeetY <= CART_TOP + 8f
                    && feetY >= CART_TOP
                    && state.playerX + PLAYER_W > state.upperMineCartX
                    && state.playerX < state.upperMineCartX + CART_W) {
                state.playerY = CART_TOP - PLAYER_H;
                state.velocityY = 0f;
                state.grounded = true;
            }
        }
    }

    /**
     * Snaps the cart to its right limit above the brittle gap, removes that part of the gallery
     * and starts the fall; the guard allows only one fall.
     */
    private void startUpperCartFall() {
        if (state.upperMineCartFalling || state.upperMineCartFallen) return;
        state.upperMineCartX = UPPER_CART_MAX_X;
        state.brittleGalleryGone = true;
        state.upperMineCartFalling = true;
        state.upperMineCartVelocityY = 0f;
        showMessage("Die Lore bricht durch die Galerie!");
    }

    /**
     * The cart is 112 units tall. It falls under GRAVITY and comes to rest at CART_TOP, where its
     * bottom lies on the floor at 528 + 112 = 640.
     */
    private void updateUpperMineCart(float dt) {
        if (!state.upperMineCartFalling) return;
        float previousBottom = state.upperMineCartY + 112f;
        state.upperMineCartVelocityY += GRAVITY * dt;
        state.upperMineCartY += state.upperMineCartVelocityY * dt;
        // The swept box passed to hitEnemiesWithFallingObject never goes below the resting
        // position, so the frame that overshoots CART_TOP does not reach under the floor line.
        float visibleTop = Math.min(state.upperMineCartY, CART_TOP);
        float visibleBottom = visibleTop + 112f;
        hitEnemiesWithFallingObject(state.upperMineCartX, previousBottom,
                state.upperMineCartX + CART_W, visibleBottom);
        if (state.upperMineCartY < CART_TOP) return;
        state.upperMineCartY = CART_TOP;
        state.upperMineCartVelocityY = 0f;
        state.upperMineCartFalling = false;
        state.upperMineCartFallen = true;
        // A player overlapping the landed cart is moved out to the nearer side, judged by
        // comparing centres.
        RectF playerRect = playerRect();
        if (playerRect.intersects(state.upperMineCartX, CART_TOP,
                state.upperMineCartX + CART_W, FLOOR_Y)) {
            float playerCenter = state.playerX + PLAYER_W / 2f;
            float cartCenter = state.upperMineCartX + CART_W / 2f;
            state.playerX = playerCenter < cartCenter
                    ? state.upperMineCartX - PLAYER_W
                    : state.upperMineCartX + CART_W;
        }
    }

    private void startCollapsingPlatform() {
        long now = System.currentTimeMillis();
        if (state.collapsingPlatformStarted == 0L) {
            state.collapsingPlatformStarted = now;
            showMessage("Die Ebene bricht gleich weg!");
        } else if (now - state.collapsingPlatformStarted >= 850L) {
            state.collapsingPlatformGone = true;
            state.grounded = false;
            state.landingRemaining = 0f;
        }
    }

    /**
     * A sweep test for a falling object between its bottom last frame and its bottom now; objects
     * not moving down are skipped. An enemy is hit when the object overlaps it horizontally and
     * the object's bottom started above the enemy's feet and has reached its head, 42 units above
     * them. Enemies still in their entrance are skipped. Each hit defeats the enemy and scores
     * 100.
     */
    public void hitEnemiesWithFallingObject(float objectLeft, float previousBottom,
            float objectRight, float currentBottom) {
        if (currentBottom <= previousBottom) return;
        long now = System.currentTimeMillis();
        for (Enemy enemy : enemies) {
            if (!isEnemyVisible(enemy, now) || enemy.entranceElapsed < 2f) continue;
            boolean overlapsX = objectRight > enemy.x
                    && objectLeft < enemy.x + enemy.width;
            boolean crossedTop = previousBottom <= enemy.y && currentBottom >= enemy.y - 42f;
            if (!overlapsX || !crossedTop) continue;
            enemy.defeated = true;
            state.score += 100;
            showMessage("Fallende Last trifft einen Zwerg! +100");
        }
    }

    /**
     * The first loop steps x from 870 by 280 and keeps only 1710, 1990, 2270, 2550, 3110 and 3390,
     * giving six lightning hazards. Each bulb sits on a sagging cable, a quadratic Bézier curve
     * running from 35 below the ceiling at x to 35 below it at x + 280. The control point lies 25
     * below the lower end, and the curve is evaluated at a random t from 0.22 to 0.77.
     */
    private void createUtilityHazards() {
        for (float x = 870f; x < 3790f; x += 280f) {
            if (x < 1600f || x > 2600f && x < 3000f || x > 3500f) continue;
            float ratio = 0.22f + random.nextFloat() * 0.55f;
            float startY = ceilingBottomAt(x) + 35f;
            float endY = ceilingBottomAt(x + 280f) + 35f;
            float inverse = 1f - ratio;
            float controlY = Math.max(startY, endY) + 25f;
            float bulbY = inverse * inverse * startY
                    + 2f * inverse * ratio * controlY + ratio * ratio * endY;
            float bulbX = x + ratio * 280f;
            // The second point lies on the floor, shifted by a random amount up to 20 units either
            // side of the bulb. The last argument is random from 0 to 3.8.
            utilityHazards.add(new UtilityHazard(true, bulbX, bulbY,
                    bulbX + random.nextFloat() * 40f - 20f, FLOOR_Y, random.nextFloat() * 3.8f));
        }
        int index = 0;
        // The second loop keeps 2060, 2620 and 3180, giving three steam vents at y 490. Each is
        // placed at random from 35 to 400 units past its loop x, and index cycles the three
        // end-point shapes.
        for (float x = 1500f; x < 3820f; x += 560f) {
            if (x < 2000f || x > 3500f) continue;
            float ventX = x + 35f + random.nextFloat()
                    * (Math.min(x + 460f, 3970f) - x - 95f);
            int phase = index++ % 3;
            float valveDy = phase == 0 ? -110f : phase == 1 ? 100f : 25f;
            float valveSlant = phase == 0 ? -25f : phase == 1 ? 70f : 150f;
            utilityHazards.add(new UtilityHazard(false, ventX, 490f, ventX + valveDy,
                    490f + valveSlant, random.nextFloat() * 5.2f));
        }
        // A continuous boiler at x 3905, near the valve, reaching from y 490 down to the floor.
        UtilityHazard boiler = new UtilityHazard(false, 3905f, 490f, 3905f, FLOOR_Y, 0f);
        boiler.continuous = true;
        utilityHazards.add(boiler);
    }

    /**
     * Time keeps running during invulnerability, so hazard timing does not shift after a hit. Only
     * the first active hazard touching the player does damage in a frame: 20 for lightning, 10 for
     * steam. After that, the invulnerability set by applyDamage blocks further hits.
     */
    private void updateUtilityHazards(float dt) {
        utilityTime += dt;
        long now = System.currentTimeMillis();
        if (now < state.invulnerableUntil) return;
        RectF playerRect = playerRect();
        for (UtilityHazard hazard : utilityHazards) {
            if (!hazard.active(utilityTime) || !hazard.hits(playerRect)) continue;
            int damage = hazard.lightning ? 20 : 10;
            boolean fell = applyDamage(damage, now);
            // The shock animation starts only if the hit did not cost a life.
            if (hazard.lightning && !fell && !state.gameOver) {
                state.electricShockRemaining = 0.65f;
            }
            if (!fell) {
                showMessage(hazard.lightning
                        ? "Kurzschluss! -20 Gesundheit"
                        : "Heißer Dampf! -10 Gesundheit");
            }
            return;
        }
    }

    /**
     * Keeps the enemy count fixed by swapping each defeated enemy for a fresh one in the same list
     * slot, which avoids changing the list's size while iterating. The new enemy climbs out of the
     * hole at once and heads for the next of four spots in turn, so the fifth replacement uses the
     * first spot again.
     */
    private void replaceDefeatedDwarfs() {
        for (int index = 0; index < enemies.size(); index++) {
            Enemy enemy = enemies.get(index);
            if (!enemy.defeated) continue;
            // Frees the vein only if this enemy still owns it, so another miner's claim stays
            // intact.
            if (enemy.vein != null && enemy.vein.worker == enemy) enemy.vein.worker = null;
            Enemy replacement = new Enemy(760f, 805f, ROAM_END, 0L, 10, 45f);
            replacement.y = 730f;
            replacement.entranceElapsed = 0f;
            replacement.miner = true;
            float[][] replacementSpots = {
                    {950f, FLOOR_Y}, {1650f, 428f}, {3050f, FLOOR_Y}, {3750f, 428f}
            };
            float[] target = replacementSpots[replacementNumber++ % replacementSpots.length];
            replacement.entranceTargetX = target[0];
            replacement.entranceTargetY = target[1];
            enemies.set(index, replacement);
        }
    }

    /**
     * Rocks spawn only while the player is between x 3000 and 3500, one every 4 to 6 s. Each lands
     * near the player, from 120 units behind to 320 ahead (clamped to 3020..3520), with a radius
     * of 12 to 27. If the player's top is below 456, the underside of the gallery, rocks start at
     * 456; otherwise they start at the ceiling.
     */
    private void updateFallingRocks(float dt) {
        if (state.playerX > 3000f && state.playerX < 3500f) {
            rockSpawnRemaining -= dt;
            if (rockSpawnRemaining <= 0f) {
                float rockX = clamp(state.playerX + random.nextFloat() * 440f - 120f, 3020f, 3520f);
                float radius = 12f + random.nextFloat() * 15f;
                float startY = state.playerY > 456f
                        ? 456f : ceilingBottomAt(rockX);
                fallingRocks.add(new FallingRock(rockX, startY + radius, radius));
                rockSpawnRemaining = 4f + random.nextFloat() * 2f;
            }
        }
        // Iterates backwards so that removing finished debris does not skip the next rock.
        for (int index = fallingRocks.size() - 1; index >= 0; index--) {
            FallingRock rock = fallingRocks.get(index);
            if (rock.landed) {
                rock.debrisRemaining -= dt;
                if (rock.debrisRemaining <= 0f) fallingRocks.remove(index);
                continue;
            }
            // A new rock waits out its warning time before it starts to fall.
            if (rock.warningRemaining > 0f) {
                rock.warningRemaining -= dt;
                continue;
            }
            float previousBottom = rock.y + rock.radius;
            rock.velocityY += GRAVITY * dt;
            float nextBottom = previousBottom + rock.velocityY * dt;
            float surface = FLOOR_Y;
            // Finds the highest platform top the rock crosses this frame, or the floor if it
            // crosses none. A rock lying completely inside the brittle gap falls through once the
            // gap is open.
            for (RectF platform : platforms) {
                boolean brittleGap = platform == platforms.get(UPPER_GALLERY_PLATFORM_INDEX)
                        && state.brittleGalleryGone
                        && rock.x - rock.radius >= BRITTLE_GALLERY_LEFT
                        && rock.x + rock.radius <= BRITTLE_GALLERY_RIGHT;
                if (brittleGap) continue;
                boolean overlaps = rock.x + rock.radius > platform.left
                        && rock.x - rock.radius < platform.right;
                if (overlaps && previousBottom <= platform.top && nextBottom >= platform.top) {
                    surface = Math.min(surface, platform.top);
                }
            }
            nextBottom = Math.min(nextBottom, surface);
            // The same sweep defeats enemies under the rock.
            hitEnemiesWithFallingObject(rock.x - rock.radius, previousBottom,
                    rock.x + rock.radius, nextBottom);
            RectF playerRect = playerRect();
            long now = System.currentTimeMillis();
            boolean rockHitsPlayer = rock.x + rock.radius > playerRect.left
                    && rock.x - rock.radius < playerRect.right
                    && previousBottom <= playerRect.bottom
                    && nextBottom >= playerRect.top;
            // Rocks with a radius of 22 or more do 25 damage, smaller ones 15. A player inside
            // invulnerability takes nothing, and the rock keeps falling.
            if (rockHitsPlayer && now >= state.invulnerableUntil) {
                int damage = rock.radius >= 22f ? 25 : 15;
                if (!applyDamage(damage, now)) showMessage("Steinschlag! -" + damage + " Gesundheit");
            }
            rock.y = nextBottom - rock.radius;
            // A landed rock lies as debris for 0.8 s and is then removed.
            if (nextBottom >= surface) {
                rock.landed = true;
                rock.debrisRemaining = 0.8f;
            }
        }
    }

    /**
     * Walks the hazard list round-robin from the saboteur's own counter and takes the first hazard
     * of its own kind that is neither the boiler nor the current target. It then aims the
     * saboteur's centre at that hazard's x. After a full lap without a match, the old target
     * stays.
     */
    private void chooseSaboteurUtility(Saboteur saboteur) {
        for (int attempt = 0; attempt < utilityHazards.size(); attempt++) {
            int index = saboteur.nextUtilityIndex++ % utilityHazards.size();
            UtilityHazard hazard = utilityHazards.get(index);
            if (hazard.lightning != saboteur.electricity || hazard.continuous
                    || hazard == saboteur.utilityTarget) continue;
            saboteur.utilityTarget = hazard;
            saboteur.searchTarget = hazard.x - saboteur.width / 2f;
            return;
        }
    }

    /**
     * After its entrance, a saboteur walks to its searchTarget and waits there at the control's
     * height until the player has closed that control; 3 s later it turns the control back on
     * along with the hazards of its kind. From then on it is finished and tours single hazards of
     * its kind, re-enabling one for every 3 s it spends in reach. If the player closes the control
     * again, it goes back to the control first.
     */
    private void updateSaboteurs(float dt) {
        for (Saboteur saboteur : saboteurs) {
            saboteur.activityElapsed += dt;
            // A stunned saboteur is frozen entirely, including its contact damage.
            if (saboteur.stunnedRemaining > 0f) {
                saboteur.stunnedRemaining = Math.max(0f, saboteur.stunnedRemaining - dt);
                continue;
            }
            if (saboteur.entranceElapsed < 2f) {
                // The entrance rate is 2.1 * 0.525 = 1.1025 per second, so reaching 2 takes about
                // 1.8 s, moving from (760, 730) in the hole to (805, 640) on the floor.
                saboteur.entranceElapsed = Math.min(2f, saboteur.entranceElapsed + 2.1f * 0.525f * dt);
                saboteur.x = 760f + 45f * (saboteur.entranceElapsed / 2f);
                saboteur.y = 730f - 90f * (saboteur.entranceElapsed / 2f);
                continue;
            }
            hurtPlayerOnEnemyContact(saboteur);
            boolean currentUtilityClosed =
                    saboteur.electricity ? powerOff : steamValveClosed;
            // The player closed the control again: drop the current hazard and walk back to the
            // control.
            if (saboteur.finished && currentUtilityClosed) {
                saboteur.finished = false;
                saboteur.utilityTarget = null;
                saboteur.sabotageElapsed = 0f;
                saboteur.searchTarget = (saboteur.electricity ? POWER_SWITCH_X : STEAM_VALVE_X)
                        - saboteur.width / 2f;
            }
            if (saboteur.finished && saboteur.utilityTarget == null) {
                chooseSaboteurUtility(saboteur);
            }
            // Grounded and within reach of its target hazard: count 3 s, then re-enable that
            // hazard and move on to the next one. The saboteur stands still meanwhile.
            if (saboteur.finished && saboteur.utilityTarget != null && saboteur.grounded
                    && SabotageReach.canReach(
                    saboteur.x + saboteur.width / 2f, saboteur.y,
                    saboteur.electricity ? 60f : 70f,
                    saboteur.utilityTarget.x, saboteur.utilityTarget.y)) {
                saboteur.sabotageElapsed += dt;
                if (saboteur.sabotageElapsed >= 3f) {
                    saboteur.utilityTarget.disabled = false;
                    showMessage(saboteur.name() + (saboteur.electricity
                            ? " hat ein Kabel demoliert!" : " hat eine Rohrleitung demoliert!"));
                    saboteur.sabotageElapsed = 0f;
                    chooseSaboteurUtility(saboteur);
                }
                continue;
            }
            // Arrived at the target x but unable to reach the hazard, for example from the wrong
            // level: pick the next hazard.
            if (saboteur.finished && saboteur.grounded
                    && Math.abs(saboteur.x - saboteur.searchTarget) < 4f) {
                saboteur.sabotageElapsed = 0f;
                chooseSaboteurUtility(saboteur);
            }
            // Feet height at the control: 488 on the higher step for the switch, 428 on the
            // gallery for the valve.
            float utilityY = saboteur.electricity ? 488f : 428f;
            if (!saboteur.finished && saboteur.grounded
                    && Math.abs(saboteur.x - saboteur.searchTarget) < 4f
                    && Math.abs(saboteur.y - utilityY) < 3f) {
                // While the control is still on there is nothing to undo, so progress is held at
                // zero and the saboteur waits.
                if (saboteur.electricity ? !powerOff : !steamValveClosed) {
                    saboteur.sabotageElapsed = 0f;
                    continue;
                }
                saboteur.sabotageElapsed += dt;
                if (saboteur.sabotageElapsed >= 3f) {
                    saboteur.finished = true;
                    saboteur.sabotageElapsed = 0f;
                    chooseSaboteurUtility(saboteur);
                    if (saboteur.electricity) powerOff = false; else steamValveClosed = false;
                    for (UtilityHazard hazard : utilityHazards) {
                        if (hazard.lightning == saboteur.electricity) hazard.disabled = false;
                    }
                    showMessage(saboteur.name() + (saboteur.electricity
                            ? " hat den Strom eingeschaltet!" : " hat den Dampf aufgedreht!"));
                }
                continue;
            }
            // Walking: progress resets whenever the saboteur is away from its target.
            saboteur.sabotageElapsed = 0f;
            saboteur.jumpCooldown = Math.max(0f, saboteur.jumpCooldown - dt);
            saboteur.direction = saboteur.searchTarget >= saboteur.x ? 1f : -1f;
            // On the gallery, the steam saboteur pushes the upper cart when the cart's left side
            // is within a few units of the saboteur's right side. It moves the cart at 124.2 * 2 =
            // 248.4 units per second, its own walking speed, and reaching the limit drops the
            // cart.
            if (!saboteur.electricity && !state.upperMineCartFalling
                    && saboteur.grounded
                    && Math.abs(saboteur.y - 428f) < 2f
                    && state.upperMineCartX >= saboteur.x + saboteur.width - 2f
                    && state.upperMineCartX <= saboteur.x + saboteur.width + 5f) {
                state.upperMineCartX = Math.min(UPPER_CART_MAX_X,
                        state.upperMineCartX + 124.2f * 2f * dt);
                if (state.upperMineCartX >= UPPER_CART_MAX_X) startUpperCartFall();
            } else if (saboteur.grounded && saboteur.jumpCooldown == 0f
                    && shouldEnemyJump(saboteur)) {
                saboteur.velocityY = -580f;
                saboteur.grounded = false;
            }
            boolean wasGrounded = saboteur.grounded;
            // The step is cut to the remaining distance, so the saboteur stops exactly on its
            // target instead of overshooting it.
            float normalMove = saboteur.direction * MOVE_SPEED * 0.92f * dt;
            if (Math.abs(normalMove) > Math.abs(saboteur.searchTarget - saboteur.x)) {
                normalMove = saboteur.searchTarget - saboteur.x;
            }
            moveEnemyHorizontal(saboteur, normalMove);
            updateEnemyVertical(saboteur, dt);
            // A 0.15 s wait after each landing prevents immediate repeated jumps.
            if (!wasGrounded && saboteur.grounded) saboteur.jumpCooldown = 0.15f;
        }
    }

    /**
     * For each visible enemy, the steps run in order: entrance, vein checks and discovery, mining,
     * arrival, walking with jump decisions, vertical physics, post-jump checks and contact damage.
     * The frozen flag is also set while mining and on arrival, so in those frames the enemy
     * neither walks nor hurts the player.
     */
    private void updateEnemies(float dt, long now) {
        for (Enemy enemy : enemies) {
            // Speech timers run even for hidden enemies.
            enemy.speechRemaining = Math.max(0f, enemy.speechRemaining - dt);
            enemy.speechCooldown = Math.max(0f, enemy.speechCooldown - dt);
            if (!isEnemyVisible(enemy, now)) continue;
            // The entrance has three parts. The enemy rises out of the hole until entranceElapsed
            // reaches 1.2 (about 0.57 s at 2.1 per second), flies straight to its entrance target
            // at 315 units per second ignoring collisions, and then waits there until the value
            // reaches 2, when a destination is chosen.
            if (enemy.entranceElapsed < 2f) {
                if (enemy.entranceElapsed < 1.2f) {
                    enemy.entranceElapsed = Math.min(1.2f, enemy.entranceElapsed + 2.1f * dt);
                    float progress = enemy.entranceElapsed / 1.2f;
                    enemy.x = 760f + 45f * progress;
                    enemy.y = 730f - 90f * progress;
                    continue;
                }
                float dx = enemy.entranceTargetX - enemy.x;
                float dy = enemy.entranceTargetY - enemy.y;
                float distance = (float) Math.hypot(dx, dy);
                float moveStep = 3.5f * 90f * dt;
                if (distance > moveStep) {
                    enemy.x += dx / distance * moveStep;
                    enemy.y += dy / distance * moveStep;
                    continue;
                }
                enemy.x = enemy.entranceTargetX;
                enemy.y = enemy.entranceTargetY;
                enemy.entranceElapsed = Math.min(2f, enemy.entranceElapsed + 2.1f * dt);
                // Math.min makes the value exactly 2, so this equality test fires once.
                if (enemy.entranceElapsed == 2f) chooseEnemyDestination(enemy);
                continue;
            }
            // A vein whose stance box has become blocked, for example by a pushed cart, is
            // rejected for 30 s.
            if (enemy.vein != null && miningStanceBlocked(enemy, enemy.vein)) {
                rejectEnemyVein(enemy);
                enemy.workRemaining = 0f;
                chooseEnemyDestination(enemy);
            }
            discoverCrystals(enemy);

            enemy.activityElapsed += dt;
            enemy.jumpCooldown = Math.max(0f, enemy.jumpCooldown - dt);
            if (enemy.fleeing && now >= enemy.fleeingUntil) enemy.fleeing = false;
            // Mining is cancelled if the enemy flees or has been moved off its stance by more than
            // 6 units in x or 3 in y.
            if (enemy.workRemaining > 0f && enemy.vein != null && (enemy.fleeing
                    || Math.abs(enemy.x - enemy.searchTarget) > 6f
                    || Math.abs(enemy.y - enemy.vein.floorY) > 3f)) {
                enemy.workRemaining = 0f;
            }
            boolean frozen = now < enemy.frozenUntil;
            // Mining counts down, and the vein stores the remaining time so that a later miner
            // continues from there. At zero, the vein is depleted, the count of mined crystals
            // rises and a new destination is chosen.
            if (!frozen && enemy.grounded && !enemy.fleeing && enemy.workRemaining > 0f) {
                enemy.workRemaining = Math.max(0f, enemy.workRemaining - dt);
                if (enemy.vein != null) enemy.vein.miningRemaining = enemy.workRemaining;
                if (enemy.workRemaining == 0f) {
                    if (enemy.vein != null) {
                        enemy.vein.depleted = true;
                        enemy.vein.worker = null;
                        enemy.vein = null;
                        enemy.crystalsMined++;
                    }
                    chooseEnemyDestination(enemy);
                }
                frozen = true;
            }
            if (!frozen && enemy.grounded && !enemy.fleeing
                    && Math.abs(enemy.x - enemy.searchTarget) < 5f) {
                // Arrived at the stance and level with the vein: start mining with the vein's
                // remaining time, say a line if the speech cooldown allows (10 to 18 s between
                // lines), and face right toward the vein, which lies right of the stance.
                if (enemy.vein != null && Math.abs(enemy.y - enemy.vein.floorY) < 3f) {
                    enemy.workRemaining = enemy.vein.miningRemaining;
                    if (enemy.speechCooldown == 0f) {
                        String[] speeches = {
                                "Glitzer Gedöns, haben will", "ah, meins",
                                "soviel Glitzer Gedöns", "Wird den Schwarzen Steiger freuen"
                        };
                        enemy.speech = speeches[random.nextInt(speeches.length)];
                        enemy.speechRemaining = 4f;
                        enemy.speechCooldown = 10f + random.nextFloat() * 8f;
                    }
                    enemy.direction = 1f;
                } else {
                    // Arrived without a usable vein: pause for 1 s of workRemaining, then choose
                    // again, giving up any vein that was on another level.
                    enemy.workRemaining = 1f;
                    if (enemy.vein != null) rejectEnemyVein(enemy);
                }
                frozen = true;
            }
            if (!frozen) {
                if (enemy.grounded) {
                    // Grounded enemies face their target, or face away from the player while
                    // fleeing. In the air they keep the direction they jumped in.
                    float targetDirection = enemy.fleeing
                            ? (enemy.x < state.playerX ? -1f : 1f)
                            : (enemy.searchTarget > enemy.x ? 1f : -1f);
                    enemy.direction = targetDirection;
                }
                if (enemy.grounded && enemy.jumpCooldown == 0f && shouldEnemyJump(enemy)) {
                    enemy.obstacleJump = true;
                    enemy.jumpBlocked = false;
                    enemy.jumpStartY = enemy.y;
                    enemy.jumpStartX = enemy.x;
                    enemy.jumpDirection = enemy.direction;
                    enemy.velocityY = -580f;
                    enemy.grounded = false;
                }
                // Airborne enemies move three times as fast (225 against 75), which lets a jump
                // clear the obstacle ahead.
                float speed = enemy.grounded ? 75f : 225f;
                float previousX = enemy.x;
                float horizontalMove = enemy.direction * speed * dt;
                // Grounded, non-fleeing steps are cut to the remaining distance to the target.
                if (enemy.grounded && !enemy.fleeing
                        && Math.abs(horizontalMove) > Math.abs(enemy.searchTarget - enemy.x)) {
                    horizontalMove = enemy.searchTarget - enemy.x;
                }
                moveEnemyHorizontal(enemy, horizontalMove);
                // A jump whose actual horizontal move is less than half the intended one is marked
                // blocked.
                if (enemy.obstacleJump
                        && Math.abs(enemy.x - previousX) < Math.abs(horizontalMove) * 0.5f) {
                    enemy.jumpBlocked = true;
                }
                // Not moving at all on the ground means a wall, so the enemy turns around.
                if (enemy.grounded && Math.abs(enemy.x - previousX) < 0.01f) {
                    turnEnemyAround(enemy, enemy.direction);
                }
            }

            updateEnemyVertical(enemy, dt);
            // After landing from an obstacle jump: if the enemy is back at roughly its take-off
            // height and it was blocked or gained less than its width plus 28, the jump failed and
            // it turns around. Each such landing starts a 0.45 s cooldown.
            if (enemy.obstacleJump && enemy.grounded) {
                float forwardAdvance = (enemy.x - enemy.jumpStartX) * enemy.jumpDirection;
                boolean landedAtTakeoffHeight = enemy.y >= enemy.jumpStartY - 8f;
                boolean madeNoUsefulProgress = enemy.jumpBlocked
                        || forwardAdvance < enemy.width + 28f;
                if (landedAtTakeoffHeight && madeNoUsefulProgress) {
                    turnEnemyAround(enemy, enemy.jumpDirection);
                }
                enemy.obstacleJump = false;
                enemy.jumpCooldown = 0.45f;
            }
            // Landing on a different level from the claimed vein drops that vein.
            if (enemy.grounded && !enemy.fleeing && enemy.vein != null
                    && Math.abs(enemy.y - enemy.vein.floorY) > 8f) {
                rejectEnemyVein(enemy);
                enemy.workRemaining = 0f;
                chooseEnemyDestination(enemy);
            }
            if (!frozen) hurtPlayerOnEnemyContact(enemy);
        }
    }

    /**
     * Gives up any vein and walks the other way, toward x 810 when going left and toward ROAM_END
     * when going right.
     */
    private void turnEnemyAround(Enemy enemy, float blockedDirection) {
        if (enemy.vein != null) rejectEnemyVein(enemy);
        enemy.workRemaining = 0f;
        enemy.fleeing = false;
        enemy.direction = -blockedDirection;
        enemy.searchTarget = enemy.direction < 0f ? 810f : ROAM_END;
    }

    /**
     * Needs a claimed vein. The 30 s block is measured in the enemy's own activityElapsed, which
     * only advances while the enemy is active and past its entrance.
     */
    private void rejectEnemyVein(Enemy enemy) {
        enemy.rejectedVein = enemy.vein;
        enemy.rejectedUntil = enemy.activityElapsed + 30f;
        enemy.vein.worker = null;
        enemy.vein = null;
    }

    /**
     * The stance box is the enemy's width and 42 units tall above the vein's floor, starting 27
     * units plus half the enemy's width left of the vein. Any solid inside it blocks mining there.
     */
    private boolean miningStanceBlocked(Enemy enemy, CrystalVein vein) {
        float stanceLeft = vein.x - enemy.width / 2f - 27f;
        for (RectF solid : enemySolids()) {
            if (solid.intersects(stanceLeft, vein.floorY - 42f,
                    stanceLeft + enemy.width, vein.floorY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases any claimed vein, then picks the cheapest vein that is discovered, not depleted,
     * free or claimed by a defeated enemy, not rejected, within 8 units of the enemy's level, and
     * with a clear stance. Cost is horizontal distance plus four times the height difference: an
     * enemy at x 1000 on the floor picks the vein at 890 (cost 110) over the one at 1390 (cost
     * 390). Without a match, it roams toward the end farther from x 2450.
     */
    private void chooseEnemyDestination(Enemy enemy) {
        CrystalVein destination = null;
        if (enemy.vein != null) {
            enemy.vein.worker = null;
            enemy.vein = null;
        }
        if (enemy.miner) {
            float bestCost = Float.MAX_VALUE;
            for (CrystalVein candidate : crystalVeins) {
                if (!candidate.discovered || candidate.depleted
                        || (candidate.worker != null && !candidate.worker.defeated)
                        || candidate == enemy.rejectedVein && enemy.activityElapsed < enemy.rejectedUntil
                        || Math.abs(candidate.floorY - enemy.y) > 8f
                        || miningStanceBlocked(enemy, candidate)) continue;
                float cost = Math.abs(candidate.x - enemy.x)
                        + Math.abs(candidate.floorY - enemy.y) * 4f;
                if (cost < bestCost) {
                    bestCost = cost;
                    destination = candidate;
                }
            }
        }
        if (destination != null) {
            destination.worker = enemy;
            enemy.vein = destination;
            enemy.crystalX = destination.x;
            enemy.crystalY = destination.floorY - 30f;
            // The stance lies left of the vein, so the vein is ahead when the enemy faces right.
            enemy.searchTarget = destination.x - enemy.width / 2f - 27f;
        } else {
            enemy.searchTarget = enemy.x < 2450f ? ROAM_END : 810f;
        }
    }

    /**
     * The enemy sees from a point 10 units ahead of its centre and 58 above its feet. Its view is
     * a cone reaching 145 units forward, whose half-height is 0.38 times the forward distance plus
     * 10; at 100 units ahead, a vein may be up to 48 units higher or lower.
     */
    private void discoverCrystals(Enemy enemy) {
        float eyeX = enemy.x + enemy.width / 2f + enemy.direction * 10f;
        float eyeY = enemy.y - 58f;
        float visionRange = 145f;
        boolean discoveredAnything = false;
        for (CrystalVein crystal : crystalVeins) {
            if (crystal.discovered || crystal.depleted) continue;
            float forward = (crystal.x - eyeX) * enemy.direction;
            float verticalOffset = crystal.floorY - 40f - eyeY;
            if (forward < 0f || forward > visionRange
                    || Math.abs(verticalOffset) > forward * 0.38f + 10f) continue;
            boolean blocked = false;
            // The sight line is sampled at 15 points between the eye and the vein; the ceiling or
            // an enemy solid at any sample hides the vein.
            for (int step = 1; step < 16 && !blocked; step++) {
                float amount = step / 16f;
                float sightX = eyeX + (crystal.x - eyeX) * amount;
                float sightY = eyeY + verticalOffset * amount;
                if (sightY < ceilingBottomAt(sightX)) blocked = true;
                for (RectF solid : enemySolids()) {
                    if (sightX > solid.left && sightX < solid.right
                            && sightY > solid.top && sightY < solid.bottom) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (!blocked) {
                crystal.discovered = true;
                discoveredAnything = true;
            }
        }
        // A discovery makes an idle, grounded, non-fleeing enemy choose a destination at once.
        if (discoveredAnything && enemy.vein == null && enemy.grounded && !enemy.fleeing) {
            chooseEnemyDestination(enemy);
        }
    }

    /**
     * Built fresh on each call from the current state, so broken rocks, pushed carts and a falling
     * upper cart take effect at once. Callers may add to the returned list.
     */
    private List<RectF> enemySolids() {
        List<RectF> solids = new ArrayList<>();
        if (!state.startRockBroken) {
            solids.add(new RectF(START_ROCK_LEFT, START_ROCK_TOP,
                    START_ROCK_RIGHT, FLOOR_Y));
        }
        solids.add(new RectF(1035f, 548f, 1185f, FLOOR_Y));
        solids.add(new RectF(1185f, 488f, 1395f, FLOOR_Y));
        solids.add(new RectF(1395f, 428f, UPPER_GALLERY_LEFT, FLOOR_Y));
        if (!state.wallBroken) {
            solids.add(new RectF(RUBBLE_LEFT, RUBBLE_TOP, RUBBLE_RIGHT, RUBBLE_BOTTOM));
        }
        solids.add(new RectF(GALLERY_END_LEFT, GALLERY_END_TOP,
                GALLERY_END_RIGHT, GALLERY_END_BOTTOM));
        solids.add(new RectF(state.mineCartX, CART_TOP, state.mineCartX + CART_W, FLOOR_Y));
        // The upper cart is solid while it stands and after it has landed, but not while it falls.
        if (!state.upperMineCartFalling) {
            solids.add(new RectF(state.upperMineCartX, state.upperMineCartY,
                    state.upperMineCartX + CART_W, state.upperMineCartY + 112f));
        }
        return solids;
    }

    /**
     * The shaft edges act as turning walls. An enemy coming from the right cannot pass x 800 and
     * turns right toward ROAM_END; one coming from the left stops at 720 and turns toward x 380.
     */
    private void moveEnemyHorizontal(Enemy enemy, float dx) {
        float previousX = enemy.x;
        if (previousX >= 800f && previousX + dx < 800f) {
            enemy.x = 800f;
            enemy.direction = 1f;
            enemy.searchTarget = ROAM_END;
            enemy.fleeing = false;
            return;
        }
        if (previousX + enemy.width <= 720f && previousX + dx + enemy.width > 720f) {
            enemy.x = 720f - enemy.width;
            enemy.direction = -1f;
            enemy.searchTarget = 380f;
            enemy.fleeing = false;
            return;
        }
        enemy.x = clamp(enemy.x + dx, 0f, GameState.PLAYABLE_END - enemy.width);
        // If the head would end up above the ceiling, the step is undone.
        if (enemy.y - 42f < ceilingBottomAt(enemy.x + enemy.width / 2f)) {
            enemy.x = previousX;
            return;
        }
        // Overlapping solids push the enemy out to the side it came from, or to the nearer side if
        // it was already inside.
        for (RectF solid : enemySolids()) {
            boolean overlapsVertically = enemy.y > solid.top + 1f
                    && enemy.y - 42f < solid.bottom;
            boolean overlapsHorizontally = enemy.x < solid.right
                    && enemy.x + enemy.width > solid.left;
            if (!overlapsVertically || !overlapsHorizontally) continue;
            if (previousX + enemy.width <= solid.left + 0.01f) {
                enemy.x = solid.left - enemy.width;
            } else if (previousX >= solid.right - 0.01f) {
                enemy.x = solid.right;
            } else {
                enemy.x = Math.abs(previousX - (solid.left - enemy.width))
                        <= Math.abs(solid.right - previousX)
                        ? solid.left - enemy.width : solid.right;
            }
        }
    }

    /**
     * Position uses the exact step for constant acceleration, v * dt + 0.5 * g * dt squared,
     * before the speed is updated. A rising enemy stops with its head 42 units under the ceiling.
     * A falling enemy lands on the highest floor, solid or platform top it crosses this frame,
     * with 1 unit of tolerance.
     */
    private void updateEnemyVertical(Enemy enemy, float dt) {
        float previousY = enemy.y;
        float nextY = enemy.y + enemy.velocityY * dt + GRAVITY * 0.5f * dt * dt;
        enemy.velocityY += GRAVITY * dt;
        enemy.grounded = false;
        if (enemy.velocityY < 0f) {
            float ceiling = ceilingBottomAt(enemy.x + enemy.width / 2f) + 42f;
            enemy.y = Math.max(nextY, ceiling);
            if (enemy.y != nextY) enemy.velocityY = 0f;
            return;
        }
        float localFloor = Float.POSITIVE_INFINITY;
        // The shaft between x 720 and 800 has no floor.
        boolean overShaft = enemy.x >= 720f && enemy.x + enemy.width <= 800f;
        if (!overShaft && previousY <= FLOOR_Y + 1f && nextY >= FLOOR_Y) {
            localFloor = FLOOR_Y;
        }
        List<RectF> solids = enemySolids();
        for (int index = 0; index < platforms.size(); index++) {
            RectF platform = platforms.get(index);
            if (index == COLLAPSING_PLATFORM_INDEX && state.collapsingPlatformGone) continue;
            // An enemy lying fully inside the brittle gap falls through it.
            if (index == UPPER_GALLERY_PLATFORM_INDEX && state.brittleGalleryGone
                    && enemy.x >= BRITTLE_GALLERY_LEFT
                    && enemy.x + enemy.width <= BRITTLE_GALLERY_RIGHT) continue;
            solids.add(platform);
        }
        for (RectF solid : solids) {
            boolean overlapsHorizontally = enemy.x + enemy.width > solid.left
                    && enemy.x < solid.right;
            if (!overlapsHorizontally) continue;
            if (previousY <= solid.top + 1f && nextY >= solid.top) {
                localFloor = Math.min(localFloor, solid.top);
            }
        }
        enemy.y = Math.min(nextY, localFloor);
        if (localFloor != Float.POSITIVE_INFINITY) {
            enemy.velocityY = 0f;
            enemy.grounded = true;
        }
        // An enemy falling below y 800 counts as defeated and gets replaced.
        if (enemy.y > 800f) enemy.defeated = true;
    }

    /**
     * Jumps in three cases. On the gallery, the brittle gap begins within 28 units ahead. Or a
     * solid or platform whose edge is within 22 units ahead overlaps the body and has a top no
     * more than 116 units above the feet, the height a -580 jump reaches. Or the enemy is heading
     * left past x 1440 under one of the small ledges there, within reach.
     */
    private boolean shouldEnemyJump(Enemy enemy) {
        float frontX = enemy.direction > 0f ? enemy.x + enemy.width : enemy.x;
        if (state.brittleGalleryGone
                && Math.abs(enemy.y - GALLERY_END_BOTTOM) < 2f
                && approachesOpening(frontX, enemy.direction,
                BRITTLE_GALLERY_LEFT, BRITTLE_GALLERY_RIGHT)) {
            return true;
        }
        List<RectF> solids = enemySolids();
        for (int index = 0; index < platforms.size(); index++) {
            if (index == COLLAPSING_PLATFORM_INDEX
                    && state.collapsingPlatformGone) continue;
            solids.add(platforms.get(index));
        }
        for (RectF solid : solids) {
            boolean overlapsHeight = enemy.y > solid.top + 1f && enemy.y - 42f < solid.bottom;
            if (!overlapsHeight
                    || !approachesObstacle(frontX, enemy.direction, solid.left, solid.right)) continue;
            if (enemy.y - solid.top <= 116f) return true;
        }
        int[] climbables = {3, 4};
        for (int index : climbables) {
            RectF platform = platforms.get(index);
            if (enemy.direction < 0f && enemy.x >= UPPER_GALLERY_LEFT
                    && enemy.x < platform.right && enemy.y > platform.top + 1f
                    && enemy.y - platform.top <= 116f) return true;
        }
        return false;
    }

    /**
     * True when the obstacle's near edge lies 0 to 22 units ahead of the enemy's front in the
     * walking direction.
     */
    private boolean approachesObstacle(float frontX, float direction, float left, float right) {
        return direction > 0f ? frontX <= left && frontX + 22f >= left
                : frontX >= right && frontX - 22f <= right;
    }

    /**
     * Same test with a 28-unit reach, used for gaps.
     */
    private boolean approachesOpening(float frontX, float direction, float left, float right) {
        return direction > 0f ? frontX <= left && frontX + 28f >= left
                : frontX >= right && frontX - 28f <= right;
    }

    /**
     * An enemy's body spans 42 units above its feet y.
     */
    private void hurtPlayerOnEnemyContact(Enemy enemy) {
        if (playerRect().intersects(enemy.x, enemy.y - 42f, enemy.x + enemy.width, enemy.y)) {
            hurtFromEnemy(enemy);
        }
    }

    /**
     * An enemy is hidden while defeated, while it needs a pickaxe the player lacks, or until
     * emergesAt milliseconds have passed since levelStartedAt.
     */
    public boolean isEnemyVisible(Enemy enemy, long now) {
        return !enemy.defeated && (!enemy.requiresPickaxe || state.hasPickaxe)
                && now - state.levelStartedAt >= enemy.emergesAt;
    }

    private void handleInteractions() {
        RectF bounds = playerRect();
        // The niche's supply bonus can only be taken after three pickaxe hits have opened it, and
        // only once.
        if (nicheOpened && !nicheBonusTaken
                && bounds.intersects(NICHE_X - 16f, 607f,
                NICHE_X + 16f, FLOOR_Y)) {
            nicheBonusTaken = true;
            state.score += 200;
            state.health = Math.min(GameState.MAX_HEALTH, state.health + 25);
            showMessage("Vorrat entdeckt! +200 Punkte, +25 Gesundheit");
        }
        if (state.lunchVisible && !state.lunchTaken
                && bounds.intersects(state.lunchX - 13f, state.lunchY - 26f,
                state.lunchX + 13f, state.lunchY)) {
            state.lunchTaken = true;
            state.lunchVisible = false;
            state.health = Math.min(GameState.MAX_HEALTH, state.health + 35);
            state.score += 100;
            showMessage("Henkelmann gefunden! +35 Gesundheit, +100 Punkte");
        }
        if (!state.collectibleTaken && bounds.intersects(
                PICKAXE_LEFT, PICKAXE_TOP, PICKAXE_RIGHT, PICKAXE_BOTTOM)) {
            state.collectibleTaken = true;
            state.hasPickaxe = true;
            state.score += 150;
            showMessage("Spitzhacke gefunden – die Wand kann weg!  +150");
        }
        collectHealing(bounds, 1880f, 595f, 1920f, 635f, 0);
        collectHealing(bounds, 990f, 585f, 1035f, 630f, 1);
        collectHealing(bounds, SNUFF_LEFT, SNUFF_TOP, SNUFF_RIGHT, SNUFF_BOTTOM, 2);
        // Moving past x 4015 ends the level only if the steam valve is closed; otherwise the hint
        // is shown on each frame the player stays there. The final bonus is 5 points per health
        // point plus 500.
        if (!state.levelComplete && state.playerX > GALLERY_END_RIGHT - 5f) {
            if (!steamValveClosed) {
                showMessage("Erst das Dampfventil auf der oberen Ebene schließen!");
                return;
            }
            state.levelComplete = true;
            state.score += state.health * 5 + 500;
            state.message = "Sohle 12 geschafft!";
            state.messageUntil = Long.MAX_VALUE;
        }
    }

    /**
     * Does nothing during invulnerability. A hit that costs a life skips the knockback. Otherwise
     * the player is pushed 58 units away from the enemy's centre through moveHorizontal, so walls
     * still stop the push, and thrown upward at 230 units per second.
     */
    private void hurtFromEnemy(Enemy enemy) {
        long now = System.currentTimeMillis();
        if (now < state.invulnerableUntil) {
            return;
        }
        if (applyDamage(enemy.contactDamage, now) || state.gameOver) return;
        float enemyCenter = enemy.x + enemy.width / 2f;
        float knockback = state.playerX + PLAYER_W / 2f < enemyCenter ? -58f : 58f;
        moveHorizontal(knockback);
        state.velocityY = -230f;
        state.grounded = false;
        state.landingRemaining = 0f;
        showMessage("Treffer!  -" + enemy.contactDamage + " Gesundheit");
    }

    private void hurtFromFall() {
        loseLife(System.currentTimeMillis(), "Abgestürzt! Ein Herz verloren");
    }

    /**
     * Returns true when the damage used up the health and a life was lost; otherwise it grants
     * 1300 ms of invulnerability.
     */
    private boolean applyDamage(int damage, long now) {
        state.health = Math.max(0, state.health - damage);
        if (state.health > 0) {
            state.invulnerableUntil = now + 1300L;
            return false;
        }
        loseLife(now, "Keine Gesundheit mehr – ein Herz verloren");
        return true;
    }

    /**
     * Cancels any swing. At zero lives the game ends; otherwise health is refilled and the player
     * returns to the checkpoint with 1300 ms of invulnerability. grounded is left false so that
     * the next moveVertical settles the player.
     */
    private void loseLife(long now, String message) {
        recordInput();
        automaticObjectSwings = 0;
        state.hammerImpactPending = false;
        state.hammerUntil = 0L;
        state.hammerActive = false;
        state.lives = Math.max(0, state.lives - 1);
        if (state.lives == 0) {
            state.health = 0;
            state.gameOver = true;
            state.message = "GAME OVER – alle Herzen sind verbraucht";
            state.messageUntil = Long.MAX_VALUE;
            return;
        }
        state.health = GameState.MAX_HEALTH;
        state.playerX = state.checkpointX;
        state.playerY = state.checkpointY;
        state.velocityY = 0f;
        state.velocityX = 0f;
        state.grounded = false;
        state.landingRemaining = 0f;
        state.invulnerableUntil = now + 1300L;
        showMessage(message);
    }

    /**
     * kind 0 is bread (+40), 1 is water (+25) and 2 is snuff (25 points of regeneration). An item
     * is left in place while health is full, so it remains available for later. The message
     * reports the actual gain: at 20 below the maximum, bread adds only 20.
     */
    private void collectHealing(RectF bounds, float left, float top, float right, float bottom,
                                int kind) {
        boolean alreadyTaken = kind == 0 ? state.breadTaken : kind == 1 ? state.waterTaken : state.snuffTaken;
        if (alreadyTaken || state.health >= GameState.MAX_HEALTH) return;
        if (!bounds.intersects(left, top, right, bottom)) return;
        if (kind == 0) state.breadTaken = true;
        else if (kind == 1) state.waterTaken = true;
        else state.snuffTaken = true;
        if (kind == 2) {
            state.regenerationRemaining = 25;
            state.regenerationProgress = 0f;
            state.score += 25;
            showMessage("Schnupftabak: Regeneration für 5 Sekunden");
        } else {
            int before = state.health;
            int amount = kind == 0 ? 40 : 25;
            state.health = Math.min(GameState.MAX_HEALTH, state.health + amount);
            state.score += 25;
            showMessage((kind == 0 ? "Brotdose" : "Wasser") + ": +"
                    + (state.health - before) + " Gesundheit");
        }
    }

    /**
     * Adds 5 health points per second, carrying fractions in regenerationProgress, so the 25
     * points from snuff last 5 s. With a dt of 0.1, progress reaches 0.5 and then 1.0, and one
     * point is applied on the second frame. Regeneration stops at full health or when the points
     * run out.
     */
    private void updateRegeneration(float dt) {
        if (state.regenerationRemaining <= 0 || state.health >= GameState.MAX_HEALTH) {
            state.regenerationRemaining = 0;
            state.regenerationProgress = 0f;
            return;
        }
        state.regenerationProgress += dt * 5f;
        int points = (int) state.regenerationProgress;
        if (points <= 0) return;
        int usablePoints = Math.min(points, state.regenerationRemaining);
        int applied = Math.min(usablePoints, GameState.MAX_HEALTH - state.health);
        state.health += applied;
        state.regenerationRemaining -= applied;
        state.regenerationProgress -= usablePoints;
        if (applied < usablePoints || state.health >= GameState.MAX_HEALTH) {
            state.regenerationRemaining = 0;
            state.regenerationProgress = 0f;
        }
    }

    /**
     * Messages stay for 2200 ms. Level end and game over set their own message with no end time.
     */
    private void showMessage(String message) {
        state.message = message;
        state.messageUntil = System.currentTimeMillis() + 2200L;
    }

    /**
     * Builds a new rectangle from the top-left position each call, so callers must call it again
     * after moving the player.
     */
    public RectF playerRect() {
        return new RectF(state.playerX, state.playerY, state.playerX + PLAYER_W, state.playerY + PLAYER_H);
    }

    /**
     * Ceiling height as a function of x, built from flat parts and straight slopes. At x 300 and
     * below it equals the floor, which closes off the left end. At x 340 it is 640 + (440 - 640) *
     * 0.5 = 540. Beyond x 3100 it wobbles 8 units around 290 with a period of about 524 units.
     */
    public static float ceilingBottomAt(float x) {
        if (x <= 300f) return FLOOR_Y;
        if (x < 380f) return interpolate(x, 300f, 380f, FLOOR_Y, 440f);
        if (x < 640f) return 440f;
        if (x < 760f) return interpolate(x, 640f, 760f, 440f, 430f);
        if (x < 900f) return interpolate(x, 760f, 900f, 430f, 380f);
        if (x < 1050f) return interpolate(x, 900f, 1050f, 380f, 330f);
        if (x < 1200f) return interpolate(x, 1050f, 1200f, 330f, 300f);
        if (x < 2170f) return 300f;
        if (x < 2400f) return interpolate(x, 2170f, 2400f, 300f, 260f);
        if (x < 2700f) return interpolate(x, 2400f, 2700f, 260f, 210f);
        if (x < 2850f) return interpolate(x, 2700f, 2850f, 210f, 188f);
        if (x < 3100f) return interpolate(x, 2850f, 3100f, 188f, 290f);
        return 290f + 8f * (float) Math.sin((x - 3100f) * 0.012f);
    }

    /**
     * Linear interpolation between (x1, y1) and (x2, y2); x2 must differ from x1.
     */
    private static float interpolate(float x, float x1, float x2, float y1, float y2) {
        return y1 + (y2 - y1) * ((x - x1) / (x2 - x1));
    }

    /**
     * Limits value to the range min..max; min must not exceed max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
