/*
 * Draws the player character each frame onto an Android Canvas by cutting regions out of one
 * sprite sheet and stretching them along limb segments. draw picks a single pose from GameState
 * flags in a fixed priority order. Most pose methods move the canvas to the character's foot
 * anchor, mirror it when facing left, and build legs, arms, torso and head from texturedLimb and
 * direct bitmap draws. Rects and paths come from pools that draw resets, and the clip path, state
 * and timestamp are shared fields, so two draw calls must not overlap.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public final class RichyRenderer {
    /**
     * Source regions in sprite-sheet pixels; BODY is the full standing figure used by the fallback
     * pose, and the PICKUP_ regions are single parts stretched onto limbs and torso.
     */
    private static final Rect BUDDY_HEAD_SOURCE = new Rect(410, 0, 675, 264);
    private static final Rect BODY = new Rect(325, 0, 730, 1536);
    private static final Rect PICKUP_JACKET = new Rect(515, 300, 630, 775);
    private static final Rect PICKUP_UPPER_SLEEVE = new Rect(391, 330, 477, 530);
    private static final Rect PICKUP_LOWER_SLEEVE = new Rect(415, 560, 505, 770);
    private static final Rect PICKUP_HAND = new Rect(480, 807, 550, 887);
    private static final Rect PICKUP_TROUSER = new Rect(412, 907, 519, 1065);
    private static final Rect PICKUP_SHIN = new Rect(385, 1125, 470, 1305);
    private static final Rect PICKUP_BOOT = new Rect(350, 1355, 584, 1520);
    /**
     * Shared by the bitmap and shape draws, and its alpha also tints bitmaps, so any translucent
     * color must be replaced by an opaque one before the next bitmap draw.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Bitmap buddyOne;
    // Per-frame pools, reset at the start of every draw call.
    private final ArrayList<RectF> rects = new ArrayList<>();
    private final ArrayList<Path> paths = new ArrayList<>();
    /**
     * Scratch clip reused by texturedLimb and the walking torso; clipPath takes its shape at call
     * time, so rewinding it afterwards does not affect an earlier clip.
     */
    private final Path pickupPartClip = new Path();
    private int usedRects;
    private int usedPaths;
    /**
     * Cached by draw so the pose helpers need not pass the state and timestamp through every call.
     */
    private GameState state;
    private long now;

    public RichyRenderer(Bitmap buddyOne) { this.buddyOne = buddyOne; }

    /**
     * Grows the pool only when every pooled rect is already in use this frame. A returned rect
     * stays valid only until the next draw call resets usedRects.
     */
    private RectF obtainRect(float l, float t, float r, float b) {
        if (usedRects == rects.size()) rects.add(new RectF());
        RectF rect = rects.get(usedRects++);
        rect.set(l, t, r, b);
        return rect;
    }

    /**
     * rewind clears the contours of a reused path before it is handed out again.
     */
    private Path obtainPath() {
        if (usedPaths == paths.size()) paths.add(new Path());
        Path path = paths.get(usedPaths++);
        path.rewind();
        return path;
    }

    /**
     * If min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Poses are chosen in priority order: holding overrides everything, even game over. The
     * pickaxe beats the flashlight, and a jump (airborne, or landingRemaining still above 0) beats
     * walking. After 8 idle seconds the wave runs until 16, then the impatient pose. Anything else
     * gets the static BODY sprite.
     */
    public void draw(Canvas c, GameState st, long nowValue) {
        state = st;
        now = nowValue;
        // Resetting the counters lets this frame reuse every pooled rect and path from the
        // previous frame.
        usedRects = 0;
        usedPaths = 0;
        if (st.holding) { drawHoldPose(c); return; }
        if (st.hammerActive && !st.gameOver && !st.levelComplete) {
            drawPickaxePose(c);
            return;
        }
        if (st.flashlightActive && !st.gameOver && !st.levelComplete) {
            drawFlashlightPose(c);
            return;
        }
        if (st.introComplete && !st.gameOver && !st.levelComplete && (!st.grounded || st.landingRemaining > 0f)) { drawJumpPose(c); return; }
        if (st.introComplete && st.walking && !st.gameOver && !st.levelComplete) {
            drawWalkPose(c);
            return;
        }
        if (st.introComplete && !st.gameOver && !st.levelComplete && st.idleElapsed > 8f) {
            if (st.idleElapsed < 16f) { drawWavePose(c); return; }
            drawImpatientPose(c);
            return;
        }
        c.save();
        // The pivot x of playerX + 22 is the centre of the destination rect (1.1 to 42.9), so
        // mirroring keeps the sprite in the same horizontal span.
        if (!st.facingRight) c.scale(-1f, 1f, st.playerX + 22f, st.playerY + 72f);
        c.drawBitmap(buddyOne, BODY, obtainRect(st.playerX + 1.1f, st.playerY - 27f, st.playerX + 42.9f, st.playerY + 68f), paint);
        c.restore();
    }

    private void drawHoldPose(Canvas c) {
        GameState st = state;
        c.save();
        // Local origin is the feet anchor; negative y goes up the body. This pose has no facing
        // mirror.
        c.translate(st.playerX + 22f, st.playerY + 72f);
        float hipY = -44f, shoulderY = -72f;
        drawJumpLeg(c, hipY, -16f, -24f, -23f, -5f);
        drawJumpLeg(c, hipY, 10f, -22f, 18f, -5f);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-14f, shoulderY - 1f, 8f, hipY + 2f), paint);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-17f, shoulderY - 25f, 9f, shoulderY), paint);
        drawJumpArm(c, shoulderY - 2f, 13f, -68f, 22f, -60f);
        drawJumpArm(c, shoulderY - 2f, 2f, -65f, 12f, -60f);
        c.restore();
    }

    // Idle wave: one arm eases up, swings the hand back and forth, then eases down again.
    private void drawWavePose(Canvas c) {
        GameState st = state;
        // Seconds since the wave began. fadeIn reaches 1 at 0.6 s, and fadeOut drops from 1 at 3.0
        // s to 0 at 3.6 s. From 3.6 s until idleElapsed reaches 16, the pose stays static at rest.
        float local = st.idleElapsed - 8f;
        float fadeIn = clamp(local / 0.6f, 0f, 1f);
        float fadeOut = clamp((3.6f - local) / 0.6f, 0f, 1f);
        float envelope = Math.min(fadeIn, fadeOut);
        // Smoothstep easing, e.g. 0.25 becomes 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
        envelope = envelope * envelope * (3f - 2f * envelope);
        // The sine argument sweeps 0 to 6π while local goes from 0.6 to 3.0 s, giving three full
        // hand swings scaled by the envelope.
        float wave = (float) Math.sin(clamp((local - 0.6f) / 2.4f, 0f, 1f) * Math.PI * 6f) * envelope;
        float hipY = -48f, shoulderY = -72f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);
        drawJumpLeg(c, hipY, -5f, -26f, -9f, -5f);
        drawJumpLeg(c, hipY, 7f, -26f, 8f, -5f);

        // The far arm hangs at rest and is drawn before the jacket, so the jacket covers it.
        texturedLimb(c, 7f, shoulderY, 10f, -55f, 10f, PICKUP_UPPER_SLEEVE);
        texturedLimb(c, 10f, -55f, 11f, -41f, 9f, PICKUP_LOWER_SLEEVE);
        texturedLimb(c, 11f, -41f, 8f, -40f, 7f, PICKUP_HAND);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY - 3f, 11f, hipY + 2f), paint);
        c.save();
        c.rotate(-4f * envelope, 2f, shoulderY - 4f);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-10f, shoulderY - 27f, 16f, shoulderY - 2f), paint);
        c.restore();

        // At envelope 1 the elbow moves out and up to (-16, -63).
        float elbowX = -10f - 6f * envelope, elbowY = -55f - 8f * envelope;
        // At rest, 86° points the forearm almost straight down. With the elbow at (-10, -55), cos
        // 86° × 15 ≈ 1.05 and sin 86° × 15 ≈ 14.96 put the wrist near (-8.95, -40.04), matching
        // the other hand. At envelope 1 the angle is -104° ± 18°, pointing the forearm up.
        double handAngle = Math.toRadians(86f - 190f * envelope + wave * 18f);
        float wristX = elbowX + (float) Math.cos(handAngle) * 15f;
        float wristY = elbowY + (float) Math.sin(handAngle) * 15f;
        texturedLimb(c, -7f, shoulderY, elbowX, elbowY, 10f, PICKUP_UPPER_SLEEVE);
        texturedLimb(c, elbowX, elbowY, wristX, wristY, 9f, PICKUP_LOWER_SLEEVE);

        c.save();
        c.translate(wristX, wristY);
        // Rotating by the forearm angle plus 90° makes local -y point along the forearm away from
        // the elbow; the wave adds up to 12° of extra twist.
        c.rotate((float) Math.toDegrees(handAngle) + 90f + wave * 12f);
        texturedLimb(c, 0f, 0f, 0f, -4f, 7f, PICKUP_HAND);
        // Four fingers sit 1.7 apart from x = -2.6 to 2.5. The middle two are 1 longer, and the
        // envelope fans the tips out by up to 35%.
        for (int finger = 0; finger < 4; finger++) {
            float x = -2.6f + finger * 1.7f;
            float extra = finger == 1 || finger == 2 ? 1f : 0f;
            texturedLimb(c, x, -3f, x * (1f + 0.35f * envelope), -7f - extra, 1.5f, PICKUP_HAND);
        }
        texturedLimb(c, 2.5f, -1f, 5f, -4f, 2f, PICKUP_HAND);
        c.restore();
        // The first restore pops the hand transform and the second pops the body translate and
        // mirror.
        c.restore();
    }

    // Impatient idle: the arms fold in while the torso sways and the head tilts.
    private void drawImpatientPose(Canvas c) {
        GameState st = state;
        // Seconds since the impatient pose began. The ramp eases in over 0.65 s with the same
        // smoothstep as the wave.
        float local = st.idleElapsed - 16f;
        float ramp = clamp(local / 0.65f, 0f, 1f);
        ramp = ramp * ramp * (3f - 2f * ramp);
        // The torso sways up to ±2° with a period of about 5.7 s (2π / 1.1).
        float tap = ramp * (float) Math.sin(local * 1.1f);
        // Only the positive half of the sine is kept, so the head tilts one way by up to 12° and
        // the lean starts 1 s after the sway.
        float lean = ramp * Math.max(0f, (float) Math.sin((local - 1f) * 0.85f));
        float hipY = -48f, shoulderY = -72f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);
        drawJumpLeg(c, hipY, -5f, -26f, -9f, -5f);
        drawJumpLeg(c, hipY, 7f, -26f, 8f, -5f);
        c.save();
        c.rotate(tap * 2f, 0f, hipY);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY - 3f, 11f, hipY + 2f), paint);
        c.save();
        c.rotate(-12f * lean, 2f, shoulderY - 4f);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-10f, shoulderY - 27f, 16f, shoulderY - 2f), paint);
        c.restore();
        // side 1 and -1 mirror one arm formula. At ramp 1 each wrist sits at side × -10, crossing
        // to the opposite side to fold the arms. The arms are drawn after the jacket so they lie
        // in front.
        for (int side : new int[]{1, -1}) {
            float outward = side * (10f + 3f * ramp);
            float wrist = side * (11f - 21f * ramp);
            float lift = -41f - 19f * ramp + (side == 1 ? 3f * ramp : 0f);
            texturedLimb(c, side * 7f, shoulderY, outward, -55f, 10f,
                    PICKUP_UPPER_SLEEVE);
            texturedLimb(c, outward, -55f, wrist, lift, 9f, PICKUP_LOWER_SLEEVE);
            texturedLimb(c, wrist, lift, wrist - side * 3f, lift + 1f, 7f, PICKUP_HAND);
        }
        c.restore();
        c.restore();
    }

    private void drawFlashlightPose(Canvas c) {
        GameState st = state;
        // Seconds left before flashlightUntil (both in milliseconds), floored at 0.
        float remaining = Math.max(0f, (st.flashlightUntil - now) / 1000f);
        // The arm rises as remaining falls from 0.35 s to 0.29 s (e.g. 0.32 s gives in = 0.5) and
        // lowers over the last 0.08 s.
        float in = clamp((0.35f - remaining) / 0.06f, 0f, 1f);
        float out = clamp(remaining / 0.08f, 0f, 1f);
        float ready = Math.min(in, out);
        ready = ready * ready * (3f - 2f * ready);
        // Walk bob applies only when walking on the ground, and landing compression only when
        // grounded.
        float hipY = -48f - (st.walking && st.grounded ? WalkMotion.bob(st.walkPhase) : 0f);
        hipY += st.grounded ? JumpMotion.compression(st.landingRemaining) : 0f;
        float shoulderY = hipY - 30f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);
        if (!st.grounded) {
            float tuck = JumpMotion.tuck(st.velocityY);
            drawJumpLeg(c, hipY, -8f, -26f, -15f, -5f - tuck * 22f);
            drawJumpLeg(c, hipY, 9f + tuck * 10f, -27f - tuck * 8f, 15f, -5f - tuck * 8f);
        } else if (st.introComplete && st.walking) {
            drawWalkLeg(c, st.walkPhase + 0.5f, hipY);
            drawWalkLeg(c, st.walkPhase, hipY);
        } else {
            drawJumpLeg(c, hipY, -6f, -27f, -9f, -5f);
            drawJumpLeg(c, hipY, 7f, -26f, 8f, -5f);
        }
        c.save();
        c.rotate(5f, 0f, hipY);
        // The back arm is drawn before the jacket so the torso covers it.
        drawWalkArm(c, st.walking ? st.walkPhase + 0.5f : 0.25f, shoulderY, false);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY + 3f, 11f, hipY + 2f), paint);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-10f, shoulderY - 21f, 16f, shoulderY + 4f), paint);
        float handY = shoulderY + 17f;
        // At ready 1 the wrist sits at (23, shoulderY - 7), raising the light 24 units.
        float wristX = 20f + ready * 3f, wristY = handY - ready * 24f;
        drawJumpArm(c, shoulderY, 13f, shoulderY + 19f, wristX, wristY);
        c.save();
        c.translate(wristX, wristY);
        c.rotate(-5f);
        // The beam is a wedge from the lens at x = 12, widening to span -85 to 125 at x = 350, so
        // it spreads more downward.
        Path beam = obtainPath();
        beam.moveTo(12f, -3f);
        beam.lineTo(350f, -85f);
        beam.lineTo(350f, 125f);
        beam.lineTo(12f, 3f);
        beam.close();
        // Alpha 62 makes the beam translucent; every later color here is opaque, so bitmap draws
        // in the next frame are not faded.
        paint.setColor(Color.argb(62, 255, 238, 156));
        c.drawPath(beam, paint);
        paint.setColor(Color.rgb(65, 72, 76));
        c.drawRoundRect(-4f, -3f, 8f, 3f, 2f, 2f, paint);
        paint.setColor(Color.rgb(149, 158, 160));
        c.drawRect(6f, -4f, 12f, 4f, paint);
        paint.setColor(Color.rgb(255, 245, 185));
        c.drawRect(11f, -3f, 13f, 3f, paint);
        c.restore();
        c.restore();
        c.restore();
    }

    private void drawPickaxePose(Canvas c) {
        GameState st = state;
        // local is PickaxeMotion.DURATION minus the seconds left before hammerUntil, so it grows
        // as now approaches hammerUntil and equals DURATION there.
        float local = PickaxeMotion.DURATION - (st.hammerUntil - now) / 1000f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);
        float hipY = -48f, shoulderY = -78f;
        if (!st.grounded) {
            float tuck = JumpMotion.tuck(st.velocityY);
            drawJumpLeg(c, hipY, -8f, -26f, -15f, -5f - tuck * 22f);
            drawJumpLeg(c, hipY, 9f + tuck * 10f, -27f - tuck * 8f, 15f,
                    -5f - tuck * 8f);
        } else if (st.introComplete && st.walking) {
            drawWalkLeg(c, st.walkPhase + 0.5f, hipY);
            drawWalkLeg(c, st.walkPhase, hipY);
        } else {
            drawJumpLeg(c, hipY, -8f, -27f, -13f, -5f);
            drawJumpLeg(c, hipY, 10f, -26f, 13f, -5f);
        }
        // Channel 4 turns the upper body about the hip. The legs are already drawn so they stay
        // put, and the single restore at the end pops this rotation together with the translate.
        c.rotate(PickaxeMotion.value(local, 4), 0f, hipY);
        float handX = PickaxeMotion.value(local, 1);
        float handY = shoulderY + PickaxeMotion.value(local, 2);
        double tilt = Math.toRadians(PickaxeMotion.value(local, 3));
        float cos = (float) Math.cos(tilt), sin = (float) Math.sin(tilt);
        // The back hand grips 7 units further along the handle than the front hand, with its elbow
        // placed between shoulder and grip and dropped 10.
        float gripX = handX + cos * 7f, gripY = handY + sin * 7f;
        drawJumpArm(c, shoulderY, (gripX - 8f) * .5f, (shoulderY + gripY) * .5f + 10f,
                gripX, gripY);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY + 3f, 11f,
                hipY + 2f), paint);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE,
                obtainRect(-10f, shoulderY - 21f, 16f, shoulderY + 4f), paint);
        // The handle runs from 5 behind the front hand to a tip 32 along the tilt direction. The
        // stroke width of 4 stays set on the shared paint.
        float tipX = handX + cos * 32f, tipY = handY + sin * 32f;
        paint.setColor(Color.rgb(145, 104, 61)); paint.setStrokeWidth(4f);
        c.drawLine(handX - cos * 5f, handY - sin * 5f, tipX, tipY, paint);
        Path head = obtainPath();
        // (sin, -cos) is perpendicular to the handle, so the head spans 14 units to one side and
        // curves 18 units to the other around the tip.
        head.moveTo(tipX + sin * 14f, tipY - cos * 14f);
        head.lineTo(tipX + cos * 3f, tipY + sin * 3f);
        head.quadTo(tipX - sin * 12f + cos * 3f, tipY + cos * 12f + sin * 3f,
                tipX - sin * 18f - cos * 5f, tipY + cos * 18f - sin * 5f);
        head.lineTo(tipX - cos * 3f, tipY - sin * 3f);
        head.close();
        paint.setColor(Color.rgb(174, 183, 185));
        c.drawPath(head, paint);
        // The front arm is drawn last so it overlaps the handle.
        drawJumpArm(c, shoulderY, handX * 0.45f - 5f, (shoulderY + handY) * .5f + 12f, handX, handY);
        c.restore();
    }

    private void drawJumpPose(Canvas c) {
        GameState st = state;
        // tuck only applies in the air and compression only on the ground after landing; positive
        // compression lowers the hip.
        float tuck = st.grounded ? 0f : JumpMotion.tuck(st.velocityY);
        float compression = st.grounded
                ? JumpMotion.compression(st.landingRemaining) : 0f;
        float hipY = -48f + compression, shoulderY = hipY - 30f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);
        drawJumpLeg(c, hipY, -8f, -26f + compression, -15f - tuck * 6f, -5f - tuck * 22f);
        drawJumpLeg(c, hipY, 9f + tuck * 10f, -27f - tuck * 8f + compression, 10f + tuck * 5f, -5f - tuck * 8f);
        c.save();
        // compression is added in degrees too, so a landing deepens the forward lean.
        c.rotate(10f + tuck * 6f + compression, 0f, hipY);
        drawJumpArm(c, shoulderY, -13f, shoulderY + 20f, -2f, shoulderY + 26f);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY + 3f, 11f, hipY + 2f), paint);
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-10f, shoulderY - 21f, 16f, shoulderY + 4f), paint);
        drawJumpArm(c, shoulderY, -8f, shoulderY + 20f, 14f, shoulderY + 15f - tuck * 5f);
        c.restore();
        c.restore();
    }

    /**
     * The hip is always at x = 0. The boot rect extends 11 forward and 6 back of the foot point.
     */
    private void drawJumpLeg(Canvas c, float hipY, float kneeX, float kneeY, float footX, float footY) {
        texturedLimb(c, 0f, hipY, kneeX, kneeY, 12f, PICKUP_TROUSER);
        texturedLimb(c, kneeX, kneeY, footX, footY, 10f, PICKUP_SHIN);
        c.drawBitmap(buddyOne, PICKUP_BOOT, obtainRect(footX - 6f, footY - 5f, footX + 11f, footY + 5f), paint);
    }

    /**
     * The shoulder joint is fixed at (-2, shoulderY + 6), and the hand stub points 2 forward and 4
     * down from the wrist.
     */
    private void drawJumpArm(Canvas c, float shoulderY, float elbowX, float elbowY, float handX, float handY) {
        texturedLimb(c, -2f, shoulderY + 6f, elbowX, elbowY, 10f, PICKUP_UPPER_SLEEVE);
        texturedLimb(c, elbowX, elbowY, handX, handY, 9f, PICKUP_LOWER_SLEEVE);
        texturedLimb(c, handX, handY, handX + 2f, handY + 4f, 7f, PICKUP_HAND);
    }

    private void drawWalkPose(Canvas c) {
        GameState st = state;
        float phase = st.walkPhase;
        float hipY = -48f - WalkMotion.bob(phase);
        float shoulderY = hipY - 30f;
        c.save();
        c.translate(st.playerX + 22f, st.playerY + 72f);
        if (!st.facingRight) c.scale(-1f, 1f);

        c.save();
        c.rotate(5f, 0f, hipY);
        // The back arm runs half a cycle ahead of the front arm, and the back leg is drawn first
        // so the front leg overlaps it.
        drawWalkArm(c, phase + 0.5f, shoulderY, false);
        c.restore();

        drawWalkLeg(c, phase + 0.5f, hipY);
        drawWalkLeg(c, phase, hipY);

        c.save();
        c.rotate(5f, 0f, hipY);
        c.save();
        // The trapezoid narrows the jacket from 21 wide at the shoulders to 18 at the hips; it is
        // applied inside its own save so later limb clips are unaffected.
        pickupPartClip.rewind();
        pickupPartClip.moveTo(-10f, shoulderY + 3f);
        pickupPartClip.lineTo(11f, shoulderY + 3f);
        pickupPartClip.lineTo(9f, hipY + 2f);
        pickupPartClip.lineTo(-9f, hipY + 2f);
        pickupPartClip.close();
        c.clipPath(pickupPartClip);
        c.drawBitmap(buddyOne, PICKUP_JACKET, obtainRect(-10f, shoulderY + 3f, 11f, hipY + 2f), paint);
        c.restore();
        c.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE, obtainRect(-10f, shoulderY - 21f, 16f, shoulderY + 4f), paint);
        drawWalkArm(c, phase, shoulderY, st.hammerActive || st.flashlightActive);
        c.restore();
        c.restore();
    }

    private void drawWalkLeg(Canvas c, float phase, float hipY) {
        float footX = WalkMotion.footX(phase);
        float footY = -5f - WalkMotion.footLift(phase);
        // Example: with footX 0, no lift and hipY -48, dx = 0 and dy = 43, so the perpendicular is
        // (1, 0) and the knee lands at (bend, -26.5), pushed forward.
        float dx = footX, dy = footY - hipY;
        float length = (float) Math.hypot(dx, dy);
        float bend = WalkMotion.kneeBend(phase);
        // Knee sits at the midpoint of hip and foot, pushed out perpendicular by the bend amount.
        float kneeX = dx * .5f + dy / length * bend, kneeY = (hipY + footY) * .5f - dx / length * bend;
        texturedLimb(c, 0f, hipY, kneeX, kneeY, 12f, PICKUP_TROUSER);
        texturedLimb(c, kneeX, kneeY, footX, footY, 10f, PICKUP_SHIN);
        c.drawBitmap(buddyOne, PICKUP_BOOT, obtainRect(footX - 6f, footY - 5f, footX + 11f, footY + 5f), paint);
    }

    private void drawWalkArm(Canvas c, float phase, float shoulderY, boolean armRaised) {
        // arm = -cos(2π·phase): phase 0 puts the hand back at x = -12 and phase 0.5 forward at 18.
        // The hand rises 3 at either extreme.
        float arm = -(float) Math.cos(phase * Math.PI * 2.0);
        float handX = armRaised ? 20f : 3f + arm * 15f;
        float handY = shoulderY + (armRaised ? 22f : 35f - Math.abs(arm) * 3f);
        float elbowX = handX * .4f - 5f, elbowY = shoulderY + 21f;
        texturedLimb(c, -2f, shoulderY + 6f, elbowX, elbowY, 10f, PICKUP_UPPER_SLEEVE);
        texturedLimb(c, elbowX, elbowY, handX, handY, 9f, PICKUP_LOWER_SLEEVE);
        texturedLimb(c, handX, handY, handX + 1f, handY + 5f, 7f, PICKUP_HAND);
    }

    // Stretches a bitmap part along the segment (aX, aY)-(bX, bY), clipped to a rounded rectangle.
    private void texturedLimb(Canvas c, float aX, float aY, float bX, float bY, float width, Rect source) {
        // Rotating by atan2 minus 90° makes local +y point from a to b, so the part's height runs
        // along the segment.
        float dx = bX - aX, dy = bY - aY;
        float length = (float) Math.hypot(dx, dy);
        c.save();
        c.translate(aX, aY);
        c.rotate((float) Math.toDegrees(Math.atan2(dy, dx)) - 90f);
        // The rect overhangs both ends by 0.35 × width so neighbouring segments overlap at the
        // joints. Example: width 10 and length 20 give (-5, -3.5, 5, 23.5).
        RectF limb = obtainRect(-width * .5f, -width * .35f, width * .5f, length + width * .35f);
        pickupPartClip.rewind();
        pickupPartClip.addRoundRect(limb, width * .35f, width * .35f, Path.Direction.CW);
        c.clipPath(pickupPartClip);
        // The source region is stretched to fill the whole rect without keeping its aspect ratio,
        // then trimmed by the rounded clip.
        c.drawBitmap(buddyOne, source, limb, paint);
        c.restore();
    }
}
