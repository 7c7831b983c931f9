/*
 * Decides when a watcher appears at one of nine fixed posts near the player and what it says.
 * update is called each frame and finds events by comparing GameState with values saved on the
 * previous call. It queues one line by priority, and once the last appearance is over and the
 * cooldown allows, it picks the nearest post, the floor height and the facing, then starts a
 * 7-second appearance. The drawing code reads reveal, headX, headTop and speech from that state.
 */
package com.evlevia.talesfromthedeep.game;

public final class FloezObserver {
    private static final float DURATION = 7f;
    private static final float[] POSTS = {
            696f,
            1140f,
            1560f,
            1980f,
            2400f,
            2820f,
            3240f,
            3660f,
            4080f
    };

    private final boolean speechEnabled;
    public float postX;
    public float floorY;
    public float direction = 1f;
    public float lookDirection = 1f;
    /**
     * Setting elapsed to DURATION means hidden, and the starting cooldown delays the first
     * appearance by 4 seconds.
     */
    private float elapsed = DURATION;
    private float cooldown = 4f;
    private String pending;
    private String speech;
    private float pendingAge;
    private int commentCount;
    private boolean idleCommented;
    private int previousHealth = GameState.MAX_HEALTH;
    private int previousLives = GameState.MAX_LIVES;
    private int previousMilestones;
    private int praiseCount;
    private int previousScore;
    private int appearanceCount;

    public FloezObserver(boolean speechEnabled) {
        this.speechEnabled = speechEnabled;
    }

    public FloezObserver() {
        this(true);
    }

