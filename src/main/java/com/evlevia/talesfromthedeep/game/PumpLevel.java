/*
 * Runs one side-scrolling level: a player walks a fixed-width strip with a sloped floor, a bridge,
 * two ladders, rising water that a pump can drain, timed steam leaks, rats, kobolds and miners.
 * update() is called once per frame with the frame time and the left/right input. Each frame it
 * counts down timers, moves the player against clamps and blockers, applies ladders or gravity,
 * then runs the pump and water logic, rats, foes and damage, and last checks for completion.
 * interact(), jumpOrClimb(), tool(), light(), chooseHelp() and setHolding() only change fields
 * that update() later reads. While choiceVisible is set, update(), interact() and jump() do
 * nothing until chooseHelp() closes the dialog; taking the tool bag (bagTaken) starts the incident
 * that turns on steam and kobolds.
 */
package com.evlevia.talesfromthedeep.game;

public final class PumpLevel {
    /**
     * UNDECIDED and DECLINED still allow the help dialog, chooseHelp(true) sets ACCEPTED, and
     * handing over the bag sets REPAIRING, the only state in which the running pump lowers the
     * water.
     */
    public enum Help { UNDECIDED, DECLINED, ACCEPTED, REPAIRING }

    public static final float WIDTH = 3440f;
    public static final float WATER_START = 1450f;
    public static final float PUMP_X = 1170f, VALVE_X = 950f, DRY_CHECKPOINT = 2530f;
    public static final float BRIDGE_LEFT = 1370f, BRIDGE_RIGHT = 2230f, BRIDGE_Y = 365f;
    public static final float LADDER_X = 1400f, RETURN_LADDER_X = 2200f, RETURN_Y = 460f;
    public static final float BAG_X = 2160f;
    public static final float EMERGENCY_SWITCH_X = 3070f, WEATHER_DOOR_X = 3180f, EXIT_X = 3240f;
    public static final float[] WATER_LEAKS = {510f, 1260f, 1750f, 2310f, 2880f};

    /**
     * Piecewise-linear floor height, larger meaning lower since jumps use negative vy: flat 560 up
     * to 1380, then a slope of 0.4 down to 640 at 1580 (x = 1480 gives 600), a 640 basin up to
     * 2350, and a slope back to 560 at 2550; the water and its blocker sit in this basin.
     */
    public static float floor(float x) {
        if (x < 1380f) return 560f;
        if (x < 1580f) return 560f + (x - 1380f) * 0.4f;
        if (x < 2350f) return 640f;
        if (x < 2550f) return 640f - (x - 2350f) * 0.4f;
        return 560f;
    }

    /**
     * A column of steam puffs at x running from y to endY, on a 5-second cycle shifted by offset.
     */
    public static final class SteamLeak {
        public final float x, y, endY, offset;
        public float forcedRemaining;
        SteamLeak(float x, float y, float endY, float offset) { this.x = x; this.y = y; this.endY = endY; this.offset = offset; }
        public float phase(float animationTime) { return (animationTime + offset) % 5f; }
        /**
         * Each cycle starts with 0.7 s of warning, then 2 s active (phase 0.7 to 2.7), then 2.3 s
         * quiet; for example time 6.3 with offset 1.6 gives phase 2.9, which is quiet.
         */
        public boolean warning(float animationTime) { return phase(animationTime) < .7f; }
        public boolean active(float animationTime) { return phase(animationTime) >= .7f && phase(animationTime) < 2.7f; }
        /**
         * Thirteen puffs, index 0 to 12, spread evenly from y to endY, with radii growing from 7
         * to 25.
         */
        public float puffY(int index) { return y + (endY - y) * index / 12f; }
        public float radius(int index) { return 7f + index * 1.5f; }
        /**
         * Circle-against-rectangle test between every puff and the player's 44 by 72 box, whose
         * top-left corner is (playerX, playerY); it clamps the puff centre into the box and
         * compares the squared distance with the squared radius.
         */
        public boolean hits(float playerX, float playerY) {
            for (int index = 0; index <= 12; index++) {
                float closestX = Math.max(playerX, Math.min(x, playerX + 44f));
                float closestY = Math.max(playerY, Math.min(puffY(index), playerY + 72f));
                float horizontal = x - closestX, vertical = puffY(index) - closestY;
                if (horizontal * horizontal + vertical * vertical < radius(index) * radius(index)) return true;
            }
            return false;
        }
    }

    /**
     * Patrols between left and right and starts in the middle; a bridge rat stands on BRIDGE_Y
     * rather than the floor.
     */
    public static final class Rat {
        /** Size factor applied to the rat body. */
        public static final float SCALE = 1.5f;
        public float x, direction = 1f, phase, attackCooldown, jumpElapsed;
        public boolean defeated, jumping, swept;
        public final float left, right; public final boolean bridge;
        Rat(float left, float right, boolean bridge) { this.left = left; this.right = right; this.bridge = bridge; x = (left + right) / 2f; }
        public float ground() { return bridge ? BRIDGE_Y : floor(x); }
        /**
         * A jump is a parabola over 0.65 s: 184·t·(1−t) peaks at t = 0.5, 46 units above the
         * ground.
         */
        public float feet() { float t = Math.min(1f, jumpElapsed / .65f); return ground() - (jumping ? 184f * t * (1f - t) : 0f); }
        public float top() { return feet() - 15f * SCALE; }
        /**
         * The body reaches 23·SCALE ahead and 15·SCALE behind the facing direction, so a
         * right-facing rat spans x−22.5 to x+34.5.
         */
        public float bodyLeft() { return x - (direction > 0 ? 15 : 23) * SCALE; }
        public float bodyRight() { return x + (direction > 0 ? 23 : 15) * SCALE; }
    }

