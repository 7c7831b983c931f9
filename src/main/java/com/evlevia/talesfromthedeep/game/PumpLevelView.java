/*
 * Runs the pump-station level as a custom Android View that both advances the game and paints it.
 * Each onDraw asks the FixedStepClock how many fixed steps are due, feeds the held touch and key
 * controls into PumpLevel for each step, and then draws the world and the overlays. Drawing uses
 * virtual units in which the usable height is 720. The world is shifted by a camera that follows
 * the player, while the HUD, on-screen buttons and choice bubbles are drawn without that shift.
 * Touch pointers map to control codes kept in a map and keys map to boolean flags; one-shot
 * actions call PumpLevel at once, while movement and holding are read on every step. Once the
 * level is won or lost and a short delay has passed, the view pauses itself and reports the result
 * to the listener once.
 */
package com.evlevia.talesfromthedeep.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.evlevia.talesfromthedeep.CharacterArt;
import com.evlevia.talesfromthedeep.R;

import java.util.HashMap;
import java.util.Map;

public final class PumpLevelView extends View {
  /**
   * Control codes stored per pointer in touches and passed to activate; control() returns 0 when a
   * point hits no button.
   */
  private static final int LEFT = 1, RIGHT = 2, JUMP = 3, ACTION = 4, TOOL = 5, LIGHT = 6;
  private static final Rect RICHY = new Rect(325, 0, 730, 1536);
  /**
   * Source-pixel crop rectangles inside the kobold pair bitmap; drawKobold and drawWind pick one
   * by foe.electricity.
   */
  private static final Rect KLUETER = new Rect(140, 100, 800, 877);
  private static final Rect PITTER = new Rect(930, 10, 1740, 877);
  /**
   * Shared text colours: INK for plain labels, AMBER for headings, warnings and highlights.
   */
  private static final int INK = Color.rgb(224, 233, 222), AMBER = Color.rgb(235, 186, 94);

  private final PumpLevel level;
  /**
   * One Paint shared by every drawing helper, so each helper sets the colour, size or stroke it
   * needs, and code that strokes switches the style back to FILL afterwards.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final FixedStepClock clock = new FixedStepClock();
  private final Bitmap masonryBackground = new PumpMasonry().create();
  private final Bitmap footwearSign, richy, floez, dwarf, kobolds;
  private final RichyRenderer richyRenderer;
  private final DwarfRenderer dwarfRenderer;
  private final MineLiftRenderer liftRenderer = new MineLiftRenderer();
  private final SpeechBubbleRenderer speechBubbles = new SpeechBubbleRenderer();
  /**
   * Maps a pointer id to the control it currently rests on; onDraw polls it with containsValue on
   * every step, so any finger on LEFT, RIGHT or TOOL counts as held.
   */
  private final Map<Integer, Integer> touches = new HashMap<>();
  private final RectF rect = new RectF();
  private GameView.Listener listener;
  /**
   * Bounds of the two answer bubbles in virtual screen units, written by drawChoice and hit-tested
   * by the next touch, so they always come from the previous frame.
   */
  private RectF answerA = new RectF(), answerB = new RectF();
  /**
   * scale is pixels per virtual unit, width is the visible width in virtual units, camera is the
   * world x shown at the left edge, and endingElapsed counts simulated seconds since the level
   * ended.
   */
  private float scale = 1, width = 1280, camera, endingElapsed;
  /**
   * reported makes sure the ending is sent only once; keyLeft, keyRight and keyHold mirror held
   * keys the way touches mirrors held fingers.
   */
  private boolean paused, reported, keyLeft, keyRight, keyHold;
  /**
   * System window insets in pixels; drawing and touch mapping both subtract them, so content stays
   * clear of system bars.
   */
  private int insetLeft, insetTop, insetRight, insetBottom;