    public void update(
            float dt,
            GameState state,
            boolean powerOff,
            boolean steamValveClosed,
            boolean nicheBonusTaken,
            boolean koboldCameraActive
    ) {
        int milestones = (state.hasPickaxe ? 1 : 0)
                | (state.wallBroken ? 2 : 0)
                | (powerOff ? 4 : 0)
                | (steamValveClosed ? 8 : 0)
                | (nicheBonusTaken ? 16 : 0);
        // Milestone bits are 1 for the pickaxe, 2 for the wall, 4 for power, 8 for the steam valve
        // and 16 for the niche; the mask keeps only bits newly set, so a previous value of 1 and a
        // current value of 3 give 2.
        int newMilestone = milestones & ~previousMilestones;
        boolean hurt = state.health < previousHealth
                || state.lives < previousLives;
        boolean scored = state.score > previousScore;
        // The previous values are stored before the early return, so events during the intro or the
        // kobold camera never trigger later comments.
        previousMilestones = milestones;
        previousHealth = state.health;
        previousLives = state.lives;
        previousScore = state.score;

        if (!state.introComplete || state.gameOver || state.levelComplete
                || koboldCameraActive) {
            // Meanwhile the observer hides at once and any queued line is dropped.
            elapsed = DURATION;
            pending = null;
            return;
        }

        elapsed = Math.min(DURATION, elapsed + dt);
        cooldown = Math.max(0f, cooldown - dt);
        if (pending != null) {
            pendingAge += dt;
            // A queued line expires after 6 seconds without an appearance.
            if (pendingAge > 6f) pending = null;
        }
        // The idle nag re-arms once the player acts again.
        if (state.idleElapsed < 1f) idleCommented = false;
        // Priority order: hurt, wall, steam valve, power, niche, pickaxe, score, then idle.
        if (hurt) queue("Sachte, Jung. Der Berg läuft nicht weg.");
        else if ((newMilestone & 2) != 0) queue("Siehste. Der Stein hört auf dich.");
        else if ((newMilestone & 8) != 0) queue("Aha. Endlich Ruhe im Rohr.");
        else if ((newMilestone & 4) != 0) queue("Gut, Jung. Erst denken, dann anfassen.");
        else if ((newMilestone & 16) != 0) queue("Na sieh mal einer an. Ein gutes Auge haste.");
        else if ((newMilestone & 1) != 0) queue("Aha. Jetzt haste ordentliches Werkzeug.");
        else if (scored) queue(praiseCount++ % 2 == 0
                ? "Aha. Geht doch, Jung."
                : "Jo. So wird dat wat.");
        else if (state.hasPickaxe && state.idleElapsed >= 10f
                && !idleCommented && elapsed >= DURATION
                && cooldown <= 10f) {
            // This fires at most once per idle stretch, only while hidden and with a cooldown of
            // 10 or less.
            queue("Junge, die Hacke schwingt nicht von allein!");
            idleCommented = true;
        }

        // Moving more than 460 units from the post ends the current appearance at once.
        if (Math.abs(state.playerX - postX) > 460f) elapsed = DURATION;
        if (elapsed < DURATION) return;
        // With a line queued, the watcher may return once the 18-second cooldown drops to 10;
        // otherwise the cooldown must reach 0.
        float minimumCooldown = pending == null ? 0f : 10f;
        if (cooldown > minimumCooldown) return;
        if (state.benneCallRemaining > 0f) return;

        float bestPost = POSTS[0];
        float bestDistance = Float.MAX_VALUE;
        for (float post : POSTS) {
            // When the player's feet are above 510, on the upper route, the posts left of 1560 are
            // skipped.
            boolean playerAboveHighShaft = state.playerY + 72f < 510f;
            boolean blocksUpperRoute = playerAboveHighShaft && post < 1560f;
            if (blocksUpperRoute) continue;
            float postCenter = post + 11.5f;
            float playerCenter = state.playerX + 22f;
            float candidateDistance = Math.abs(postCenter - playerCenter);
            if (candidateDistance < bestDistance) {
                bestDistance = candidateDistance;
                bestPost = post;
            }
        }
        // The watcher appears only if the best post centre is within 260 units of the player
        // centre.
        if (bestDistance > 260f) return;
        postX = bestPost;
        // Post 1140 stands at 548, posts from 1560 on use 428 while the player is high, and every
        // other post uses 640.
        floorY = bestPost == 1140f
                ? 548f
                : state.playerY + 72f < 510f && bestPost >= 1560f
                ? 428f
                : 640f;
        direction = state.playerX + 22f >= postX + 11.5f ? 1f : -1f;
        lookDirection = direction;
        // Within 80 units, the body turns away while lookDirection still faces the player.
        if (bestDistance < 80f) direction = -direction;
        speech = pending;
        pending = null;
        // When no line is queued, every third appearance uses a fixed remark.
        if (speech == null) {
            appearanceCount++;
            if (appearanceCount % 3 == 0) {
                speech = "Wat macht er denn jetzt?";
            }
        }
        if (speech != null) {
            commentCount++;
            // Every fourth line is dropped, so the watcher then appears silently.
            if (commentCount % 4 == 0) speech = null;
        }
        elapsed = 0f;
        cooldown = 18f;
    }

    private void queue(String message) {
        pending = message;
        pendingAge = 0f;
    }

    public float reveal() {
        // This is a triangle rising over the first 0.8 seconds and falling over the last 0.8,
        // clamped and passed through a smoothstep; at elapsed 0.4, it gives 0.5, which maps to
        // 0.5.
        float appear = Math.min(elapsed / .8f, (DURATION - elapsed) / .8f);
        float value = Math.max(0f, Math.min(1f, appear));
        return value * value * (3f - 2f * value);
    }

    public float headX() {
        // The head slides up to 24 units out from the post centre, in the body's direction.
        return postX + 11.5f + direction * 24f * reveal();
    }

    public float headTop() {
        return floorY - 82f;
    }

    public String speech() {
        // Speech is hidden while the watcher slides in or out, and whenever speech is disabled.
        if (!speechEnabled || elapsed < .8f || elapsed >= DURATION - .8f) {
            return null;
        }
        return speech;
    }
}