    /**
     * A kobold when kobold is true, otherwise a miner; both patrol from min to max. electricity
     * chooses between the pump and the valve as the kobold's target and what it cuts. pipeStage,
     * set by updatePipeSabotage, is 0 for idle, 1 for moving along the pipe, 2 for hopping up, 3
     * for working on a leak and 4 for the hop that ends the visit; 332 is the pipe height.
     */
    public static final class Foe {
        public final float min; public float x, direction = 1f, stunned, sabotageAction, pipeCooldown = 6f, pipeElapsed; public boolean swept;
        public final float max; public final boolean kobold, electricity;
        public boolean onPipes; public int pipeStage, pipeVisit;
        public final Enemy actor = new Enemy(0f, 0f, PumpLevel.WIDTH, 0L, 10, 45f);
        Foe(float left, float right, boolean kobold, boolean electricity) { min = left; x = left; max = right; this.kobold = kobold; this.electricity = electricity; }
        public float feet() {
            float normalFeet = onPipes ? 332f : floor(x);
            if (pipeStage == 2 || pipeStage == 4) {
                // In stages 2 and 4 the feet are interpolated over 1.1 s from start to end, and
                // 380·t·(1−t) lifts the arc by up to 95 units at its middle.
                float t = Math.min(1f, pipeElapsed / 1.1f), start = pipeStage == 2 ? normalFeet : 332f, end = pipeStage == 2 ? 332f : normalFeet;
                return start + (end - start) * t - 380f * t * (1f - t);
            }
            return pipeStage == 3 ? 332f : normalFeet;
        }
    }

    /**
     * The order of steamLeaks matters, because pipeTarget returns an index into it; leak 1 blows
     * upward from 332 to 245 and the others blow down from 362 to 545.
     */
    public final QuestInventory inventory; public final SteamLeak[] steamLeaks = {
        new SteamLeak(1320f, 362f, 545f, 0f), new SteamLeak(1850f, 332f, 245f, 1.6f), new SteamLeak(2820f, 362f, 545f, 3.2f),
        new SteamLeak(1040f, 362f, 545f, .8f), new SteamLeak(200f, 362f, 545f, 2.1f), new SteamLeak(3240f, 362f, 545f, 4.1f)};
    /**
     * Only the third rat patrols the bridge.
     */
    public final Rat[] rats = { new Rat(410f,570f,false), new Rat(1235f,1360f,false), new Rat(1900f,2070f,true), new Rat(2580f,2760f,false), new Rat(2900f,3090f,false) };
    /**
     * warningTime stays −1 until the player's centre passes 1190, then counts up until the
     * incident; windElapsed is capped at 8.
     */
    public float time, warningTime = -1f, windElapsed;
    /**
     * Drawn once for each level instance, in the range 1235 up to but not including 1305.
     */
    public final float warningX = 1235f + (float) Math.random() * 70f;
    public Help help = Help.UNDECIDED; public boolean walking, choiceVisible, bagTaken, pumpStarted, complete, climbing, checkpoint, emergencyReleased, gameOver, holding, grounded = true, valveOpen, powerOn, facingRight = true;
    public int score, health = 100, lives = 3;
    /**
     * x and y are the top-left of the player's 44 by 72 box; water runs from 0 (dry) to 1 (full).
     */
    public float x = 180f, y = 488f, vy, water = 1f, invulnerable, messageRemaining = 4f, sabotageRemaining = 20f, incidentTime, repairRemaining, toolRemaining, lightRemaining, doorOpening;
    /**
     * helpOfferArmed stops the dialog from reopening right after a choice until the player moves
     * more than 140 away from x = 660.
     */
    private boolean impactPending, helpOfferArmed = true, climbingUp, holdRequested; private float toolCooldown, lightCooldown, walkPhase, idleElapsed, landingRemaining; private float activeLadderX;
    private final GameState animation = new GameState();
    public final CrystalVein[] crystals = {
        new CrystalVein(1680f, 640f), new CrystalVein(1830f, 640f),
        new CrystalVein(2060f, 640f), new CrystalVein(2240f, 640f), new CrystalVein(2780f, 560f), new CrystalVein(2950f, 560f)
    };
    public String message = "Richy: Boah, wat is’ hier los?";
    /**
     * The first two are kobolds, one for the power and one for the valve; the other three are
     * miners.
     */
    public final Foe[] foes = {new Foe(850f,1100f,true,true), new Foe(800f,920f,true,false), new Foe(1640f,1870f,false,false), new Foe(2010f,2280f,false,false), new Foe(2730f,3000f,false,false)};