  /**
   * Builds the level state from the carried-over inventory and score and decodes every bitmap
   * once, up front. Being focusable in touch mode lets the view receive key events.
   */
  public PumpLevelView(Context context, QuestInventory inventory, int score) {
    super(context);
    level = new PumpLevel(inventory, score);
    footwearSign = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_high_heels_sign);
    richy = BitmapFactory.decodeResource(context.getResources(), R.drawable.kumpel_1_base);
    richyRenderer = new RichyRenderer(richy);
    floez = CharacterArt.loadFloez(context.getResources());
    dwarf = BitmapFactory.decodeResource(context.getResources(), R.drawable.grubenzwerg_patrol);
    dwarfRenderer = new DwarfRenderer(dwarf);
    kobolds = BitmapFactory.decodeResource(context.getResources(), R.drawable.kobold_pair);
    paint.setFilterBitmap(true);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    setFocusableInTouchMode(true);
  }

  public void setListener(GameView.Listener listener) { this.listener = listener; }
  public QuestInventory getQuestInventory() { return level.inventory; }

  /**
   * Clearing input keeps a finger or key that was down when pausing from staying held afterwards,
   * and the clock reset makes the next advance start timing anew.
   */
  public void setPaused(boolean paused) {
    this.paused = paused;
    clearInput();
    clock.reset();
    invalidate();
  }

  private void clearInput() {
    touches.clear();
    keyLeft = keyRight = keyHold = false;
    // Holding is also cleared inside the level, because onDraw only refreshes it while steps are
    // running.
    level.setHolding(false);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Asks for insets and keyboard focus as soon as the view is attached; the clock reset keeps
    // the time before attaching from being counted.
    requestApplyInsets();
    requestFocus();
    clock.reset();
  }

  @Override protected void onDetachedFromWindow() {
    clearInput();
    clock.reset();
    super.onDetachedFromWindow();
  }

  /**
   * Only stores the inset sizes; the next onDraw applies them.
   */
  @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    insetLeft = insets.getSystemWindowInsetLeft();
    insetRight = insets.getSystemWindowInsetRight();
    insetTop = insets.getSystemWindowInsetTop();
    insetBottom = insets.getSystemWindowInsetBottom();
    return insets;
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing or regaining window focus may drop key-up or pointer-up events, so every held control
    // is released.
    clearInput();
    clock.reset();
    if (hasFocus) invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The usable height maps to 720 virtual units; for example 1440 px with no insets gives scale
    // 2, and a 2560 px width then gives width 1280. The floor of .1 keeps a zero or tiny height
    // from producing a zero scale.
    scale = Math.max(.1f, (getHeight() - insetTop - insetBottom) / 720f);
    width = (getWidth() - insetLeft - insetRight) / scale;
    if (!paused && hasWindowFocus()) {
      // The game advances only inside draw calls, one fixed step of STEP_SECONDS at a time, so
      // simulation speed does not depend on frame rate.
      int steps = clock.advance(System.nanoTime());
      for (int i = 0; i < steps; i++) {
        // Holding is set before each update so the update sees the current E key or TOOL finger.
        level.setHolding(keyHold || touches.containsValue(TOOL));
        level.update(FixedStepClock.STEP_SECONDS, keyLeft || touches.containsValue(LEFT), keyRight || touches.containsValue(RIGHT));
        // Only time that passes after the level ends is counted, which drives the reporting delay
        // below.
        if (level.complete || level.gameOver) endingElapsed += FixedStepClock.STEP_SECONDS;
      }
    } else clock.reset();

    // Keeps the player 35 % from the left edge, clamped to the level bounds; for example x 1000
    // and width 1280 give camera 552. When the level is narrower than the screen, the outer max
    // pins the camera to 0.
    camera = Math.max(0, Math.min(PumpLevel.WIDTH - width, level.x - width * .35f));
    canvas.drawColor(Color.rgb(14, 24, 29));
    canvas.save();
    // Insets are applied in pixels before scaling, so the virtual origin sits at the top-left of
    // the usable area.
    canvas.translate(insetLeft, insetTop);
    canvas.scale(scale, scale);
    canvas.save();
    // Only the world is shifted by the camera; the restore below returns to screen space for the
    // dimming, HUD and choice.
    canvas.translate(-camera, 0);
    drawShaft(canvas);
    canvas.restore(); // fixed outside the camera
    // During the first 1.4 s of an incident the play area below the 112-unit HUD darkens in
    // pulses; abs(sin(t·π/.7)) peaks twice in that window, up to alpha 90.
    if (level.incident() && level.incidentTime < 1.4f) {
      float pulse = (float) Math.abs(Math.sin(level.incidentTime * Math.PI / .7f));
      box(canvas, 0, 112, width, 720, Color.argb((int) (90 * pulse), 0, 0, 0));
    }
    drawHud(canvas);
    if (level.choiceVisible) drawChoice(canvas);
    canvas.restore();
    // Winning waits 3.5 s and losing 1 s of simulated time. Setting paused as well stops both the
    // stepping and the redraw loop after the single report.
    if (!reported && endingElapsed >= (level.complete ? 3.5f : 1f)) {
      reported = true; paused = true;
      if (listener != null) {
        if (level.complete) listener.onLevelComplete(level.score);
        else listener.onGameOver(level.score);
      }
    }
    // Redrawing is requested only while running, which keeps the frame loop alive; setPaused or a
    // focus change restarts it through invalidate.
    if (!paused && hasWindowFocus()) postInvalidateOnAnimation();
  }

  private void box(Canvas canvas, float l, float t, float r, float b, int color) {
    paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawRect(l, t, r, b, paint);
  }

  private void text(Canvas canvas, String value, float x, float baseline, float size, int color) {
    paint.setColor(color); paint.setTextSize(size); canvas.drawText(value, x, baseline, paint);
  }

  private void line(Canvas canvas, float x1, float y1, float x2, float y2, float width, int color) {
    paint.setColor(color); paint.setStrokeWidth(width); canvas.drawLine(x1, y1, x2, y2, paint);
  }

  /**
   * Draws the crop of a bitmap with its bottom centre at (centreX, feet); mirroring flips around
   * that point, so the sprite stays in place. A null crop draws the whole bitmap.
   */
  private void sprite(Canvas canvas, Bitmap bitmap, Rect crop, float centreX, float feet, float width, float height, boolean mirrored) {
    canvas.save();
    if (mirrored) canvas.scale(-1, 1, centreX, feet);
    rect.set(centreX - width / 2f, feet - height, centreX + width / 2f, feet);
    canvas.drawBitmap(bitmap, crop, rect, paint);
    canvas.restore();
  }

  /**
   * Draws the whole level in world units, from back to front: wall, pipes, floor, fixtures,
   * crystals, rats, foes, the player, wind, leaks and water. Later layers cover earlier ones, so
   * the order matters.
   */
  private void drawShaft(Canvas canvas) {
    canvas.drawBitmap(masonryBackground, 0, 0, paint);
    line(canvas, 0, 290, 3440, 290, 20, Color.rgb(54, 78, 79));
    line(canvas, 0, 284, 3440, 284, 3, Color.rgb(100, 123, 116));
    // Wall brackets every 360 units starting at 80 line up with the pipe brackets in drawWallPipe.
    for (int x = 80; x < 3440; x += 360) box(canvas, x - 5, 301, x + 5, 419, Color.rgb(61, 67, 61));
    for (int x = 80; x < 3440; x += 360) {
      paint.setColor(Color.rgb(145, 147, 128));
      canvas.drawCircle(x, 305, 2, paint);
      canvas.drawCircle(x, 415, 2, paint);
    }
    drawWallPipe(canvas, 316, 20, Color.rgb(35, 102, 143), Color.rgb(103, 165, 188));
    drawWallPipe(canvas, 347, 30, Color.rgb(146, 48, 37), Color.rgb(200, 107, 80));
    drawWallPipe(canvas, 376, 6, Color.rgb(114, 118, 105), Color.rgb(168, 168, 145));
    drawWallPipe(canvas, 388, 7, Color.rgb(120, 88, 57), Color.rgb(168, 130, 86));
    drawWallPipe(canvas, 400, 5, Color.rgb(73, 91, 84), Color.rgb(122, 140, 120));
    drawWallPipe(canvas, 412, 6, Color.rgb(93, 99, 107), Color.rgb(151, 155, 157));
    for (int x = 620; x < 3100; x += 760) {
      text(canvas, "Kühlwasser", x, 321, 14, Color.rgb(225, 238, 225));
      text(canvas, "Dampf", x, 353, 18, Color.rgb(249, 228, 195));
    }

    // The filled floor is flat at 560 except for a basin that slopes down to 640 between 1380 and
    // 2550.
    Path floor = new Path();
    floor.moveTo(0, 560);
    floor.lineTo(1380, 560);
    floor.lineTo(1580, 640);
    floor.lineTo(2350, 640);
    floor.lineTo(2550, 560);
    floor.lineTo(3440, 560);
    floor.lineTo(3440, 720);
    floor.lineTo(0, 720);
    floor.close();
    paint.setColor(Color.rgb(45, 47, 40));
    canvas.drawPath(floor, paint);
    // The floor edge is drawn in 34-unit strips sampled from PumpLevel.floor, so it follows the
    // level's own floor height.
    for (int x = 0; x < 3440; x += 38) {
      line(canvas, x, PumpLevel.floor(x), x + 34, PumpLevel.floor(x + 34), 8, Color.rgb(109, 110, 86));
    }
    liftRenderer.draw(canvas, 180, 560);
    drawArrivalSigns(canvas);

    drawWeatherDoor(canvas);
    line(canvas, 2530, 500, 3170, 500, 7, Color.rgb(143, 151, 128));
    for (int x = 2550; x < 3170; x += 120) line(canvas, x, 500, x, 523, 5, Color.rgb(94, 111, 96));

    box(canvas, 858, 319, 1132, 389, Color.rgb(29, 42, 39));
    text(canvas, "PUMPENHAUS", 866, 347, 27, AMBER);
    text(canvas, "1  VENTIL   →   2  PUMPE", 872, 382, 18, INK);
    drawMachinery(canvas);
    drawMaintenanceBridge(canvas);
    drawFloez(canvas);

    for (CrystalVein crystal : level.crystals) {
      if (crystal.depleted) continue;
      // Each vein is drawn as three spikes 7 units apart, each taller and lighter than the one
      // before; depleted veins are skipped.
      for (int c = 0; c < 3; c++) {
        Path cluster = new Path();
        float offset = (c - 1) * 7;
        cluster.moveTo(crystal.x + offset - 5, crystal.floorY - 8);
        cluster.lineTo(crystal.x + offset - 3, crystal.floorY - 23 - c * 3);
        cluster.lineTo(crystal.x + offset + 3, crystal.floorY - 29 - c * 2);
        cluster.lineTo(crystal.x + offset + 6, crystal.floorY - 8);
        cluster.close();
        paint.setColor(Color.rgb(131 + c * 20, 205 + c * 12, 156 + c * 15));
        canvas.drawPath(cluster, paint);
      }
    }

    for (PumpLevel.Rat rat : level.rats) drawRat(canvas, rat);

    boolean bubble = false;
    for (PumpLevel.Foe foe : level.foes) {
      if (!level.foeActive(foe)) continue;
      // Kobolds have their own sprite; the other foes share Enemy actors posed from the foe state
      // and drawn by DwarfRenderer.
      if (foe.kobold) {
        drawKobold(canvas, foe);
        continue;
      }
      Enemy enemy = foe.actor;
      // The actor's x is its left edge, so half its width is taken off the foe's centre; its y is
      // the floor height there.
      enemy.x = foe.x - enemy.width / 2f;
      enemy.y = PumpLevel.floor(foe.x);
      enemy.direction = foe.direction;
      // Stun time left is turned into an absolute millisecond time on the same level.time-based
      // clock that is passed to draw, and 0 means not frozen.
      enemy.frozenUntil = foe.stunned > 0 ? (long) ((level.time + foe.stunned) * 1000) : 0;
      dwarfRenderer.draw(canvas, enemy, (long) (level.time * 1000));
      // A faint 145-unit light cone opens ±65 units from a point 10 units in front of the foe,
      // about 58 units above the floor.
      float light = foe.x + foe.direction * 10, eye = enemy.y - 58;
      Path cone = new Path();
      cone.moveTo(light, eye - 3);
      cone.lineTo(light + foe.direction * 145, eye - 65);
      cone.lineTo(light + foe.direction * 145, eye + 65);
      cone.close();
      paint.setColor(Color.argb(22, 255, 232, 158));
      canvas.drawPath(cone, paint);
      paint.setColor(Color.rgb(255, 245, 196));
      canvas.drawCircle(light, eye, 2.3f, paint);
      // At most one foe speech bubble appears per frame, and only for a foe at least 100 units
      // inside the visible range, so the bubble is not cut off at an edge.
      if (!bubble && enemy.speechRemaining > 0 && foe.x > camera + 100 && foe.x < camera + width - 100) {
        speechBubbles.draw(canvas, foe.x, enemy.y - 73, 21, null, enemy.speech, camera, camera + width, 120);
        bubble = true;
      }
    }
    // While invulnerable the player is drawn only in even tenths of a second, which makes the
    // sprite blink at 5 Hz.
    if (level.invulnerable == 0 || (int) (level.time * 10) % 2 == 0) {
      richyRenderer.draw(canvas, level.animationState(), (long) (level.time * 1000));
    }
    drawWind(canvas);
    drawPipeLeaks(canvas);

    // The water surface rises from 650 at water 0 to 490 at water 1, across the basin from 1450 to
    // 2480; for example water .5 gives 570.
    float waterTop = 650 - level.water * 160;
    box(canvas, 1450, waterTop, 2480, 665, Color.argb(145, 28, 105, 126));
    for (int x = 1450; x < 2480; x += 26) {
      // Each 21-unit ripple tilts by a sine of x and time, making a slow travelling wave of ±2
      // units.
      float wave = (float) Math.sin(x * .08f + level.time * 2) * 2;
      line(canvas, x, waterTop + wave, x + 21, waterTop - wave, 2, Color.argb(180, 128, 192, 192));
    }
    // The striped barrier and FLOODED label appear once water passes 22 %, unless the checkpoint
    // is reached.
    if (level.water > .22f && !level.checkpoint) {
      for (int y = 440; y < 620; y += 22) line(canvas, 1448, y, 1448, y + 12, 7, AMBER);
      text(canvas, "ÜBERFLUTET", 1468, 433, 19, AMBER);
    }
    text(canvas, "WARTUNGSGANG →", 1970, 420, 22, INK);
    drawFahrwegSign(canvas);
  }

  private void drawWind(Canvas canvas) {
    // Wind is drawn only for a positive strength, and all of it is clipped to the shaft section
    // from 2530 to 3440.
    float strength = level.windStrength();
    if (strength <= 0) return;
    canvas.save();
    canvas.clipRect(2530, 150, 3440, 560);
    for (int i = 0; i < 60; i++) {
      // Each streak moves left at 760 units per second and wraps within a 950-unit band. The
      // double modulo keeps the result positive, because Java's % keeps the sign of the dividend;
      // for i 0 and windElapsed 1, -760 becomes 190, so x is 2720.
      float x = 2530 + (((i * 97 - level.windElapsed * 760) % 950) + 950) % 950;
      float y = 190 + (i * 53 % 350);
      // Streak length and alpha grow with strength, and every fourth streak also carries a
      // spinning scrap.
      line(canvas, x, y, x + 35 + strength * 65, y - 3, 1 + (i % 2), Color.argb((int) (100 * strength), 206, 215, 194));
      if (i % 4 == 0) {
        canvas.save();
        canvas.rotate(level.windElapsed * 340 + i, x, y);
        box(canvas, x, y, x + 8, y + 5, Color.argb((int) (200 * strength), 171, 155, 116));
        canvas.restore();
      }
    }
    // Swept foes past x 2530 are drawn again here, bobbing ±20 units around y 480, on top of their
    // usual pose.
    for (PumpLevel.Foe foe : level.foes) {
      if (!foe.swept || foe.x < 2530) continue;
      float bob = 480 + (float) Math.sin(level.windElapsed * 9) * 20;
      if (foe.kobold) {
        sprite(canvas, kobolds, foe.electricity ? KLUETER : PITTER, foe.x, bob, 48, 57, true);
      } else {
        Enemy enemy = foe.actor;
        // The actor's position is saved and restored, so this extra pose leaves it as drawShaft
        // set it.
        float oldX = enemy.x, oldY = enemy.y;
        enemy.x = foe.x - enemy.width / 2f;
        enemy.y = bob;
        dwarfRenderer.draw(canvas, enemy, (long) (level.time * 1000));
        enemy.x = oldX;
        enemy.y = oldY;
      }
    }
    canvas.restore();
  }

  private void drawRat(Canvas canvas, PumpLevel.Rat rat) {
    // Defeated rats are hidden. A swept rat is drawn only while the wind event runs and it is at x
    // 2530 or beyond.
    if (rat.defeated || (rat.swept && !(level.windEvent() && !(rat.x < 2530)))) return;
    canvas.save();
    canvas.translate(rat.x, rat.feet());
    // Drawing happens in rat-local units with the origin at its feet; a negative direction mirrors
    // the rat horizontally.
    canvas.scale(rat.direction * PumpLevel.Rat.SCALE, PumpLevel.Rat.SCALE);
    paint.setColor(Color.argb(90, 0, 0, 0));
    canvas.drawOval(-16, -3, 19, 1, paint);
    Path tail = new Path();
    tail.moveTo(-12, -6);
    // The tail tip and the legs below swing with rat.phase.
    tail.cubicTo(-23, -9, -25, -2, -34, -5 + (float) Math.sin(rat.phase) * 2);
    paint.setColor(Color.rgb(134, 105, 91));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    canvas.drawPath(tail, paint);
    paint.setStyle(Paint.Style.FILL);
    float step = (float) Math.sin(rat.phase) * 3;
    line(canvas, -8, -4, -10 + step, 0, 2, Color.rgb(100, 81, 65));
    line(canvas, 8, -4, 10 - step, 0, 2, Color.rgb(100, 81, 65));
    paint.setColor(Color.rgb(81, 76, 64));
    canvas.drawOval(-15, -15, 13, -3, paint);
    paint.setColor(Color.rgb(104, 96, 78));
    canvas.drawOval(-10, -14, 8, -8, paint);
    Path head = new Path();
    head.moveTo(8, -13);
    head.lineTo(23, -6);
    head.lineTo(10, -3);
    head.close();
    paint.setColor(Color.rgb(91, 83, 68));
    canvas.drawPath(head, paint);
    canvas.drawCircle(10, -14, 4, paint);
    paint.setColor(Color.rgb(150, 115, 98));
    canvas.drawCircle(10, -14, 2.3f, paint);
    paint.setColor(Color.rgb(17, 20, 17));
    canvas.drawCircle(16, -9, 1.4f, paint);
    paint.setColor(Color.rgb(158, 124, 105));
    canvas.drawCircle(23, -6, 1.5f, paint);
    line(canvas, 20, -5, 27, -8, .7f, Color.rgb(173, 166, 142));
    line(canvas, 20, -5, 28, -3, .7f, Color.rgb(173, 166, 142));
    canvas.restore();
  }

  private void drawKobold(Canvas canvas, PumpLevel.Foe foe) {
    float feet = foe.feet();
    // Kobold target x: 1125 for the electricity kobold, 915 for the other.
    float objective = foe.electricity ? 1125 : 915;
    // && binds tighter than ||, so a kobold attacks at pipeStage 3, or at stage 0 while it has a
    // sabotage action and stands within 1 unit of its target; a stunned kobold never attacks.
    boolean attack = foe.stunned <= 0 && (foe.pipeStage == 3 || foe.pipeStage == 0 && foe.sabotageAction > 0 && Math.abs(foe.x - objective) < 1);
    // Bobs ±2 units, faster while attacking, and stands still while stunned.
    float bob = foe.stunned > 0 ? 0 : (float) Math.sin(level.time * (attack ? 18 : 10)) * 2;
    sprite(canvas, kobolds, foe.electricity ? KLUETER : PITTER, foe.x, feet + bob, 48, 57, foe.direction < 0);
    if (foe.stunned > 0) {
      // Three asterisks 120° apart circle above a stunned kobold on a flat 18 × 5 ellipse.
      for (int spark = 0; spark < 3; spark++) {
        double angle = level.time * 3 + spark * Math.PI * 2 / 3;
        text(canvas, "*", foe.x + (float) Math.cos(angle) * 18, feet - 62 + (float) Math.sin(angle) * 5, 17, AMBER);
      }
      return;
    }
    if (!attack) return;
    float hand = foe.x + 20, eye = feet - 30;
    line(canvas, hand, eye, hand + 15, eye - 15 + (float) Math.sin(level.time * 18) * 10, 4, Color.rgb(177, 179, 154));
    // Only the electricity kobold adds four flickering amber arcs to the swing.
    if (foe.electricity) {
      for (int arc = 0; arc < 4; arc++) {
        line(canvas, hand + 16, eye - 10, hand + 23 + arc * 4, eye - 22 + (float) Math.sin(level.time * 23 + arc * 2) * 13, 2, AMBER);
      }
    }
  }

  private void drawPipeLeaks(Canvas canvas) {
    // Before an incident, a warning puff shows while warningTime is between .4 and 1.6; the sine
    // fades it in and out over that 1.2 s span, peaking at 1.0.
    if (!level.incident() && level.warningTime > .4f && level.warningTime < 1.6f) {
      float visible = (float) Math.sin((level.warningTime - .4f) / 1.2f * Math.PI);
      for (int puff = 0; puff < 5; puff++) {
        paint.setColor(Color.argb((int) ((100 - puff * 12) * visible), 220, 229, 217));
        canvas.drawCircle(level.warningX, 363 + puff * 9, 5 + puff * 2, paint);
      }
    }
    for (float leak : PumpLevel.WATER_LEAKS) {
      line(canvas, leak - 4, 319, leak, 325, 2, Color.rgb(18, 50, 65));
      line(canvas, leak, 325, leak + 4, 321, 2, Color.rgb(18, 50, 65));
      // Inside the basin, drops stop at the water surface when it lies above the floor; elsewhere
      // they fall to the floor.
      float floor = leak >= 1450 && leak <= 2480 ? Math.min(PumpLevel.floor(leak), 650 - level.water * 160) : PumpLevel.floor(leak);
      for (int drop = 0; drop < 3; drop++) {
        // Three drops per leak are offset by a third of a cycle, and leak*.003 staggers leaks
        // against one another; the cycle repeats about every .87 s.
        float progress = (level.time * 1.15f + drop / 3f + leak * .003f) % 1;
        // Squaring progress makes the drop speed up: at progress .5 it has fallen only a quarter
        // of the way.
        float y = 327 + (floor - 327) * progress * progress;
        line(canvas, leak, y - 5, leak, y, 2, Color.argb(210, 124, 208, 235));
        paint.setColor(Color.argb(220, 168, 228, 241));
        canvas.drawCircle(leak, y, 1.8f, paint);
        // In the last 12 % of the fall, a splash spreads sideways from the landing point.
        if (progress > .88f) {
          float spread = (progress - .88f) * 65;
          line(canvas, leak - spread, floor - 2, leak - spread - 3, floor - 5, 1, Color.rgb(124, 208, 235));
          line(canvas, leak + spread, floor - 2, leak + spread + 3, floor - 5, 1, Color.rgb(124, 208, 235));
        }
      }
    }
    for (PumpLevel.SteamLeak steam : level.steamLeaks) {
      // The nozzle mark is drawn even when the leak is disabled; jets and warnings need it to be
      // enabled.
      line(canvas, steam.x - 4, steam.y - 3, steam.x + 4, steam.y + 3, 3, Color.rgb(56, 31, 26));
      if (!level.steamEnabled(steam)) continue;
      // A forced leak blows regardless of its timer; otherwise it blows when active at level.time,
      // and if not, it shows a growing warning glow.
      if (steam.forcedRemaining > 0 || steam.active(level.time)) {
        for (int puff = 0; puff <= 12; puff++) {
          paint.setColor(Color.argb(175 - puff * 5, 223, 230, 219));
          canvas.drawCircle(steam.x, steam.puffY(puff), steam.radius(puff), paint);
          float billow = (float) Math.sin(level.time * 12 + puff * 1.7f) * steam.radius(puff) * .25f;
          paint.setColor(Color.argb(95, 247, 245, 229));
          canvas.drawCircle(steam.x + billow, steam.puffY(puff), steam.radius(puff) * .65f, paint);
        }
      } else if (steam.warning(level.time)) {
        paint.setColor(Color.argb(115, 232, 226, 203));
        canvas.drawCircle(steam.x, steam.y, 5 + steam.phase(level.time) * 5, paint);
      }
    }
  }

  // Shadow, pipe and highlight stripe, wall brackets, and flanges on thick pipes.
  private void drawWallPipe(Canvas canvas, float y, float thickness, int color, int highlight) {
    // Pipes span the full 3440 width. Only pipes at least 20 thick get flanges, which among the
    // calls in drawShaft means the first two.
    line(canvas, 0, y + 3, 3440, y + 3, thickness + 3, Color.argb(110, 5, 12, 13));
    line(canvas, 0, y, 3440, y, thickness, color);
    float shine = y - thickness * .28f;
    line(canvas, 0, shine, 3440, shine, Math.max(1, thickness * .13f), highlight);
    for (int x = 80; x < 3440; x += 360) {
      float top = y - thickness / 2, bottom = y + thickness / 2;
      box(canvas, x - 3, top - 2, x + 3, bottom + 2, Color.rgb(83, 89, 80));
      line(canvas, x - 2, top, x - 2, bottom, 1, highlight);
    }
    if (thickness >= 20) {
      for (int x = 520; x < 3440; x += 720) {
        float top = y - thickness / 2, bottom = y + thickness / 2;
        box(canvas, x - 5, top - 3, x + 5, bottom + 3, color);
        line(canvas, x - 4, top - 3, x - 4, bottom + 3, 2, highlight);
        paint.setColor(Color.rgb(169, 160, 132));
        canvas.drawCircle(x, top, 1.5f, paint);
        canvas.drawCircle(x, bottom, 1.5f, paint);
      }
    }
  }

  private void drawFahrwegSign(Canvas canvas) {
    canvas.save();
    canvas.translate(2635, 330);
    // This local scale shadows the field; it shrinks the 210-unit-wide sign to 110 world units and
    // leaves the field unchanged.
    float scale = 110f / 210f;
    canvas.scale(scale, scale);
    box(canvas, 3, 4, 213, 134, Color.argb(100, 0, 0, 0));
    box(canvas, 0, 0, 210, 130, Color.rgb(24, 105, 63));
    box(canvas, 7, 7, 203, 123, Color.rgb(230, 225, 199));
    text(canvas, "Fahrweg", 17, 43, 35, Color.rgb(42, 49, 35));
    Path shape = new Path();
    shape.moveTo(29, 66);
    shape.lineTo(57, 67);
    shape.quadTo(79, 52, 100, 56);
    shape.lineTo(171, 59);
    shape.cubicTo(195, 60, 195, 74, 174, 76);
    shape.lineTo(116, 77);
    shape.cubicTo(145, 83, 143, 95, 119, 94);
    shape.cubicTo(143, 101, 132, 112, 110, 108);
    shape.cubicTo(121, 118, 99, 122, 83, 112);
    shape.quadTo(59, 116, 48, 106);
    shape.lineTo(27, 100);
    shape.quadTo(20, 83, 29, 66);
    shape.close();
    paint.setColor(Color.rgb(169, 100, 58));
    paint.setStrokeWidth(3.5f);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(shape, paint);
    Path emboss = new Path();
    emboss.moveTo(116, 77); emboss.lineTo(92, 73); emboss.lineTo(81, 82);
    emboss.lineTo(111, 94); emboss.lineTo(86, 88); emboss.lineTo(78, 97);
    emboss.lineTo(110, 108); emboss.moveTo(57, 67); emboss.lineTo(51, 102);
    canvas.drawPath(emboss, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(132, 136, 109));
    canvas.drawCircle(12, 12, 2, paint);
    canvas.drawCircle(198, 118, 2, paint);
    canvas.restore();
  }

  private void drawWeatherDoor(Canvas canvas) {
    box(canvas, 3160, 150, 3400, 560, Color.rgb(71, 76, 69));
    box(canvas, 3172, 293, 3378, 560, Color.rgb(111, 119, 105));
    box(canvas, 3180, 302, 3370, 557, Color.rgb(8, 17, 19));
    // The door leaf narrows with cos(doorOpening·π·.47): full 190 units when closed, about 18
    // units at doorOpening 1. The leaf is scaled from its left edge, so it looks like it swings on
    // that side.
    float width = 190 * (float) Math.cos(level.doorOpening * Math.PI * .47);
    canvas.save();
    canvas.translate(3180, 0);
    canvas.scale(width / 190f, 1);
    box(canvas, 0, 303, 190, 555, Color.rgb(65, 88, 79));
    box(canvas, 8, 311, 182, 547, Color.rgb(84, 108, 94));
    line(canvas, 12, 322, 178, 322, 7, Color.rgb(128, 144, 120));
    line(canvas, 12, 531, 178, 531, 7, Color.rgb(128, 144, 120));
    line(canvas, 12, 327, 176, 528, 9, Color.rgb(63, 78, 65));
    for (int y = 330; y < 540; y += 85) box(canvas, -4, y, 17, y + 17, Color.rgb(157, 156, 126));
    line(canvas, 153, 422, 153, 455, 7, Color.rgb(207, 201, 165));
    box(canvas, 135, 416, 164, 423, Color.rgb(46, 54, 46));
    for (int y = 316; y < 548; y += 38) {
      paint.setColor(Color.rgb(166, 173, 147));
      canvas.drawCircle(24, y, 2.5f, paint);
      canvas.drawCircle(174, y, 2.5f, paint);
    }
    canvas.restore();
    text(canvas, "WETTERTÜR", 3190, 274, 23, AMBER);
    box(canvas, 2995, 344, 3145, 378, Color.rgb(235, 227, 198));
    text(canvas, "Notöffnung", 3005, 368, 23, Color.rgb(135, 28, 23));
    line(canvas, 3070, 380, 3070, 418, 5, Color.rgb(104, 115, 102));
    box(canvas, 3043, 414, 3097, 477, Color.rgb(147, 147, 120));
    box(canvas, 3048, 419, 3092, 472, Color.rgb(40, 52, 48));
    // The emergency release lamp is red until released, then green.
    paint.setColor(level.emergencyReleased ? Color.rgb(88, 210, 119) : Color.rgb(218, 51, 36));
    canvas.drawCircle(3070, 445, 15, paint);
    line(canvas, 3062, 446, 3078, 446, 3, Color.rgb(239, 228, 188));
    if (level.doorOpen()) text(canvas, "WEITER →", 3201, 395, 20, AMBER);
  }

  private void drawArrivalSigns(Canvas canvas) {
    rect.set(344, 322, 392, 370);
    // The rect field is reused as the destination, here a 48 × 48 box for the cropped sign.
    canvas.drawBitmap(footwearSign, new Rect(76, 111, 486, 528), rect, paint);
    drawMandatorySign(canvas, 430, 346, true);
    drawMandatorySign(canvas, 492, 346, false);
    box(canvas, 70, 242, 290, 271, Color.rgb(91, 29, 24));
    box(canvas, 70, 240, 290, 269, Color.rgb(177, 29, 22));
    line(canvas, 72, 242, 288, 242, 1, Color.rgb(224, 103, 79));
    text(canvas, "Pumpstation Sohle 11", 86, 260, 17, Color.rgb(241, 232, 209));
    paint.setColor(Color.rgb(163, 164, 143));
    canvas.drawCircle(76, 254, 2, paint);
    canvas.drawCircle(284, 254, 2, paint);
  }

  /**
   * Draws a 48-unit square sign centred on (x, y); the flag picks which of two white pictograms is
   * drawn.
   */
  private void drawMandatorySign(Canvas canvas, float x, float y, boolean pedestrian) {
    canvas.save();
    canvas.translate(x, y);
    box(canvas, -24, -24, 24, 24, Color.rgb(223, 221, 206));
    paint.setColor(Color.rgb(32, 91, 151));
    canvas.drawCircle(0, 0, 22, paint);
    paint.setColor(Color.rgb(246, 242, 225));
    if (pedestrian) {
      canvas.drawArc(-14, -12, 14, 16, 180, 180, true, paint);
      canvas.drawRoundRect(-3, -15, 3, 3, 2, 2, paint);
      canvas.drawRoundRect(-18, 2, 18, 7, 2, 2, paint);
      line(canvas, -9, -6, -9, 1, 1.5f, Color.rgb(32, 91, 151));
      line(canvas, 9, -6, 9, 1, 1.5f, Color.rgb(32, 91, 151));
    } else {
      // This pictogram is drawn in outline, and the style goes back to FILL before the shared
      // rivets below.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3);
      canvas.drawRoundRect(-16, -7, -2, 7, 4, 4, paint);
      canvas.drawRoundRect(2, -7, 16, 7, 4, 4, paint);
      canvas.drawLine(-2, -2, 2, -2, paint);
      canvas.drawLine(-20, -5, -16, -2, paint);
      canvas.drawLine(16, -2, 20, -5, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    paint.setColor(Color.rgb(132, 135, 121));
    canvas.drawCircle(-21, -21, 1, paint);
    canvas.drawCircle(21, 21, 1, paint);
    canvas.restore();
  }

  private void drawMaintenanceBridge(Canvas canvas) {
    int rust = Color.rgb(93, 113, 108), hatch = Color.rgb(39, 59, 61);
    box(canvas, 1370, 365, 2230, 379, rust);
    for (int x = 1370; x < 2230; x += 26) line(canvas, x, 368, x + 16, 376, 3, hatch);
    line(canvas, 1370, 303, 2230, 303, 5, Color.rgb(139, 153, 130));
    for (int x = 1370; x <= 2230; x += 100) line(canvas, x, 303, x, 365, 5, Color.rgb(107, 126, 115));
    // The access ladder runs from the bridge down to the floor height at 1400, with rungs every 23
    // units.
    line(canvas, 1380, 340, 1380, PumpLevel.floor(1400), 5, AMBER);
    line(canvas, 1420, 340, 1420, PumpLevel.floor(1400), 5, AMBER);
    for (float y = 353; y < PumpLevel.floor(1400); y += 23) line(canvas, 1380, y, 1420, y, 4, Color.rgb(187, 158, 105));
    box(canvas, 1160, 460, 2250, 468, Color.rgb(83, 100, 91));
    for (float x = 1160; x < 2250; x += 32) line(canvas, x, 460, x + 18, 467, 2, Color.rgb(39, 52, 47));

    // A second ladder links the bridge to the lower walkway at 460.
    line(canvas, 2182, 353, 2182, 460, 4, AMBER);
    line(canvas, 2218, 353, 2218, 460, 4, AMBER);
    for (float y = 365; y < 460; y += 18) line(canvas, 2182, y, 2218, y, 3, AMBER);
    text(canvas, "NOTABSTIEG ↓", 2080, 289, 17, AMBER);

    // During an incident, twelve steam puffs rise and widen above the ladder.
    if (level.incident()) {
      for (int drift = 0; drift < 12; drift++) {
        paint.setColor(Color.argb(150 - drift * 7, 225, 230, 217));
        canvas.drawCircle(1400 + (float) Math.sin(level.time * 9 + drift) * 5, 385 - drift * 11, 10 + drift, paint);
      }
    }

    line(canvas, 1584, 303, 1584, 314, 3, Color.rgb(120, 128, 111));
    line(canvas, 1776, 303, 1776, 314, 3, Color.rgb(120, 128, 111));
    box(canvas, 1572, 313, 1792, 349, Color.argb(100, 0, 0, 0));
    box(canvas, 1570, 310, 1790, 346, Color.rgb(37, 38, 29));
    box(canvas, 1572, 312, 1788, 344, Color.rgb(235, 193, 53));
    // The text size is set before measuring, because text() only sets it when drawing; the label
    // is centred in the 220-unit plate.
    paint.setTextSize(20);
    text(canvas, "WARTUNGSBRÜCKE", 1570 + (220 - paint.measureText("WARTUNGSBRÜCKE")) / 2, 335, 20, Color.BLACK);
    paint.setColor(Color.rgb(105, 106, 83));
    canvas.drawCircle(1577, 317, 2, paint);
    canvas.drawCircle(1783, 317, 2, paint);

    box(canvas, 2100, 313, 2140, 365, Color.rgb(64, 80, 76));
    // The bag on the ledge is shown until the level marks it taken.
    if (!level.bagTaken) {
      box(canvas, 2139, 340, 2181, 363, Color.rgb(149, 100, 51));
      line(canvas, 2150, 340, 2150, 332, 4, AMBER);
      line(canvas, 2150, 332, 2170, 332, 4, AMBER);
      line(canvas, 2170, 332, 2170, 340, 4, AMBER);
      line(canvas, 2139, 346, 2181, 346, 2, Color.rgb(91, 65, 40));
      box(canvas, 2157, 344, 2163, 350, AMBER);
    }
  }

  /**
   * The anchor must already be in screen units (world x minus camera); the bubble is kept between
   * 0 and width.
   */
  private void speech(Canvas canvas, String speaker, String body, float anchorX, float head) {
    speechBubbles.draw(canvas, anchorX, head, 21, speaker, body, 0, width, 120);
  }

  private void drawMachinery(Canvas canvas) {
    int green = Color.rgb(108, 190, 132), red = Color.rgb(205, 109, 70);
    line(canvas, 950, 450, 950, 548, 17, Color.rgb(108, 126, 113));
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(6);
    // The valve ring is green when open and red when shut, with its state written above it.
    paint.setColor(level.valveOpen ? green : red); canvas.drawCircle(950, 466, 28, paint);
    paint.setStyle(Paint.Style.FILL); line(canvas, 923, 466, 977, 466, 4, INK); line(canvas, 950, 439, 950, 493, 4, INK);
    text(canvas, level.valveOpen ? "OFFEN" : "ZU", 921, 418, 18, INK);
    box(canvas, 1107, 465, 1233, 554, Color.rgb(70, 98, 91));
    box(canvas, 1120, 477, 1166, 516, Color.rgb(21, 40, 37)); paint.setColor(level.pumpRunning() ? green : red);
    canvas.drawCircle(1143, 496, 10, paint); text(canvas, level.pumpRunning() ? "LÄUFT" : "AUS", 1130, 447, 18, INK);
    paint.setColor(Color.rgb(139, 154, 129)); canvas.drawCircle(1200, 510, 26, paint);
    // While running, the pump spoke turns at 7 rad/s of level time; when off it rests at angle 0.
    double angle = level.pumpRunning() ? level.time * 7 : 0; line(canvas, 1200, 510, 1200 + (float) Math.cos(angle) * 23, 510 + (float) Math.sin(angle) * 23, 5, AMBER);
    line(canvas, 1228, 532, 1430, 532, 16, Color.rgb(78, 112, 103)); line(canvas, 1430, 532, 1430, 639, 16, Color.rgb(78, 112, 103));
  }

  private void drawFloez(Canvas canvas) {
    boolean busy = level.help == PumpLevel.Help.REPAIRING;
    float x = level.floezX();
    // near goes from 0 at 320 units from the player to 1 at 200; for example 260 gives .5. During
    // repair, fright is fully 1.
    float near = Math.min(1, Math.max(0, (320 - Math.abs(level.x - x)) / 120));
    float fright = busy ? 1 : near;
    canvas.save();
    // The sprite slides up to 27 units right inside a fixed clip window, so it appears to peek
    // out.
    canvas.clipRect(x - 12, 460, x + 55, 560);
    sprite(canvas, floez, null, x + fright * 27, 554, 48, 51, false);
    canvas.restore();
    if (busy) text(canvas, level.repairRemaining > 0 ? "Flöz repariert …" : "Flöz hält Wache", x - 72, 401, 17, AMBER);
  }

  /**
   * Draws in screen space, in virtual units. Sizes divided by scale stay fixed in pixels, so at
   * scale 2 a radius of 52/scale is 26 units but still 52 px.
   */
  private void drawHud(Canvas canvas) {
    box(canvas, 0, 0, width, 112, Color.argb(235, 12, 24, 29));
    text(canvas, "SOHLE 11 · PUMPENSOHLE", 24, 31, 23, AMBER);
    String status = "Kraft " + level.health + "   Leben " + level.lives + "   Punkte " + level.score;
    text(canvas, status, 24, 60, 19, INK);
    text(canvas, level.objective(), 24, 91, 21, INK);
    button(canvas, width - 52 / scale, 52 / scale, 34 / scale, "Ⅱ");
    // The water gauge is drawn only when more than 780 units are visible, and it starts no further
    // left than 420.
    float barX = Math.max(420, width - 320);
    if (width > 780) {
      text(canvas, "WASSER " + Math.round(level.water * 100) + "%", barX, 58, 16, INK);
      box(canvas, barX, 73, width - 100, 84, Color.rgb(51, 70, 73));
      box(canvas, barX, 73, barX + (width - 100 - barX) * level.water, 84, Color.rgb(74, 160, 179));
    }
    if (!level.choiceVisible && (level.messageRemaining > 0 || level.complete)) {
      // A leading "Flöz:" makes Flöz speak from the world position given by floezX. Otherwise
      // Richy speaks above the player, and the regex strips either speaker tag. Both anchors are
      // world x minus camera.
      boolean friend = level.message.startsWith("Flöz:");
      String body = level.message.replaceFirst("^(Flöz|Richy): ?", "");
      float anchor = friend ? level.floezX() : level.x + 22;
      speech(canvas, friend ? "Flöz" : "Richy", body, anchor - camera, friend ? 497 : level.y - 27);
    }
    String action = level.actionLabel();
    if (action != null) {
      paint.setTextSize(21); float boxWidth = paint.measureText(action) + 30;
      box(canvas, (width - boxWidth) / 2, 576, (width + boxWidth) / 2, 611, Color.argb(235, 16, 32, 36));
      text(canvas, action, (width - boxWidth) / 2 + 15, 601, 21, AMBER);
    }
    // Button centres are set in pixels from the bottom and right edges; control() uses the same
    // centres.
    float base = 720 - 112 / scale, rightX = width - 124 / scale;
    button(canvas, 108 / scale, base - 166 / scale, 86 / scale, "◀");
    button(canvas, 330 / scale, base, 86 / scale, "▶");
    button(canvas, rightX, base, 82 / scale, level.ladderButtonPointsDown() ? "↓" : "↑");
    button(canvas, rightX, base - 184 / scale, 56 / scale, "☀");
    float toolX = rightX - 174 / scale, toolY = base - 94 / scale;
    button(canvas, toolX, toolY, 68 / scale, "");
    canvas.save();
    canvas.translate(toolX, toolY);
    // Switches to pixel units around the tool button centre, so the icon and caption keep their
    // pixel size at any scale.
    canvas.scale(1 / scale, 1 / scale);
    paint.setColor(Color.rgb(248, 231, 192));
    paint.setStrokeWidth(5);
    paint.setStyle(Paint.Style.STROKE);
    // The icon follows the context: valve, pump, a generic action, or the default strike.
    if (level.near(PumpLevel.VALVE_X)) {
      canvas.drawCircle(0, -10, 23, paint);
      canvas.drawLine(-23, -10, 23, -10, paint);
      canvas.drawLine(0, -33, 0, 13, paint);
    } else if (level.near(PumpLevel.PUMP_X)) {
      canvas.drawArc(-22, -32, 22, 12, -50, 280, false, paint);
      canvas.drawLine(0, -38, 0, -8, paint);
    } else if (action != null) {
      canvas.drawRoundRect(-20, -25, 20, 8, 4, 4, paint);
      canvas.drawRect(-8, -34, 8, -25, paint);
    } else {
      canvas.drawLine(-15, 15, 16, -30, paint);
      Path blade = new Path();
      blade.moveTo(-15, -22);
      blade.quadTo(12, -42, 33, -5);
      canvas.drawPath(blade, paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(18);
    String toolName;
    // During the wind event the tool button is held rather than pressed, and its caption says so.
    if (level.windEvent()) toolName = "Halten!";
    else if (action == null) toolName = "Schlagen";
    else toolName = "Aktion";
    text(canvas, toolName, -paint.measureText(toolName) / 2, 44, 18, Color.WHITE);
    canvas.restore();
  }

  /**
   * Drawn in the current (virtual) units; stroke and text sizes are divided by scale so they stay
   * at 3 px and 38 px.
   */
  private void button(Canvas canvas, float x, float y, float radius, String label) {
    paint.setColor(Color.argb(185, 23, 30, 32));
    canvas.drawCircle(x, y, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3 / scale);
    paint.setColor(Color.argb(200, 229, 154, 58));
    canvas.drawCircle(x, y, radius, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(38 / scale);
    paint.setColor(Color.WHITE);
    canvas.drawText(label, x - paint.measureText(label) / 2, y + 13 / scale, paint);
  }

  /**
   * Greedy word wrap: a word is added while the line still fits, otherwise the line is drawn and
   * top moves down by line. A single word wider than width still gets its own line.
   */
  private void wrapped(Canvas canvas, String value, float left, float top, float width, float size, float line) {
    paint.setTextSize(size); String[] words = value.split(" "); String current = "";
    for (String word : words) {
      String test = current.isEmpty() ? word : current + " " + word;
      if (paint.measureText(test) > width && !current.isEmpty()) { text(canvas, current, left, top, size, Color.BLACK); top += line; current = word; }
      else current = test;
    }
    text(canvas, current, left, top, size, Color.BLACK);
  }

  private void drawChoice(Canvas canvas) {
    // The question is anchored at world x 660, and both answers sit near the player.
    speech(canvas, "Flöz", level.helpQuestion(), 660 - camera, 330);
    float x = level.x + 22 - camera;
    answerA = speechBubbles.draw(canvas, x, 480, 21, "Richy · A", "Weitergehen", 0, width, 120);
    // B gets answerA.bottom + 16 where the other calls pass 120, so B's placement depends on A's
    // bounds and A must be drawn first. The returned bounds feed the touch hit tests.
    answerB = speechBubbles.draw(canvas, x, 655, 21, "Richy · B", "Dat’n alter Grubenzwerg helfen will, komisch. Aber hab ich eine Wahl?", 0, width, answerA.bottom + 16);
  }

  private int control(float x, float y) {
    // The same centres as the buttons in drawHud; the first zone that contains the point wins. At
    // scale 1 with width 1280, JUMP is centred at (1156, 608).
    float right = width - 124 / scale, top = 720 - 112 / scale;
    // Hit zones are wider than the painted buttons.
    if (Math.hypot(x - 108 / scale, y - top + 166 / scale) < 105 / scale) return LEFT;
    if (Math.hypot(x - 330 / scale, y - top) < 105 / scale) return RIGHT;
    if (Math.hypot(x - right, y - top) < 96 / scale) return JUMP;
    if (Math.hypot(x - right, y - top + 184 / scale) < 72 / scale) return LIGHT;
    if (Math.hypot(x - right + 174 / scale, y - top + 94 / scale) < 86 / scale) return TOOL;
    return 0;
  }

  private void activate(int action) {
    // TOOL does nothing on press during the wind event, since holding is read from touches in
    // onDraw. Otherwise it interacts when an action is offered, or swings the tool.
    if (action == JUMP) level.jumpOrClimb();
    if (action == ACTION) level.interact();
    if (action == TOOL) {
      if (level.windEvent()) return;
      if (level.actionLabel() != null) level.interact();
      else level.tool();
    }
    if (action == LIGHT) level.light();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked(), index = event.getActionIndex();
    // Converts the pointer that changed into virtual screen units; a CANCEL drops every held
    // control.
    float x = (event.getX(index) - insetLeft) / scale, y = (event.getY(index) - insetTop) / scale;
    if (action == MotionEvent.ACTION_CANCEL) { clearInput(); return true; }
    // Lifted pointers are released even while paused or reported, so no control stays stuck.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      touches.remove(event.getPointerId(index)); return true;
    }
    if (paused || reported) return true;
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      // This matches the pause button painted in drawHud, with its 52 px radius.
      if (Math.hypot(x - width + 52 / scale, y - 52 / scale) < 52 / scale) { setPaused(true); if (listener != null) listener.onPauseRequested(); return true; }
      if (level.choiceVisible) {
        int control = control(x, y);
        if (control == LEFT || control == RIGHT) {
          // Walking away declines the help and keeps the movement going.
          level.chooseHelp(false); clearInput(); touches.put(event.getPointerId(index), control); return true;
        }
        // A tap on neither bubble and on no walk button keeps the question open, but still clears
        // input.
        if (answerA.contains(x, y)) level.chooseHelp(false);
        else if (answerB.contains(x, y)) level.chooseHelp(true);
        clearInput();
        return true;
      }
      int control = control(x, y);
      // Each new pointer is recorded for held controls and triggers its one-shot action once.
      touches.put(event.getPointerId(index), control);
      activate(control);
    } else if (action == MotionEvent.ACTION_MOVE) {
      for (int i = 0; i < event.getPointerCount(); i++) {
        int id = event.getPointerId(i), previous = touches.getOrDefault(id, 0);
        // Only pointers on a walk button, on nothing, or on TOOL during the wind event follow the
        // finger, so sliding between buttons can start holding them. The slide changes the held
        // control but never calls activate, so sliding onto JUMP or LIGHT does not trigger them.
        if (previous == LEFT || previous == RIGHT || previous == 0 || previous == TOOL && level.windEvent()) {
          touches.put(id, control((event.getX(i) - insetLeft) / scale, (event.getY(i) - insetTop) / scale));
        }
      }
    }
    return true;
  }

  @Override public boolean onKeyDown(int key, KeyEvent event) {
    if (paused || reported) return super.onKeyDown(key, event);
    // While the question shows, every key is consumed; the arrow keys decline and start walking,
    // and A or B answer.
    if (level.choiceVisible) {
      if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
        // Walking away declines the help and keeps the movement going.
        level.chooseHelp(false);
        clearInput();
        keyLeft = key == KeyEvent.KEYCODE_DPAD_LEFT;
        keyRight = !keyLeft;
      } else if (key == KeyEvent.KEYCODE_A || key == KeyEvent.KEYCODE_B) {
        level.chooseHelp(key == KeyEvent.KEYCODE_B);
        clearInput();
      }
      return true;
    }
    // During the wind event E only holds on and does not interact.
    if (key == KeyEvent.KEYCODE_E && level.windEvent()) {
      keyHold = true; return true;
    }
    // Left and right are held flags, so key repeats change nothing; the other keys act only on the
    // first press and ignore repeats.
    if (key == KeyEvent.KEYCODE_DPAD_LEFT) keyLeft = true;
    else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) keyRight = true;
    else if (event.getRepeatCount() == 0) {
      if (key == KeyEvent.KEYCODE_SPACE || key == KeyEvent.KEYCODE_DPAD_UP) level.jumpOrClimb();
      else if (key == KeyEvent.KEYCODE_DPAD_DOWN && level.ladderButtonPointsDown()) level.jumpOrClimb();
      else if (key == KeyEvent.KEYCODE_E) { keyHold = true; level.interact(); }
      else if (key == KeyEvent.KEYCODE_H) level.tool();
      else if (key == KeyEvent.KEYCODE_L) level.light();
      else return super.onKeyDown(key, event);
    }
    return true;
  }

  @Override public boolean onKeyUp(int key, KeyEvent event) {
    // Releasing a key clears only its held flag; other keys are passed to super.
    if (key == KeyEvent.KEYCODE_E) keyHold = false;
    else if (key == KeyEvent.KEYCODE_DPAD_LEFT) keyLeft = false;
    else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) keyRight = false;
    else return super.onKeyUp(key, event);
    return true;
  }
}