    public PumpLevel(QuestInventory inventory, int score) { this.inventory = inventory; this.score = score; }
    public float floezX() { return bagTaken ? 1100f : 660f; }
    public boolean incident() { return bagTaken; }
    public boolean windEvent() { return emergencyReleased && windElapsed < 8f; }
    /**
     * Zero during the first second, then it ramps to 1 over 0.6 s and fades over the last 1.5 s;
     * windElapsed 1.3 gives 0.5, and 7.25 gives 1 × 0.5 = 0.5.
     */
    public float windStrength() { if (!windEvent() || windElapsed < 1f) return 0f; return Math.min(1f, (windElapsed - 1f) / .6f) * Math.min(1f, (8f - windElapsed) / 1.5f); }
    public void setHolding(boolean requested) { holdRequested = requested; }
    public boolean doorOpen() { return doorOpening >= 1f; }
    /**
     * A miner is active outside the basin (1450 to 2480) or once its floor is at or above the
     * water surface 650 − water·160; the basin floor of 640 is reached only when water ≤ 0.0625.
     * Kobolds stay inactive until the incident.
     */
    public boolean foeActive(Foe foe) { if (foe.swept) return false; if (foe.kobold && !incident()) return false; return foe.kobold || foe.x < 1450f || foe.x > 2480f || floor(foe.x) <= 650f - water * 160f; }
    public boolean steamEnabled() { for (SteamLeak leak : steamLeaks) if (steamEnabled(leak)) return true; return false; }
    /**
     * Before the incident there is never steam; afterwards a leak blows while the pump is stopped,
     * or while a kobold's forcing timer is running.
     */
    public boolean steamEnabled(SteamLeak leak) { return incident() && (!pumpRunning() || leak.forcedRemaining > 0f); }
    public boolean pumpRunning() { return pumpStarted && powerOn && valveOpen; }
    /**
     * Measures from the player's horizontal centre (x + 22) and needs the player to be grounded.
     */
    public boolean near(float xToCheck) { return Math.abs(x + 22f - xToCheck) < 85f && grounded; }

    /** The current dialogue prompt; it changes after an earlier refusal. */
    public String helpQuestion() { return help == Help.DECLINED ? "Na, willste jetzt meine Hilfe?" : "Willste Hilfe?"; }
    private boolean canOfferHelp() { return help == Help.UNDECIDED || help == Help.DECLINED; }

    /**
     * Does nothing unless the dialog is open. Disarming the offer means the player has to walk
     * away before it can trigger again.
     */
    public void chooseHelp(boolean accept) {
        if (!choiceVisible || !canOfferHelp()) return;
        choiceVisible = false;
        helpOfferArmed = false;
        help = accept ? Help.ACCEPTED : Help.DECLINED;
        say(accept ? "Flöz: Die Pumpe hält den Druck nich. Ich brauch einen Werkzeugkoffer. Oben auf der Wartungsbrücke steht einer. Die Leiter erreichste hier vorm Wasser." : "Richy: Dann guck ich mir dat selbst an.", 10f);
    }

    /**
     * True when the feet (y + 72) are within 2 of the bridge height.
     */
    public boolean onBridge() { return grounded && Math.abs(y + 72f - BRIDGE_Y) < 2f; }
    /**
     * The main ladder at 1400 can only be used before the incident. The return ladder at 2200
     * needs the player on the bridge or on the RETURN_Y ledge. Both need the player's centre
     * within 35 of the ladder.
     */
    private boolean nearLadder() { return grounded && ((!incident() && Math.abs(x + 22f - LADDER_X) < 35f) || (Math.abs(x + 22f - RETURN_LADDER_X) < 35f && (onBridge() || Math.abs(y + 72f - RETURN_Y) < 2f))); }

    /**
     * Checks in the same order as interact(), so the label names exactly what a press would do;
     * null means a press does nothing. The emergency switch also needs the feet within 4 of 560.
     */
    public String actionLabel() {
        if (near(EMERGENCY_SWITCH_X) && Math.abs(y + 72f - 560f) < 4f) return emergencyReleased ? "Notöffnung betätigt" : "Notöffnung";
        if (climbing) return "Leiter …";
        if (nearLadder()) return onBridge() ? "Leiter hinunter" : "Leiter hinauf";
        if (near(floezX()) && canOfferHelp()) return "Flöz ansprechen";
        if (help == Help.ACCEPTED && !bagTaken && onBridge() && near(BAG_X)) return "Werkzeugkoffer nehmen";
        if (help == Help.ACCEPTED && bagTaken && near(floezX())) return "Werkzeugkoffer abgeben";
        if (near(VALVE_X)) return valveOpen ? "Ventil offen" : "Ventil öffnen";
        if (near(PUMP_X)) return pumpRunning() ? "Pumpe läuft" : "Pumpe einschalten";
        return null;
    }

    public void interact() {
        if (choiceVisible || complete || gameOver || climbing) return;
        if (near(EMERGENCY_SWITCH_X) && Math.abs(y + 72f - 560f) < 4f) {
            if (!emergencyReleased) { emergencyReleased = true; say("Richy: Achtung, Wetterzug! Am Handlauf festhalten – Aktion gedrückt halten!", 4f); }
            return;
        }
        if (nearLadder()) { startClimbing(); return; }
        if (near(floezX()) && canOfferHelp()) { choiceVisible = true; return; }
        if (help == Help.ACCEPTED && !bagTaken && onBridge() && near(BAG_X)) {
            // Starts the incident, since incident() is bagTaken: power and valve go off, idle
            // kobolds are sent to sabotage, the main ladder is closed, and the sabotage timer is
            // set back to 20 s.
            bagTaken = true; powerOn = false; valveOpen = false; sabotage(); incidentTime = 0f; repairRemaining = 0f; sabotageRemaining = 20f;
            say("Richy: Wat war dat?! Die Leiter steht im Dampf! Am anderen Ende ist ein Abstieg!", 7f);
            return;
        }
        if (help == Help.ACCEPTED && bagTaken && near(floezX())) {
            // Entering REPAIRING makes update() restore the pump after each 4 s outage, and it is
            // the only state in which the water drains.
            help = Help.REPAIRING; score += 100; pumpStarted = true; repairRemaining = 0f;
            say("Flöz: Her mit dem Koffer! Ich bring die Pumpe in Gang. Dann sieh zu, datte rauskommst!", 7f); return;
        }
        if (near(VALVE_X)) { valveOpen = true; say("Ventil offen. Jetzt die Pumpe einschalten.", 3f); return; }
        // Starting the pump needs the valve open; without REPAIRING it runs but the water keeps
        // rising (see the drain step in update).
        if (near(PUMP_X)) {
            if (!valveOpen) { say("Die Pumpe rattert nur. Schild: Erst Zulaufventil öffnen!", 4f); return; }
            pumpStarted = true; powerOn = true;
            say(help == Help.REPAIRING ? "Die Pumpe läuft. Das Wasser sinkt!" : "Richy: Kein Druck. Das Wasser sinkt nicht. Flöz muss sich dat ansehen.", 4f); return;
        }
    }

    public void jumpOrClimb() {
        if (choiceVisible || complete || gameOver || climbing) return;
        if (nearLadder()) startClimbing(); else jump();
    }

    /** The ladder button points down while descending, or when standing
     * on the bridge next to a ladder. */
    public boolean ladderButtonPointsDown() { return climbing ? !climbingUp : nearLadder() && onBridge(); }

    /**
     * Takes the return ladder when the centre is within 35 of it, otherwise the main one. The
     * player climbs up unless already on the bridge, and x snaps so the centre lines up with the
     * ladder.
     */
    private void startClimbing() {
        activeLadderX = Math.abs(x + 22f - RETURN_LADDER_X) < 35f ? RETURN_LADDER_X : LADDER_X;
        climbingUp = !onBridge();
        climbing = true;
        grounded = false;
        vy = 0f;
        x = activeLadderX - 22f;
        walking = false;
    }

    /**
     * With gravity at 1450, the impulse of −510 lifts the player about 510²/(2·1450) ≈ 90 units in
     * roughly 0.35 s.
     */
    public void jump() { if (!holding && grounded && !climbing && !choiceVisible && !complete && !gameOver) { vy = -510f; grounded = false; } }
    /**
     * Only starts the pickaxe timers; the hit lands later in update(), once IMPACT seconds of the
     * motion have passed.
     */
    public void tool() { if (holding || climbing || choiceVisible || complete || gameOver || toolCooldown > 0f) return; idleElapsed = 0f; toolCooldown = PickaxeMotion.DURATION; toolRemaining = PickaxeMotion.DURATION; impactPending = true; }
    /**
     * Reaches range ahead of the player's centre in the facing direction and 8 behind it. A rat,
     * 27 tall above its feet, must overlap the band from y + 15 to the feet; each hit rat scores
     * 10.
     */
    private void hitRats(float range) {
        for (Rat rat : rats) {
            float horizontal = rat.x - (x + 22f); if (rat.defeated || !(facingRight ? horizontal >= -8f && horizontal <= range : horizontal <= 8f && horizontal >= -range)) continue;
            float rodLow = y + 15f, rodHigh = y + 72f;
            if (rat.feet() > rodLow && rat.feet() - 27f < rodHigh) { rat.defeated = true; rat.jumping = false; score += 10; }
        }
    }
    /**
     * Stuns only miners (kobolds false) within 360 for 3 s. The 0.27 s cooldown is shorter than
     * the 0.35 s flash, so the light can fire again before the flash ends. After the incident,
     * rats flee only while the flash is showing.
     */
    public void light() { if (climbing || choiceVisible || complete || gameOver || lightCooldown > 0f) return; idleElapsed = 0f; lightRemaining = .35f; lightCooldown = .27f; repel(360f, 3f, false); }

    /**
     * Affects active foes whose kobold flag matches, within r horizontally, at most 25 behind the
     * player and within 105 vertically. frozenUntil is set in milliseconds of level time, the same
     * clock animationState() uses.
     */
    private void repel(float r, float secs, boolean kobolds) {
        for (Foe foe : foes) if (foeActive(foe) && kobolds == foe.kobold) {
            float dx = foe.x - (x + 22f);
            if (Math.abs(dx) < r && (facingRight ? dx >= -25f : dx <= 25f) && Math.abs(foe.feet() - (y + 72f)) < 105f) {
                foe.stunned = secs; foe.actor.frozenUntil = (long) ((time + secs) * 1_000f);
            }
        }
    }

    public void update(float frameTime, boolean left, boolean right) {
        if (choiceVisible || complete || gameOver) return;
        time += frameTime;
        // Before the incident, the warning clock starts once the centre passes 1190, then keeps
        // counting.
        if (incident()) incidentTime += frameTime;
        else if (warningTime >= 0f) warningTime += frameTime;
        else if (x + 22f > 1190f) warningTime = 0f;
        if (emergencyReleased) windElapsed = Math.min(8f, windElapsed + frameTime);
        // Holding on needs the wind, the input, ground contact and a position at or past the dry
        // checkpoint, which is the only stretch the wind pushes.
        holding = windEvent() && holdRequested && grounded && x + 22f >= DRY_CHECKPOINT;
        for (SteamLeak leak : steamLeaks) leak.forcedRemaining = Math.max(0f, leak.forcedRemaining - frameTime);
        if (emergencyReleased) doorOpening = Math.min(1f, doorOpening + frameTime / 1.5f);
        messageRemaining = Math.max(0f, messageRemaining - frameTime);
        invulnerable = Math.max(0f, invulnerable - frameTime); toolRemaining = Math.max(0f, toolRemaining - frameTime);
        // Fires once for each swing: it stuns kobolds within 94 for 9 s and strikes rats.
        if (impactPending && toolRemaining <= PickaxeMotion.DURATION - PickaxeMotion.IMPACT) { impactPending = false; repel(94f, 9f, true); hitRats(94f); }
        landingRemaining = Math.max(0f, landingRemaining - frameTime);
        lightRemaining = Math.max(0f, lightRemaining - frameTime);
        toolCooldown = Math.max(0f, toolCooldown - frameTime); lightCooldown = Math.max(0f, lightCooldown - frameTime);

        // Exactly one direction key pressed means walking; both or none means standing.
        boolean walking = !holding && !climbing && left != right; this.walking = walking;
        if (walking) facingRight = right;
        float before = x;
        // Walking speed is 250 per second, clamped to the range 90 to WIDTH − 90.
        x = Math.max(90f, Math.min(WIDTH - 90f, x + (walking ? (right ? 250 : -250) * frameTime : 0f)));
        // The wind pushes left at up to 650 per second but never past DRY_CHECKPOINT.
        if (windStrength() > 0f && !holding && before + 22f >= DRY_CHECKPOINT) x = Math.max(DRY_CHECKPOINT, x - windStrength() * 650f * frameTime);
        // Stops the right edge at the door until it is fully open and the wind has ended. The
        // message only appears when no other message is showing, so it does not overwrite one.
        if (!doorOpen() || windEvent()) { float doorX = WEATHER_DOOR_X - 44f; if (x > doorX) { if (messageRemaining <= 0f) say("Richy: Verriegelt. Da vorne ist eine Notöffnung!", 3f); x = doorX; } }
        // Deep water blocks the way until the pump has lowered it.
        if (!checkpoint && water > 0.22f && y + 72f > 367f && x + 44f > WATER_START && before + 44f <= WATER_START) {
            if (messageRemaining <= 0f) say("Noch zu viel Wasser. Erst die Pumpanlage starten!", 3f);
            x = WATER_START - 44f;
        }
        // Walking is worked out again from the real movement, so pressing against a blocker does
        // not animate the legs.
        float worldMove = Math.abs(x - before); walking = worldMove > .01f && grounded; this.walking = walking;
        if (walking) walkPhase = WalkMotion.advance(walkPhase, worldMove);
        idleElapsed = left == right && grounded && toolRemaining <= 0f && lightRemaining <= 0f ? idleElapsed + frameTime : 0f;

        float feet = y + 72f;
        boolean fallingByGravity = !grounded && !climbing && vy >= 0f;
        // nextGround is the y of the top-left corner for standing on the floor below the player's
        // centre; the ledge (388 + 72 = 460) and the bridge (293 + 72 = 365) replace it only while
        // the feet are already at or above them, so a player below walks underneath.
        float nextGround = floor(x + 22f) - 72f;
        boolean rightSupport = x + 22f >= 1160f && x + 22f <= 2250f;
        boolean bridgeOver = x + 22f >= BRIDGE_LEFT && x + 22f <= BRIDGE_RIGHT;
        if (climbing) {
            // Climbing goes up to the bridge, or down to the ledge for the return ladder or to the
            // floor at 1400 (560). It moves 120 per second, so 195 units from floor to bridge take
            // about 1.6 s.
            float target = (climbingUp ? BRIDGE_Y : (activeLadderX == RETURN_LADDER_X ? RETURN_Y : floor(LADDER_X))) - 72f;
            float step = 120f * frameTime; y += Math.signum(target - y) * Math.min(step, Math.abs(target - y));
            if (Math.abs(y - target) < .01f) { climbing = false; grounded = true; }
        } else {
            if (rightSupport && feet <= RETURN_Y + 2f) nextGround = 388f;
            if (bridgeOver && feet <= BRIDGE_Y + 2f) nextGround = 293f;
            // Dropping more than 3 starts a fall; smaller steps, such as the slopes, simply snap.
            if (grounded && y < nextGround - 3f) { grounded = false; }
            if (grounded) { y = nextGround; }
            else { vy += frameTime * 1450f; y += vy * frameTime; if (y >= nextGround) { y = nextGround; vy = 0f; grounded = true; landingRemaining = JumpMotion.LANDING_DURATION; } }
        }
        // Once the centre is more than 140 from 660, the offer is armed again; the dialog then
        // opens by itself near floezX() and ends the frame early.
        if (Math.abs(x + 22f - 660f) > 140f) helpOfferArmed = true;
        if (canOfferHelp() && helpOfferArmed && near(floezX())) { choiceVisible = true; this.walking = false; return; }

        // Once the pump is started, kobolds sabotage it periodically and the
        // water level follows the pump.
        if (pumpStarted && !checkpoint) {
            // While the player is fetching the bag the sabotage clock stops. After the first 20 s,
            // sabotage repeats every 22 s.
            if (help != Help.ACCEPTED) sabotageRemaining -= frameTime;
            if (sabotageRemaining <= 0f) { sabotageRemaining = 22f; sabotage(); }
            // In REPAIRING, 4 s of downtime in a row bring back both power and valve.
            if (!pumpRunning() && help == Help.REPAIRING) {
                repairRemaining += frameTime; if (repairRemaining >= 4f) { powerOn = true; valveOpen = true; repairRemaining = 0f; say("Flöz: Läuft wieder, Jung! Weiter mit dir!", 3f); }
            } else { repairRemaining = 0f; }
            // The water falls by 0.10 per second only while the pump runs in REPAIRING, and
            // otherwise rises by 0.045 per second; going from 1 to the 0.22 passable level takes
            // 7.8 s.
            float drain = pumpRunning() && help == Help.REPAIRING ? -0.10f : 0.045f;
            water = Math.max(0f, Math.min(1f, water + drain * frameTime));
        }
        // Reaching the checkpoint sets the water to 0 for good and stops the pump and sabotage
        // logic.
        if (x >= DRY_CHECKPOINT && !checkpoint) { checkpoint = true; water = 0f; say("Trockener Kontrollpunkt erreicht. Da vorne geht’s weiter!", 4f); }

        for (Rat rat : rats) {
            // A swept rat stays swept and drifts left at 800·windStrength.
            if (windStrength() > 0f && rat.x >= DRY_CHECKPOINT) rat.swept = true;
            if (rat.swept) { rat.x -= windStrength() * 800f * frameTime; rat.jumping = false; continue; }
            if (rat.defeated) continue; float ratTop = rat.top(); rat.attackCooldown = Math.max(0f, rat.attackCooldown - frameTime);
            float ratDistance = rat.x - (x + 22f);
            boolean sameRatLevel = Math.abs(rat.ground() - (y + 72f)) < 65f;
            // Before the incident, rats within 310 on the same level flee; afterwards they only
            // flee while the light is flashing.
            boolean fleeing = !(incident() && lightRemaining <= 0f) && Math.abs(ratDistance) < 310f && sameRatLevel;
            // A rat that is not fleeing leaps toward a player within 110, then waits 2 s before it
            // can leap again.
            if (!rat.jumping && !fleeing && sameRatLevel && Math.abs(ratDistance) < 110f && rat.attackCooldown == 0f) { rat.jumping = true; rat.jumpElapsed = 0f; rat.direction = ratDistance >= 0 ? -1f : 1f; rat.attackCooldown = 2f; }
            if (!rat.jumping && fleeing) rat.direction = ratDistance >= 0 ? 1f : -1f;
            float speed = rat.jumping ? 185f : (fleeing ? 155f : 48f), oldRatX = rat.x;
            rat.x = Math.max(rat.left, Math.min(rat.right, rat.x + rat.direction * speed * frameTime)); rat.phase += Math.abs(rat.x - oldRatX) * .25f;
            if (rat.jumping) rat.jumpElapsed = Math.min(.65f, rat.jumpElapsed + frameTime);
            float movedTop = rat.top();
            boolean horizontalContact = rat.bodyRight() > x && rat.bodyLeft() < x + 44f;
            // A stomp counts when the player, falling by gravity, had feet no lower than 3 below
            // the rat's old top and now reaches its moved top. The bounce clears fallingByGravity,
            // so only one rat can be stomped each frame.
            if (horizontalContact && fallingByGravity && feet <= ratTop + 3f && y + 72f >= movedTop) {
                rat.defeated = true; rat.jumping = false; score += 10; y = movedTop - 72f; vy = -300f; grounded = false; landingRemaining = 0f; fallingByGravity = false;
                continue;
            }
            // A leaping rat hurts on overlap; its leap ends after 0.65 s.
            if (rat.jumping) { float touchedFeet = rat.feet(); if (horizontalContact && touchedFeet > y && touchedFeet - 27f < y + 72f) hurt(6); if (rat.jumpElapsed >= .65f) { rat.jumping = false; rat.jumpElapsed = 0f; } }
            if (rat.x <= rat.left) rat.direction = 1f; if (rat.x >= rat.right) rat.direction = -1f;
        }

        for (Foe foe : foes) {
            if (windStrength() > 0f && foe.x >= DRY_CHECKPOINT) foe.swept = true;
            if (foe.swept) { foe.x -= windStrength() * 600f * frameTime; continue; }
            foe.stunned = Math.max(0f, foe.stunned - frameTime);
            if (!foeActive(foe) || foe.stunned > 0f) continue;
            // A miner hurts when within 35 of the player's centre, unless the player's feet are at
            // least 48 above the miner's floor.
            if (!foe.kobold) { updateMiner(foe, frameTime); if (Math.abs(foe.x - x - 22f) < 35f && y + 72f > floor(foe.x) - 48f) hurt(10); continue; }
            if (updatePipeSabotage(foe, frameTime)) continue;
            boolean fetchingBag = help == Help.ACCEPTED && !bagTaken;
            // A kobold heads for its target while the bag is being fetched, when a sabotage is due
            // within 5 s, or while sabotageAction is still running.
            boolean attacksPump = pumpStarted && !checkpoint && (fetchingBag || sabotageRemaining <= 5f);
            if (foe.sabotageAction <= 0f && !attacksPump) {
                if (foe.x > foe.max) foe.direction = -1f; if (foe.x < foe.min) foe.direction = 1f;
                foe.x += foe.direction * 70f * frameTime;
                if (foe.x <= foe.min) foe.direction = 1f; else if (foe.x >= foe.max) foe.direction = -1f;
                continue;
            }
            // The power kobold stands 45 left of the pump and the valve kobold 35 left of the
            // valve; sabotageAction only counts down once it has arrived.
            float targetX = foe.electricity ? PUMP_X - 45f : VALVE_X - 35f;
            float gap = targetX - foe.x; foe.direction = gap >= 0f ? 1f : -1f; foe.x += Math.signum(gap) * Math.min(Math.abs(gap), frameTime * 110f);
            if (Math.abs(targetX - foe.x) < 1f) { foe.direction = 1f; foe.sabotageAction = Math.max(0f, foe.sabotageAction - frameTime); }
        }
        // Damage starts once the player's middle height (y + 35) is below the water surface, 650 −
        // water·160.
        if (!checkpoint && x > WATER_START && x < 2480f && y + 35f > 650f - water * 160f) hurt(8);
        if (incident() && Math.abs(x + 22f - LADDER_X) < 30f && y + 72f < BRIDGE_Y + 40f) hurt(10);
        for (SteamLeak leak : steamLeaks) if (steamEnabled(leak) && (leak.forcedRemaining > 0f || leak.active(time)) && leak.hits(x, y)) hurt(10);
        // Completing scores health·5 + 500, so 80 health gives 900.
        if (doorOpen() && !windEvent() && x >= EXIT_X) { complete = true; score += health * 5 + 500; say("Richy: Mann, ich muss hier fix raus!", 8f); }
    }

    // A kobold visits the steam leaks in a fixed order, pausing after each
    // sabotage before it moves to the next pipe.
    private int pipeTarget(Foe foe) {
        // With electricity set and pipeVisit 3, the route gives index 5, the leak at 3240.
        int[] route = foe.electricity ? new int[] {0, 1, 2, 5, 4, 3} : new int[] {3, 4, 1, 5, 2, 0};
        return route[foe.pipeVisit % route.length];
    }
    /**
     * Returns true when the pipe routine handled the kobold this frame, so update() skips its
     * ground logic. Stage 3 lasts 1.5 s and then forces its leak for 12 s; stage 4 moves on to the
     * next leak and sets a 6 s or 8 s cooldown.
     */
    private boolean updatePipeSabotage(Foe foe, float dt) {
        SteamLeak target = steamLeaks[pipeTarget(foe)];
        if (foe.pipeStage == 0) {
            // Off the pipes, a kobold stays on the ground while the pump
            // is not started, is being targeted or a pump sabotage is due.
            if (!foe.onPipes && (!pumpStarted || (help == Help.ACCEPTED && !bagTaken) || foe.sabotageAction > 0f || (!checkpoint && sabotageRemaining <= 9f))) return false;
            foe.pipeCooldown -= dt;
            if (!foe.onPipes) {
                if (foe.pipeCooldown > 0f) return false;
                foe.pipeStage = 2; foe.pipeElapsed = 0f; return true;
            }
            moveOnPipe(foe, target.x, dt);
            // On the pipes the kobold waits until both the cooldown is over and it has reached the
            // leak.
            if (foe.pipeCooldown > 0f || Math.abs(target.x - foe.x) >= 1f) return true;
            foe.pipeStage = 3; foe.pipeElapsed = 0f;
        }
        // Entering stage 3 from stage 0 falls through to the else branch, so the working timer
        // starts in that same frame.
        if (foe.pipeStage == 1) {
            moveOnPipe(foe, target.x, dt);
            if (Math.abs(target.x - foe.x) < 1f) { foe.pipeStage = 3; foe.pipeElapsed = 0f; }
        } else {
            foe.pipeElapsed += dt;
            if (foe.pipeStage == 2 && foe.pipeElapsed >= 1.1f) { foe.onPipes = true; foe.pipeStage = Math.abs(target.x - foe.x) < 1f ? 3 : 1; foe.pipeElapsed = 0f; }
            else if (foe.pipeStage == 3 && foe.pipeElapsed >= 1.5f) { target.forcedRemaining = 12f; foe.onPipes = true; foe.pipeStage = 4; foe.pipeElapsed = 0f; }
            else if (foe.pipeStage == 4 && foe.pipeElapsed >= 1.1f) { foe.pipeStage = 0; foe.pipeElapsed = 0f; foe.pipeVisit++; foe.pipeCooldown = foe.electricity ? 6f : 8f; }
        }
        return true;
    }

    private void moveOnPipe(Foe foe, float targetX, float dt) {
        float gap = targetX - foe.x; foe.direction = gap >= 0f ? 1f : -1f;
        // Moves along the pipe at 180 per second and stops exactly on the target.
        foe.x += Math.signum(gap) * Math.min(Math.abs(gap), dt * 180f);
    }

    /**
     * Only kobolds that are not stunned and not on a pipe route take part; if none qualifies, this
     * cycle leaves the pump running.
     */
    private void sabotage() {
        for (Foe foe : foes) if (foe.kobold && foe.stunned <= 0f && foe.pipeStage == 0) {
            foe.sabotageAction = 2.4f;
            if (foe.electricity) powerOn = false; else valveOpen = false;
        }
    }

    /**
     * Finishes the current mining job first. Otherwise it takes the nearest free, undepleted vein
     * inside its patrol range, walks at 75 per second to 25 left of it, and starts work with the
     * vein's remaining time. Without a vein it walks back and forth between min and max.
     */
    private void updateMiner(Foe foe, float dt) {
        Enemy actor = foe.actor; actor.miner = true; actor.activityElapsed += dt;
        actor.speechRemaining = Math.max(0f, actor.speechRemaining - dt); actor.speechCooldown = Math.max(0f, actor.speechCooldown - dt);
        if (actor.workRemaining > 0f) {
            // The remaining time is copied to the vein and read back when the work starts.
            actor.workRemaining = Math.max(0f, actor.workRemaining - dt); actor.vein.miningRemaining = actor.workRemaining;
            if (actor.workRemaining == 0f) { actor.vein.depleted = true; actor.vein.worker = null; actor.vein = null; actor.crystalsMined++; }
            return;
        }
        if (actor.vein == null) {
            float best = Float.MAX_VALUE;
            for (CrystalVein candidate : crystals) if (!candidate.depleted && candidate.worker == null && candidate.x >= foe.min && candidate.x <= foe.max && Math.abs(candidate.x - foe.x) < best) { best = Math.abs(candidate.x - foe.x); actor.vein = candidate; }
            if (actor.vein != null) { actor.vein.discovered = true; actor.vein.worker = actor; }
        }
        float target = actor.vein == null ? (foe.direction > 0f ? foe.max : foe.min) : actor.vein.x - 25f;
        float gap = target - foe.x; foe.direction = gap >= 0f ? 1f : -1f; foe.x += foe.direction * Math.min(Math.abs(gap), dt * 75f);
        if (Math.abs(target - foe.x) < 1f) {
            if (actor.vein != null) {
                actor.workRemaining = actor.vein.miningRemaining; actor.crystalX = actor.vein.x; actor.crystalY = actor.vein.floorY;
                foe.direction = 1f;
                if (actor.speechCooldown == 0f) {
                    String[] speeches = {"Glitzer Gedöns, haben will", "ah, meins", "soviel Glitzer Gedöns", "Wird den Schwarzen Steiger freuen"};
                    // The line chosen follows crystalsMined; the 14 s cooldown keeps it from
                    // talking on every vein.
                    actor.speech = speeches[actor.crystalsMined % speeches.length]; actor.speechRemaining = 4f; actor.speechCooldown = 14f;
                }
            } else foe.direction *= -1f;
        }
    }

    /**
     * Fills and returns the same GameState object on every call. The until-times are in
     * milliseconds of level time.
     */
    public GameState animationState() {
        animation.holding = holding;
        animation.playerX = x;
        animation.playerY = y;
        animation.velocityY = vy;
        animation.grounded = grounded;
        animation.walking = walking;
        animation.walkPhase = walkPhase;
        animation.idleElapsed = idleElapsed;
        animation.landingRemaining = landingRemaining;
        animation.facingRight = facingRight;
        animation.introComplete = true;
        animation.levelComplete = complete;
        animation.gameOver = gameOver;
        animation.hammerActive = toolRemaining > 0f;
        animation.flashlightActive = lightRemaining > 0f;
        animation.hammerUntil = (long) ((time + toolRemaining) * 1000f);
        animation.flashlightUntil = (long) ((time + lightRemaining) * 1000f);
        return animation;
    }

    /**
     * Each hit gives 1.5 s of invulnerability. Losing the last life ends the game with no respawn.
     * Any other death puts the player back at the checkpoint or at 740 with full health and 3 s of
     * invulnerability.
     */
    private void hurt(int amount) {
        if (invulnerable > 0f) return;
        health = Math.max(0, health - amount); invulnerable = 1.5f;
        if (health <= 0) {
            lives--; if (lives <= 0) { gameOver = true; return; }
            health = 100; x = checkpoint ? DRY_CHECKPOINT : 740f; y = floor(x + 22f) - 72f; grounded = true; climbing = false; vy = 0f; holding = false; invulnerable = 3f;
            say("Durchatmen, Richy. Weiter geht’s!", 3f);
        }
    }

    /**
     * The first matching case wins: wind, declined help past the water, checkpoint, incident,
     * fetching the bag, then the pump steps.
     */
    public String objective() {
        if (windEvent()) return holding ? "Festhalten! Der Wetterzug lässt gleich nach …" : "WETTERZUG: Aktion gedrückt halten!";
        if (help == Help.DECLINED && x + 44f >= 1445f) return "Zurück zu Flöz – Hilfe annehmen ←";
        if (checkpoint) return doorOpen() ? "Durch die Wettertür →" : "Wettertür: Notöffnung betätigen →";
        if (help == Help.ACCEPTED && bagTaken) return "Abstieg rechts → · Über den Notsteg zur Pumpstation ←";
        if (help == Help.ACCEPTED) return "Über die Leiter zum Koffer auf der Wartungsbrücke →";
        if (!valveOpen) return "Zulaufventil öffnen"; if (!powerOn) return "Pumpe einschalten"; if (water > .22f) return "Wasser wird abgepumpt …";
        return help == Help.ACCEPTED ? "Werkzeugkoffer auf der Wartungsbrücke holen →" : "Wartungsgang zum Ausgang →";
    }
    private void say(String text, float seconds) { message = text; messageRemaining = seconds; }
}
