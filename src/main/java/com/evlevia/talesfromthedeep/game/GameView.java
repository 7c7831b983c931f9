/*
 * Runs and draws one side-scrolling mine level as a single custom Android view. Each onDraw
 * advances the game through a fixed-step clock, places a camera over the world and paints back to
 * front: rock, tunnel props, pickups, enemies, player, foreground timbers and speech. It then
 * paints the screen-space intro overlay or the HUD. Touches map to on-screen controls whose layout
 * is computed from the same safe-area insets the HUD uses. Every drawing helper shares one Paint
 * and two per-frame object pools, so each helper must restore the paint style it changes.
 */
package com.evlevia.talesfromthedeep.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.evlevia.talesfromthedeep.CharacterArt;
import com.evlevia.talesfromthedeep.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Drawing happens in two coordinate spaces: world units (the canvas scaled by scale and shifted by
 * cameraX) for the level, and raw screen pixels for the intro overlay, HUD and touch tests.
 */
public class GameView extends View {
    /**
     * Completion and game over are posted with a delay, at most once each for the life of the
     * view. A pause request is delivered straight from the touch handler.
     */
    public interface Listener {
        void onLevelComplete(int score);
        void onGameOver(int score);
        void onPauseRequested();
    }

    /**
     * NONE is stored for touches that hit no button, so the pointer is still tracked until it
     * lifts.
     */
    private enum Control { LEFT, RIGHT, JUMP, FLASHLIGHT, TOOL, PAUSE, NONE }

    /**
     * HUD button geometry in screen pixels, not scaled by density. hitControl and drawHud both
     * derive positions from these values, so changing one moves both the drawn button and its
     * touch area.
     */
    private static final float BACK_BUTTON_RISE = 166;
    private static final float JUMP_BUTTON_RADIUS = 82;
    private static final float ACTION_BUTTON_RADIUS = 68;
    private static final float ACTION_COLUMN_RIGHT_OFFSET = 124;
    private static final float ACTION_COLUMN_SPACING = 184;
    private static final float TOOL_LEFT_OFFSET = 174;
    private static final float TOOL_RISE = 94;
    private static final float ACTION_TOUCH_RADIUS = 86;
    private static final float LIGHT_BUTTON_RADIUS = 56;

    /**
     * Source rectangles in bitmap pixels, cutting one figure and its head out of the buddy sprite
     * sheet and each kobold out of the shared two-kobold image.
     */
    private static final Rect BUDDY_ONE_SOURCE = new Rect(325, 0, 730, 1536);
    private static final Rect BUDDY_HEAD_SOURCE = new Rect(410, 0, 675, 264);
    private static final Rect ELECTRIC_KOBOLD_SOURCE = new Rect(140, 100, 800, 877);
    private static final Rect STEAM_KOBOLD_SOURCE = new Rect(930, 10, 1740, 877);
    /**
     * Left x positions in world units of the background rock faces. The array index also picks
     * each face's size and colour band.
     */
    private static final int[] WALL_ANCHORS = {70, 330, 610, 900, 1210, 1510, 1810, 2110, 2420, 2700};
    /**
     * Four rock colours cycled by (row * 2 + col) % 4 across the ceiling block grid.
     */
    private static final int[] ROCK_TONES = {
            Color.rgb(77, 61, 43), Color.rgb(53, 47, 37), Color.rgb(91, 70, 46), Color.rgb(65, 55, 40)
    };
    /**
     * Colour filters multiply a bitmap's channels by the first colour and add the second. This
     * gives the figure tints used for frozen, slowed, fleeing and intro states.
     */
    private static final LightingColorFilter FROZEN_FILTER =
            new LightingColorFilter(Color.rgb(115, 165, 190), Color.rgb(12, 38, 55));
    private static final LightingColorFilter SLOWED_FILTER =
            new LightingColorFilter(Color.rgb(150, 105, 160), Color.rgb(18, 4, 24));
    private static final LightingColorFilter FLEEING_FILTER =
            new LightingColorFilter(Color.rgb(255, 175, 130), Color.rgb(35, 8, 0));
    private static final LightingColorFilter INTRO_FILTER =
            new LightingColorFilter(Color.rgb(180, 200, 220), 0);
    /**
     * Bitmap pixel strips of the buddy sheet that the pickup animation stretches between joints as
     * jacket, sleeves, hand, trouser, shin and boot.
     */
    private static final Rect PICKUP_JACKET = new Rect(515, 300, 630, 775);
    private static final Rect PICKUP_UPPER_SLEEVE = new Rect(391, 330, 477, 530);
    private static final Rect PICKUP_LOWER_SLEEVE = new Rect(415, 560, 505, 770);
    private static final Rect PICKUP_HAND = new Rect(480, 807, 550, 887);
    private static final Rect PICKUP_TROUSER = new Rect(412, 907, 519, 1065);
    private static final Rect PICKUP_SHIN = new Rect(385, 1125, 470, 1305);
    private static final Rect PICKUP_BOOT = new Rect(350, 1355, 584, 1520);

    // Per-frame pools so drawing allocates no paths or rects once warmed up.
    private final ArrayList<Path> framePaths = new ArrayList<>();
    /**
     * usedPaths and usedRects count how many pooled objects this frame has handed out. onDraw
     * resets both to zero, so anything taken from the pools is only valid until the next frame.
     */
    private final ArrayList<RectF> frameRects = new ArrayList<>();
    private int usedPaths;
    private int usedRects;
    /**
     * Lazily filled cache of greyscale filters, one slot per brightness 0 to 255.
     */
    private final LightingColorFilter[] entranceFilters = new LightingColorFilter[256];
    /**
     * Built once per view from static geometry; it depends only on GameState.WORLD_WIDTH.
     */
    private final Path[][] ceilingBedding = createCeilingBedding();
    private final GameManager game = new GameManager();
    private final FloezObserver floez = new FloezObserver(false);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pointer id to the control it first touched. Movement flags are rebuilt from this map after
     * every event, so several fingers can hold buttons at once.
     */
    private final Map<Integer, Control> touches = new HashMap<>();
    /**
     * Turns wall-clock nanoseconds into a count of whole fixed simulation steps per frame.
     */
    private final FixedStepClock frameClock = new FixedStepClock();
    private final MineLiftRenderer liftRenderer = new MineLiftRenderer();
    private final TimberRenderer timbers = new TimberRenderer();
    private final Path pickupPartClip = new Path();
    private final SpeechBubbleRenderer speechBubbles = new SpeechBubbleRenderer();
    /**
     * These decodes call getResources() in field initialisers. Initialisers run after
     * super(context), so the resources are already available.
     */
    private final Bitmap mineCart =
            BitmapFactory.decodeResource(getResources(), R.drawable.mine_cart);
    private final Bitmap buddyOne =
            BitmapFactory.decodeResource(getResources(), R.drawable.kumpel_1_base);
    private final RichyRenderer richyRenderer = new RichyRenderer(buddyOne);
    private final ComicIntro comicIntro = new ComicIntro(getResources());
    private final Bitmap grubenzwerg =
            BitmapFactory.decodeResource(getResources(), R.drawable.grubenzwerg_patrol);
    private final DwarfRenderer dwarfRenderer = new DwarfRenderer(grubenzwerg);
    private final Bitmap koboldPair =
            BitmapFactory.decodeResource(getResources(), R.drawable.kobold_pair);
    private final Bitmap floezBust = CharacterArt.loadFloez(getResources());
    private Listener listener;
    /**
     * Screen pixels per world unit, recomputed each frame from the view height.
     */
    private float scale = 1;
    /**
     * World x of the left screen edge, in world units.
     */
    private float cameraX;
    /**
     * Held-movement flags passed to every game update step; true while any tracked pointer holds
     * the matching button.
     */
    private boolean left;
    private boolean right;
    /**
     * Latches that keep each delayed listener callback to a single post even though the state
     * stays set on later frames.
     */
    private boolean completionReported;
    private boolean gameOverReported;
    /**
     * The enemy whose speech bubble is currently shown. It stays selected until its speech ends or
     * it leaves view, so the bubble does not hop between enemies.
     */
    private Enemy visibleDwarfSpeaker;
    private SoundPool introSound;
    private int explosionSoundId;
    /**
     * Set from the SoundPool load callback. Play is attempted only after loading succeeded.
     */
    private boolean explosionSoundReady;
    private boolean explosionPlayed;
    /**
     * System bar insets in screen pixels, used to keep HUD, controls and speech bubbles clear of
     * bars and cutouts.
     */
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;

    public GameView(Context context) {
        super(context);
        // A single-stream game-usage pool holds the one intro explosion sample. It is released
        // when the view detaches.
        introSound = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build())
                .build();
        // SoundPool reports status 0 for a successful load. Any other status leaves the sound
        // disabled.
        introSound.setOnLoadCompleteListener((pool, id, status) -> explosionSoundReady = status == 0);
        explosionSoundId = introSound.load(context, R.raw.intro_explosion, 1);
        paint.setFilterBitmap(true);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        setFocusable(true);
        // Asks the framework to deliver window insets so onApplyWindowInsets can record the safe
        // area.
        setFitsSystemWindows(true);
    }

    /**
     * Hands out the next pooled Path, growing the pool only when this frame needs more than any
     * earlier frame. rewind clears the contours but keeps the allocated storage for reuse.
     */
    private Path obtainPath() {
        if (usedPaths == framePaths.size()) framePaths.add(new Path());
        Path path = framePaths.get(usedPaths++);
        path.rewind();
        return path;
    }

    /**
     * Same pooling as obtainPath for RectF. The returned rect is overwritten once the slot is
     * handed out again next frame.
     */
    private RectF obtainRect(float left, float top, float right, float bottom) {
        if (usedRects == frameRects.size()) frameRects.add(new RectF());
        RectF rect = frameRects.get(usedRects++);
        rect.set(left, top, right, bottom);
        return rect;
    }

    /**
     * Clamps brightness to 0..255 and builds the matching grey multiply filter on first use. For
     * example, 300 is clamped to 255 and -5 to 0, so at most 256 filters are ever created.
     */
    private LightingColorFilter entranceFilter(int brightness) {
        int level = Math.max(0, Math.min(255, brightness));
        if (entranceFilters[level] == null) {
            entranceFilters[level] = new LightingColorFilter(Color.rgb(level, level, level), 0);
        }
        return entranceFilters[level];
    }

    /**
     * Tests whether a world x range overlaps the visible window, with a 4-unit margin on both
     * sides. The window width in world units is getWidth() / scale. With scale 1.5 and a 2400 px
     * wide view, cameraX 1000 shows world x 996 to 2604.
     */
    private boolean isWorldRangeVisible(float fromX, float toX) {
        return toX >= cameraX - 4 && fromX <= cameraX + getWidth() / scale + 4;
    }

    // Precomputed wavy bedding lines: 30 layers, each split into 220 px segments.
    private static Path[][] createCeilingBedding() {
        // Two spare folds beyond ceil(WORLD_WIDTH / 220) keep the last on-screen fold inside the
        // array. A 440-wide world would give ceil(2) + 2 = 4 folds.
        int folds = (int) Math.ceil(GameState.WORLD_WIDTH / 220f) + 2;
        Path[][] bedding = new Path[30][folds];
        for (int layer = 0; layer < bedding.length; layer++) {
            for (int fold = 0; fold < folds; fold++) {
                Path strata = new Path();
                float start = fold * 220f;
                // Twelve points spaced 20 units apart cover x = start to start + 220. Each fold
                // ends exactly where the next one begins, so the segments join into one continuous
                // line.
                for (int step = 0; step <= 11; step++) {
                    float x = step * 20f + start;
                    // Each layer sits 23 units lower than the one above and wobbles by two sine
                    // waves of amplitude 13 and 6, at most about 19 units. Layer 0 at x = 0 starts
                    // at y = 0.
                    float y = 23f * layer + (float) Math.sin(0.009f * x + 0.21f * layer) * 13f
                            + (float) Math.sin(0.027f * x + layer * 0.63f) * 6f;
                    if (step == 0) strata.moveTo(x, y);
                    else strata.lineTo(x, y);
                }
                bedding[layer][fold] = strata;
            }
        }
        return bedding;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    /**
     * Returns the game's live inventory object itself, not a copy.
     */
    public QuestInventory getQuestInventory() { return game.state.inventory; }


    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the clock on attach keeps time spent off-window from being handed to the first
        // frame as simulation steps.
        frameClock.reset();
        // Requests a fresh inset pass now that a window exists.
        requestApplyInsets();
    }

    @Override protected void onDetachedFromWindow() {
        frameClock.reset();
        super.onDetachedFromWindow();
        // The pool is released and the field nulled; drawIntroOverlay checks for null before
        // playing.
        if (introSound != null) { introSound.release(); introSound = null; }
        // A completion or game over still posted must not reach the activity this view has left.
        listener = null;
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Simulation only advances while the window has focus. The clock is reset on every focus
        // change so advancing resumes from a new baseline.
        frameClock.reset();
        if (!hasWindowFocus) {
            // Losing focus may swallow the matching up events, so held buttons are dropped here to
            // stop the player moving on regain.
            touches.clear();
            right = false;
            left = false;
        } else {
            // onDraw stops requesting frames while unfocused, so the loop must be restarted here
            // when focus returns.
            postInvalidateOnAnimation();
        }
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // API 30 and newer read system bar insets by type; older versions fall back to the system
        // window inset getters. updateInsetsFromRoot replaces these values on each frame once root
        // insets are available.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets s = insets.getInsets(WindowInsets.Type.systemBars());
            safeLeft = s.left;
            safeTop = s.top;
            safeRight = s.right;
            safeBottom = s.bottom;
        } else {
            safeLeft = insets.getSystemWindowInsetLeft();
            safeTop = insets.getSystemWindowInsetTop();
            safeRight = insets.getSystemWindowInsetRight();
            safeBottom = insets.getSystemWindowInsetBottom();
        }
        invalidate();
        // The insets are returned unconsumed so other views still receive them.
        return insets;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both pools are rewound before any drawing, so each frame reuses the objects the previous
        // frame used.
        usedRects = 0;
        usedPaths = 0;
        updateInsetsFromRoot();
        if (hasWindowFocus()) {
            // The clock may report zero or several steps, depending on how much real time passed.
            // Each step runs the game and then the Flöz observer with the same fixed step length,
            // so the observer always reads state that was just updated.
            int steps = frameClock.advance(System.nanoTime());
            for (int step = 0; step < steps; step++) {
                game.update(FixedStepClock.STEP_SECONDS, left, right);
                floez.update(FixedStepClock.STEP_SECONDS, game.state, game.powerOff,
                        game.steamValveClosed, game.nicheBonusTaken, game.koboldCameraActive());
            }
        }
        // Scale fits the full world height to the view height. The visible world width viewW then
        // follows from the aspect ratio.
        scale = getHeight() / GameState.WORLD_HEIGHT;
        float viewW = getWidth() / scale;
        if (!game.state.introComplete) {
            // During the intro the camera centres on world x 760 instead of following the player.
            cameraX = clamp(760 - viewW * .50f, 0, GameState.WORLD_WIDTH - viewW);
        } else {
            // The player is kept 36% in from the left edge. For example, viewW 1600 and playerX
            // 1000 give cameraX 1000 - 576 = 424 before clamping.
            cameraX = clamp(game.state.playerX - viewW * .36f, 0, GameState.WORLD_WIDTH - viewW);
        }
        if (game.koboldCameraActive()) {
            float saboteurX = 790;
            // Aims at the mean centre of all saboteurs, or world x 790 when there are none.
            if (!game.saboteurs.isEmpty()) {
                float sum = 0;
                for (Saboteur saboteur : game.saboteurs) sum += saboteur.x + saboteur.width / 2f;
                saboteurX = sum / game.saboteurs.size();
            }
            float koboldCameraX = clamp(saboteurX - viewW * .50f, 0, GameState.WORLD_WIDTH - viewW);
            // Linear blend between the player camera and the kobold camera. With cameraX 400,
            // koboldCameraX 800 and weight 0.25 the result is 400 + 400 * 0.25 = 500.
            cameraX += (koboldCameraX - cameraX) * game.koboldCameraWeight();
        }
        drawWorld(canvas);
        // The comic panels are painted over the world in screen space until their duration has
        // elapsed.
        if (!game.state.introComplete && game.state.introElapsed < ComicIntro.DURATION) {
            comicIntro.draw(canvas, getWidth(), getHeight(), game.state.introElapsed,
                    buddyOne, BUDDY_ONE_SOURCE);
        }
        // After the intro the HUD replaces the overlay. Both draw in screen pixels because
        // drawWorld has already restored the canvas.
        if (game.state.introComplete) drawHud(canvas);
        else drawIntroOverlay(canvas);
        // The delayed runnables read the score and the listener when they run, not when posted. A
        // view detached in the meantime has nulled the listener, so nothing is delivered.
        if (game.state.levelComplete && !completionReported) {
            completionReported = true;
            postDelayed(() -> {
                if (listener != null) listener.onLevelComplete(game.state.score);
            }, 3500);
        }
        if (game.state.gameOver && !gameOverReported) {
            gameOverReported = true;
            postDelayed(() -> {
                if (listener != null) listener.onGameOver(game.state.score);
            }, 700);
        }

        // Redrawing schedules itself, which keeps the game loop running only while focused.
        if (hasWindowFocus()) postInvalidateOnAnimation();
    }

    /**
     * Reads navigation and status bar sizes ignoring their visibility, taking the larger per side.
     * Controls therefore stay put when bars hide or reappear. It returns early while the view has
     * no root insets.
     */
    private void updateInsetsFromRoot() {
        WindowInsets insets = getRootWindowInsets();
        if (insets == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets navigation = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
            Insets status = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
            safeLeft = Math.max(navigation.left, status.left);
            safeTop = Math.max(navigation.top, status.top);
            safeRight = Math.max(navigation.right, status.right);
            safeBottom = Math.max(navigation.bottom, status.bottom);
        } else {
            safeLeft = insets.getStableInsetLeft();
            safeTop = insets.getStableInsetTop();
            safeRight = insets.getStableInsetRight();
            safeBottom = insets.getStableInsetBottom();
        }
    }

    /**
     * Paints the level back to front inside one save and restore. Later calls cover earlier ones,
     * so the call order below is the layering order.
     */
    private void drawWorld(Canvas canvas) {
        canvas.drawColor(Color.rgb(8,12,14));
        canvas.save();
        // After scale then translate, all following coordinates are world units, with x offset by
        // the camera.
        canvas.scale(scale, scale);
        canvas.translate(-cameraX, 0);
        if (!game.state.introComplete) {
            float t = game.state.introElapsed - ComicIntro.WORLD_START;
            // Camera shake during intro seconds 9 to 10.5 after WORLD_START. The amplitude falls
            // linearly from 5 to 0; at t = 9.75 it is (1 - 0.5) * 5 = 2.5 units.
            if (t >= 9f && t < 10.5f) {
                float amount = (1f - (t - 9f) / 1.5f) * 5f;
                canvas.translate((float) Math.sin(t * 90f) * amount,
                        (float) Math.cos(t * 73f) * amount);
            }
        }
        paint.setColor(Color.rgb(23,31,34));
        // Dark backdrop covering only the visible world span and full world height.
        canvas.drawRect(cameraX,0,cameraX+getWidth()/scale,720,paint);
        drawWallRockFaces(canvas);
        drawFixedCrystalVeins(canvas);
        drawDwarfLamps(canvas);
        drawTunnelUtilities(canvas);

        paint.setColor(Color.rgb(92,69,45));
        // Back-row timber props every 420 units. Props are skipped where the ceiling reaches 640
        // and across x 500 to 740, where the start support is drawn separately.
        for (int x=180;x<4190;x+=420) {
            float top=GameManager.ceilingBottomAt(x+9);
            if(top<640 && !(x>=500&&x<=740)) {
                canvas.drawRect(x, top, x+18, 640, paint);
                canvas.drawRect(x-25, top, x+43, top+18, paint);
            }
        }
        drawStartSupport(canvas, false);
        // Outline of the solid rock: across the top of the world, down the right edge to the shaft
        // at 4190, back left along the ceiling profile, down the left wall at about x 300, and
        // closed along y 640.
        Path floor = obtainPath();
        floor.moveTo(0,0); floor.lineTo(4800,0); floor.lineTo(4800,720);
        floor.lineTo(4190,720); floor.lineTo(4208,580); floor.lineTo(4192,445);
        floor.lineTo(4217,320); floor.lineTo(4190,GameManager.ceilingBottomAt(4190));
        // Between 4135 and 2850 the edge follows ceilingBottomAt every 55 units, shifted by a
        // small sine ripple so it is not perfectly smooth.
        for (float topX=4135; topX>2850; topX-=55) floor.lineTo(topX,
                GameManager.ceilingBottomAt(topX)-5+(float)Math.sin(topX*0.071f)*5);
        floor.lineTo(2850,GameManager.ceilingBottomAt(2850)); floor.lineTo(2700,210);
        floor.lineTo(2550,226); floor.lineTo(2400,260); floor.lineTo(2280,272);
        floor.lineTo(2170,294); floor.lineTo(2110,286); floor.lineTo(2045,300);
        floor.lineTo(1970,281); floor.lineTo(1895,295); floor.lineTo(1820,278);
        floor.lineTo(1740,300); floor.lineTo(1500,286); floor.lineTo(1200,300);
        floor.lineTo(1050,330); floor.lineTo(900,380); floor.lineTo(760,430);
        floor.lineTo(640,440); floor.lineTo(592,432); floor.lineTo(548,438);
        floor.lineTo(500,430); floor.lineTo(447,439); floor.lineTo(380,440);
        floor.lineTo(351,505); floor.lineTo(323,572); floor.lineTo(300,640);
        floor.lineTo(0,640); floor.close();
        paint.setColor(Color.rgb(45,41,37));
        canvas.drawPath(floor,paint);
        paint.setColor(Color.rgb(75,61,49));
        paint.setStrokeWidth(5);
        canvas.drawLine(1850,266,1880,293,paint); canvas.drawLine(2060,270,2092,291,paint);
        canvas.drawLine(875,360,905,383,paint); canvas.drawLine(665,477,690,505,paint);
        // While the start rock stands, its outline joins this path. It is then filled with the
        // rock and also clips the ceiling geology over it.
        if(!game.state.startRockBroken) floor.addPath(startRockOutline());
        paint.setColor(Color.rgb(49,45,41));
        canvas.drawPath(floor,paint);
        // The same path serves as the clip, so the geology only appears inside the rock mass.
        drawCeilingGeology(canvas,floor);
        paint.setColor(Color.rgb(63,58,49));
        canvas.drawRect(0,640,720,720,paint); canvas.drawRect(800,640,4800,720,paint);
        // Platforms 0, 1, 3 and 4 are skipped here; 3 and 4 are drawn as recovery steps further
        // down.
        for(int i=0;i<game.platforms.size();i++) {
            if(i==0||i==1||i==3||i==4) continue;
            RectF p=game.platforms.get(i);
            // Once the brittle gallery is gone, platform 2 is drawn as two pieces with a gap from
            // 2620 to 2740. The rails and top strip use the same gap.
            if(i==2&&game.state.brittleGalleryGone) {canvas.drawRect(p.left,p.top,2620,p.bottom,paint);
                canvas.drawRect(2740,p.top,p.right,p.bottom,paint);}
            else canvas.drawRect(p,paint);
        }
        // Second pass over the same platforms: a 14-unit lighter strip along each top edge.
        paint.setColor(Color.rgb(107,79,45));
        canvas.drawRect(0,640,720,654,paint); canvas.drawRect(800,640,4800,654,paint);
        for(int i=0;i<game.platforms.size();i++) {
            if(i==0||i==1||i==3||i==4) continue;
            RectF p=game.platforms.get(i);
            if(i==2&&game.state.brittleGalleryGone) {canvas.drawRect(p.left,p.top,2620,p.top+14,paint);
                canvas.drawRect(2740,p.top,p.right,p.top+14,paint);}
            else canvas.drawRect(p.left,p.top,p.right,p.top+14,paint);
        }
        drawFloorDebris(canvas);
        // Rails run on the lower floor (820 to 1028 at y 640) and along the gallery (1440 to 3970
        // at y 428). Only the gallery rails are cut by the collapse gap.
        drawCartRails(canvas, 820, 1028, 640, false);
        drawSupplyNiche(canvas);
        drawCartRails(canvas, 1440, 3970, 428, true);

        // Crack marks on the brittle gallery while it still stands.
        if (!game.state.brittleGalleryGone) {
            paint.setColor(Color.rgb(42, 34, 28));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            Path beam = obtainPath();
            beam.moveTo(2655, 429); beam.lineTo(2672, 441); beam.lineTo(2664, 454);
            beam.moveTo(2700, 429); beam.lineTo(2688, 440); beam.lineTo(2708, 454);
            canvas.drawPath(beam, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Ramp of rubble from the lower floor at 1035 up to the gallery level 428 at x 1395 to
        // 1440.
        Path recovery=obtainPath();
        recovery.moveTo(1035,640); recovery.lineTo(1060,590); recovery.lineTo(1080,548);
        recovery.lineTo(1185,548); recovery.lineTo(1205,488); recovery.lineTo(1395,488);
        recovery.lineTo(1395,428); recovery.lineTo(1440,428); recovery.lineTo(1440,640);
        recovery.close(); paint.setColor(Color.rgb(78,67,57)); canvas.drawPath(recovery,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5);
        paint.setColor(Color.rgb(39,34,30));
        canvas.drawCircle(1105,585,27,paint); canvas.drawCircle(1162,610,34,paint);
        canvas.drawCircle(1238,530,31,paint); canvas.drawCircle(1295,470,25,paint);
        paint.setStyle(Paint.Style.FILL); drawRecoveryStep(canvas, game.platforms.get(3)); drawRecoveryStep(canvas, game.platforms.get(4));
        // Small upward arrow at x 1425 drawn in stroke style.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(Color.rgb(225,191,99));
        canvas.drawLine(1425,620,1425,591,paint); canvas.drawLine(1425,591,1416,601,paint);
        canvas.drawLine(1425,591,1434,601,paint); paint.setStyle(Paint.Style.FILL);
        // Shadow oval under the lower cart, slightly narrower than the 118-unit cart bitmap.
        paint.setColor(Color.argb(105,0,0,0));
        canvas.drawOval(obtainRect(game.state.mineCartX+8,630,game.state.mineCartX+118-4,646),paint);
        RectF cart = obtainRect(game.state.mineCartX, 528, game.state.mineCartX + 118, 640);
        // White colour with full alpha so the bitmap is not faded by an alpha left over from the
        // shadow.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(mineCart, null, cart, paint);
        paint.setColor(Color.argb(105,0,0,0));
        // Upper cart uses its own state position. Its shadow sits at the cart's bottom edge, 102
        // to 118 units below upperMineCartY.
        canvas.drawOval(obtainRect(game.state.upperMineCartX+8,game.state.upperMineCartY+102,game.state.upperMineCartX+118-4,
                game.state.upperMineCartY+118),paint);
        RectF upperCart=obtainRect(game.state.upperMineCartX,game.state.upperMineCartY,
                game.state.upperMineCartX+118,game.state.upperMineCartY+112);
        paint.setColor(Color.WHITE); canvas.drawBitmap(mineCart,null,upperCart,paint);
        Path splitter=obtainPath(); splitter.moveTo(1025,640); splitter.lineTo(1051,640); splitter.lineTo(1046,613); splitter.close();
        paint.setColor(Color.rgb(116,79,45)); canvas.drawPath(splitter,paint);
        // Breakable rock wall between x 2790 and 2940, drawn only until the state marks it broken.
        if(!game.state.wallBroken) {
            Path wall=obtainPath(); wall.moveTo(2790,640); wall.lineTo(2797,585);
            wall.lineTo(2818,565); wall.lineTo(2812,535); wall.lineTo(2837,522);
            wall.lineTo(2845,478); wall.lineTo(2865,456); wall.lineTo(2887,482);
            wall.lineTo(2917,507); wall.lineTo(2911,536); wall.lineTo(2935,557);
            wall.lineTo(2940,640); wall.close(); paint.setColor(Color.rgb(82,70,59));
            canvas.drawPath(wall,paint); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5); paint.setColor(Color.rgb(39,34,30));
            canvas.drawCircle(2833,574,24,paint); canvas.drawCircle(2877,548,29,paint);
            canvas.drawCircle(2912,592,25,paint); canvas.drawLine(2863,463,2878,510,paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // Lift shaft column from the gallery floor at 428 up to about 170.
        Path lift=obtainPath(); lift.moveTo(3970,428); lift.lineTo(3970,205);
        lift.lineTo(3985,170); lift.lineTo(4020,192); lift.lineTo(4020,428);
        lift.close(); paint.setColor(Color.rgb(65,57,50)); canvas.drawPath(lift,paint);
        paint.setColor(Color.rgb(35,31,28)); paint.setStrokeWidth(5);
        canvas.drawLine(3984,205,4004,254,paint); canvas.drawLine(4004,254,3987,310,paint);

        // Two crossed strokes near x 700 stand for the collectible until it is taken.
        if(!game.state.collectibleTaken) {
            paint.setStrokeWidth(8); paint.setColor(Color.rgb(154,112,65));
            canvas.drawLine(690,630,710,585,paint); paint.setColor(Color.LTGRAY);
            canvas.drawLine(682,589,718,602,paint);
        }
        // Each healing item is a lettered coloured tile drawn only while its taken flag is false.
        drawHealingItem(canvas,1900,615,!game.state.breadTaken,"B",Color.rgb(184,110,55));
        drawHealingItem(canvas,1012,607,!game.state.waterTaken,"W",Color.rgb(72,146,190));
        drawHealingItem(canvas,1602,405,!game.state.snuffTaken,"S",Color.rgb(176,157,104));
        if(game.state.lunchVisible) drawLunchPail(canvas);
        drawUtilityEffects(canvas);
        drawSteamValve(canvas);
        drawPowerSwitch(canvas);
        // One timestamp is shared by the visibility test and the renderer, so both agree within
        // the frame.
        long now=System.currentTimeMillis();
        for(Enemy e:game.enemies) {
            if(!game.isEnemyVisible(e, now)) continue;
            dwarfRenderer.draw(canvas, e, now);
        }
        drawSaboteurs(canvas);
        drawLevelIntro(canvas);
        drawMineLift(canvas);
        drawFallingRocks(canvas);
        // The player figure is hidden during the intro, where the intro draws its own figures.
        if(game.state.introComplete) drawPlayer(canvas);
        drawFloez(canvas);
        // Foreground timbers come after the player so they can cover him. Speech comes after them
        // so it stays readable.
        drawForegroundSupports(canvas);
        drawLiftSignal(canvas);
        drawForegroundSpeech(canvas);
        canvas.restore();
    }

    private void drawMineLift(Canvas canvas) {
        liftRenderer.draw(canvas, 4095, 640);
    }

    private void drawLiftSignal(Canvas canvas) {
        // Green with the closed-valve text once the steam valve is closed; amber with the active
        // text otherwise.
        int color = game.steamValveClosed ? Color.rgb(91,232,121) : Color.rgb(231,159,63);
        paint.setColor(Color.rgb(28,33,31)); canvas.drawRoundRect(4028,389,4072,439,6,6,paint);
        paint.setColor(color); canvas.drawCircle(4050,412,12,paint);
        text(canvas,game.steamValveClosed?"FAHRT FREI":"DAMPF AKTIV",3999,460,14,color);
    }

    /**
     * Draws the pail around its bottom-centre point (lunchX, lunchY): a soft glow, a handle arc, a
     * body, a lid and stripes all above y.
     */
    private void drawLunchPail(Canvas canvas) {
        float x = game.state.lunchX, y = game.state.lunchY;
        paint.setColor(Color.argb(55, 255, 216, 105));
        canvas.drawCircle(x, y - 14, 23, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
        paint.setColor(Color.rgb(217, 224, 217));
        canvas.drawArc(x - 7, y - 29, x + 7, y - 12, 180, 180, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(139, 159, 157));
        canvas.drawRoundRect(x - 11, y - 20, x + 11, y - 1, 3, 3, paint);
        paint.setColor(Color.rgb(220, 230, 218));
        canvas.drawRoundRect(x - 13, y - 23, x + 13, y - 19, 2, 2, paint);
        canvas.drawRect(x - 7, y - 17, x - 4, y - 4, paint);
        paint.setColor(Color.rgb(74, 91, 88));
        canvas.drawRect(x - 11, y - 11, x + 11, y - 9, paint);
    }

    private void drawFixedCrystalVeins(Canvas canvas) {
        for (CrystalVein vein : game.crystalVeins) {
            // Veins are skipped when depleted, not yet discovered, or outside the camera window
            // widened by 32 units.
            if (vein.depleted || !vein.discovered || !isWorldRangeVisible(vein.x - 32, vein.x + 32)) continue;
            float x = vein.x;
            float baseY = vein.floorY - 30;
            paint.setColor(Color.rgb(64, 63, 57));
            Path mineral = obtainPath();
            mineral.moveTo(x - 23, baseY + 19);
            mineral.lineTo(x - 30, baseY - 13);
            mineral.lineTo(x - 9, baseY - 37);
            mineral.lineTo(x + 21, baseY - 26);
            mineral.lineTo(x + 28, baseY + 15);
            mineral.close();
            canvas.drawPath(mineral, paint);
            // Three crystals 10 units apart; the middle one (i = 1) sits 9 units higher. Each gets
            // a light highlight stroke.
            for (int i = 0; i < 3; i++) {
                float bx = x - 12 + i * 10;
                float by = baseY - (i % 2) * 9;
                Path shard = obtainPath();
                shard.moveTo(bx - 4, by + 6);
                shard.lineTo(bx - 5, by - 7);
                shard.lineTo(bx + 2, by - 17);
                shard.lineTo(bx + 6, by - 4);
                shard.lineTo(bx + 3, by + 6);
                shard.close();
                paint.setColor(Color.rgb(82, 183, 165));
                canvas.drawPath(shard, paint);
                paint.setColor(Color.rgb(181, 240, 218));
                paint.setStrokeWidth(1.5f);
                canvas.drawLine(bx + 2, by - 15, bx, by + 3, paint);
            }
        }
    }

    private void drawDwarfLamps(Canvas canvas) {
        long now = System.currentTimeMillis();
        for (Enemy enemy : game.enemies) {
            // Lamps appear only after an enemy's entrance has run 1.2 seconds and while it is
            // visible.
            if (!game.isEnemyVisible(enemy, now) || enemy.entranceElapsed < 1.2f) continue;
            float x = enemy.x + enemy.width / 2f + enemy.direction * 10;
            float y = enemy.y - 58;
            Path beam = obtainPath();
            beam.moveTo(x, y - 3);
            // The beam is a cone reaching 145 units ahead in the facing direction and spreading 65
            // units up and down. direction is used as a sign of -1 or 1.
            beam.lineTo(x + enemy.direction * 145, y - 65);
            beam.lineTo(x + enemy.direction * 145, y + 65);
            beam.lineTo(x, y + 3);
            beam.close();
            paint.setColor(Color.argb(22, 255, 232, 158));
            canvas.drawPath(beam, paint);
            paint.setColor(Color.argb(65, 255, 230, 151));
            canvas.drawCircle(x, y, 6, paint);
            paint.setColor(Color.rgb(255, 245, 196));
            canvas.drawCircle(x, y, 2.3f, paint);
        }
    }

    private void drawWallRockFaces(Canvas canvas) {
        // Shape comes from the index. For index 4: y = 105 + (4 % 3) * 58 = 163, w = 135 + 0 =
        // 135, h = 105 + (5 % 3) * 24 = 153.
        for (int index = 0; index < WALL_ANCHORS.length; index++) {
            int anchorX = WALL_ANCHORS[index];
            float y = 105 + (index % 3) * 58;
            float w = 135 + (index % 2) * 38;
            float h = 105 + ((index + 1) % 3) * 24;
            if (!isWorldRangeVisible(anchorX, anchorX + w)) continue;
            Path rock = obtainPath();
            rock.moveTo(anchorX + 13, y + 18);
            rock.lineTo(anchorX + w * 0.42f, y);
            rock.lineTo(anchorX + w, y + 26);
            rock.lineTo(anchorX + w * 0.88f, y + h * 0.72f);
            rock.lineTo(anchorX + w * 0.52f, y + h);
            rock.lineTo(anchorX + 4, y + h * 0.78f);
            rock.close();
            // Three colour bands: indexes 0 to 2, 3 to 6 and 7 on.
            paint.setColor(index < 3 ? Color.rgb(38, 38, 36)
                    : index < 7 ? Color.rgb(53, 46, 40) : Color.rgb(49, 48, 45));
            canvas.drawPath(rock, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3);
            paint.setColor(index < 3 ? Color.rgb(58, 56, 51) : Color.rgb(76, 64, 53));
            canvas.drawLine(anchorX + w * 0.25f, y + 22, anchorX + w * 0.58f,
                    y + h * 0.82f, paint);
            canvas.drawLine(anchorX + w * 0.58f, y + h * 0.82f,
                    anchorX + w * 0.82f, y + h * 0.55f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Everything here is clipped to the rock outline passed in. The save at the start and the
     * restore at the end must stay paired.
     */
    private void drawCeilingGeology(Canvas canvas, Path clipPath) {
        canvas.save(); canvas.clipPath(clipPath);
        for (int row = 0; row < 5; row++) for (int col = 0; col < 20; col++) {
            // Brick-like grid, 5 rows by 20 columns, with odd rows shifted 115 units left. For row
            // 1, col 2: x = 540 - 115 = 425, y = 108, w = 300, h = 201, tone index (2 + 2) % 4 =
            // 0.
            float x=col*270f-(row%2)*115; float y=row*132f-24;
            float w=300+((col+row)%3)*24; float h=165+((col*2+row)%3)*18;
            if(!isWorldRangeVisible(x, x + w)) continue;
            Path block=obtainPath(); block.moveTo(x+18,y+13); block.lineTo(x+w*.58f,y); block.lineTo(x+w,y+31);
            block.lineTo(x+w*.91f,y+h*.76f); block.lineTo(x+w*.47f,y+h); block.lineTo(x+3,y+h*.71f); block.close();
            paint.setColor(ROCK_TONES[(row*2+col)%ROCK_TONES.length]); canvas.drawPath(block,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f);
            paint.setColor(Color.argb(70,118,100,81)); canvas.drawLine(x+w*.58f,y+5,x+w*.47f,y+h-5,paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        // Only folds on screen are stroked, with one spare fold each side. For cameraX 1000 and a
        // 1600-unit view: first = 4 - 1 = 3, last = 11 + 1 = 12, further capped by the array
        // length.
        int firstFold = Math.max(0, (int) (cameraX / 220f) - 1);
        int lastFold = Math.min(ceilingBedding[0].length - 1,
                (int) ((cameraX + getWidth() / scale) / 220f) + 1);
        for (int layer = 0; layer < ceilingBedding.length; layer++) for (int fold = firstFold; fold <= lastFold; fold++) {
            // Each bedding line is drawn twice: a dark line, then a lighter line shifted up 3
            // units. Every fourth layer is thicker and every third is brighter.
            Path strata=ceilingBedding[layer][fold]; paint.setStrokeWidth(layer%4==0?5:2);
            paint.setColor(Color.argb(110,29,27,22)); canvas.drawPath(strata,paint);
            canvas.save(); canvas.translate(0,-3); paint.setStrokeWidth(layer%3==0?2.5f:1);
            paint.setColor(layer%3==0?Color.argb(105,187,137,76):Color.argb(80,154,139,108));
            canvas.drawPath(strata,paint); canvas.restore();
        }
        paint.setStrokeWidth(5); paint.setColor(Color.rgb(31,31,30));
        // Three fixed fracture polylines drawn in dark stroke.
        Path tectonic=obtainPath(); tectonic.moveTo(420,72); tectonic.lineTo(455,130); tectonic.lineTo(438,188); tectonic.lineTo(482,247);
        tectonic.moveTo(1375,26); tectonic.lineTo(1344,92); tectonic.lineTo(1382,151); tectonic.lineTo(1360,224);
        tectonic.moveTo(2380,48); tectonic.lineTo(2425,112); tectonic.lineTo(2401,180); tectonic.lineTo(2440,235);
        canvas.drawPath(tectonic,paint); paint.setStyle(Paint.Style.FILL);
        // Fossils are drawn inside the same clip, so they only show within rock.
        drawFossils(canvas);
        drawShaftFossils(canvas);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(7); paint.setColor(Color.rgb(73,60,49));
        // Two thick polylines with short light ticks above them, at fixed world positions.
        Path tributary=obtainPath(); tributary.moveTo(980,337); tributary.lineTo(1160,303); tributary.lineTo(1335,300);
        tributary.lineTo(1485,309); tributary.lineTo(1640,297); tributary.lineTo(1740,312); canvas.drawPath(tributary,paint);
        paint.setStrokeWidth(4); paint.setColor(Color.rgb(96,76,57));
        canvas.drawLine(1170,274,1215,300,paint); canvas.drawLine(1450,273,1490,304,paint); canvas.drawLine(1660,270,1700,298,paint);
        paint.setStrokeWidth(8); paint.setColor(Color.rgb(65,64,59));
        Path mainWater=obtainPath(); mainWater.moveTo(1790,266); mainWater.lineTo(1955,269); mainWater.lineTo(2115,258);
        mainWater.lineTo(2260,245); mainWater.lineTo(2420,224); mainWater.lineTo(2590,201); mainWater.lineTo(2770,174); canvas.drawPath(mainWater,paint);
        paint.setStrokeWidth(3); paint.setColor(Color.argb(105,186,192,177));
        canvas.drawLine(2315,227,2400,216,paint); canvas.drawLine(2615,186,2705,170,paint); canvas.drawLine(2835,153,2915,146,paint);
        // Restores round caps to BUTT and FILL style before releasing the clip.
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL); canvas.restore();
    }

    private void drawShaftFossils(Canvas canvas) {
        // Drawn with a fixed 1200 px shift along the world.
        canvas.save(); canvas.translate(1200, 0);
        // The 1200-unit shift moves these fixed coordinates, which start near 3100, to about 4300
        // to 4600 in the world.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(Color.rgb(133,119,94));
        Path fish=obtainPath();
        fish.moveTo(3105,270); fish.lineTo(3140,266); fish.lineTo(3143,312);
        fish.lineTo(3172,320); fish.quadTo(3189,337,3166,340); fish.lineTo(3103,340); fish.close();
        canvas.drawPath(fish,paint); canvas.drawLine(3107,334,3176,334,paint);
        for(int row=282;row<310;row+=9) canvas.drawLine(3120,row,3140,row-2,paint);
        canvas.drawCircle(3360,185,35,paint); canvas.drawArc(3340,165,3380,205,15,290,false,paint);
        canvas.drawArc(3350,175,3370,195,90,250,false,paint); canvas.drawArc(3330,130,3390,167,180,180,false,paint);
        canvas.drawLine(3324,151,3396,151,paint); canvas.drawCircle(3360,139,6,paint);
        canvas.drawRoundRect(3250,434,3300,490,5,5,paint); canvas.drawArc(3288,442,3326,482,270,180,false,paint);
        canvas.drawLine(3260,446,3260,478,paint); canvas.drawLine(3273,446,3273,478,paint); canvas.drawLine(3286,446,3286,478,paint);
        canvas.drawOval(3248,429,3302,440,paint); paint.setStyle(Paint.Style.FILL); canvas.restore();
    }

    private void drawFossils(Canvas canvas) {
        // Each fossil is drawn twice, a dark thicker stroke and then a lighter thinner one offset
        // 3 to 4 units up and left, giving an embossed edge.
        int carbon = Color.rgb(133, 119, 94);
        int shell = Color.rgb(38, 36, 33);
        drawTowerFossil(canvas, 282, 329, shell, 6);
        drawTowerFossil(canvas, 278, 325, carbon, 3.5f);
        drawPitFishFossil(canvas, 670, 174, shell, 4);
        drawPitFishFossil(canvas, 667, 171, carbon, 3);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(7); paint.setColor(shell); drawAmmonite(canvas, 1573, 153);
        paint.setStrokeWidth(5); paint.setColor(carbon); drawAmmonite(canvas, 1570, 150);
        drawMinerFossil(canvas, 2293, 126, shell, 5);
        drawMinerFossil(canvas, 2290, 123, carbon, 3);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Strokes three boxes with diagonal braces, rungs and a base line, relative to their top-left
     * (x, y). The stroke join is set back to MITER on exit.
     */
    private void drawTowerFossil(Canvas canvas, float x, float y, int color,
                                 float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawRect(obtainRect(x + 31, y + 48, x + 67, y + 166), paint);
        canvas.drawRect(obtainRect(x + 8, y, x + 91, y + 58), paint);
        canvas.drawRect(obtainRect(x + 67, y + 116, x + 126, y + 166), paint);
        canvas.drawLine(x + 8, y, x + 23, y - 12, paint);
        canvas.drawLine(x + 23, y - 12, x + 91, y, paint);
        canvas.drawLine(x + 31, y + 48, x + 67, y + 166, paint);
        canvas.drawLine(x + 67, y + 48, x + 31, y + 166, paint);
        canvas.drawLine(x + 67, y + 116, x + 126, y + 166, paint);
        canvas.drawLine(x + 126, y + 116, x + 67, y + 166, paint);
        for (int rung = 1; rung < 4; rung++) {
            canvas.drawLine(x + 8 + rung * 20.75f, y + 3, x + 8 + rung * 20.75f, y + 55, paint);
        }
        for (int rung = 1; rung < 3; rung++) {
            canvas.drawLine(x + 10, y + rung * 18, x + 89, y + rung * 18, paint);
        }
        canvas.drawLine(x + 82, y + 122, x + 82, y + 162, paint);
        canvas.drawLine(x + 100, y + 122, x + 100, y + 162, paint);
        canvas.drawLine(x + 69, y + 139, x + 124, y + 139, paint);
        canvas.drawLine(x - 2, y + 168, x + 135, y + 168, paint);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    /**
     * Spine from (x, y) to the right, with a triangular tail to the left. Six rib pairs alternate
     * 3 units shorter to each side.
     */
    private void drawPitFishFossil(Canvas canvas, float x, float y, int color,
                                   float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawLine(x, y, x + 112, y, paint);
        Path tail = obtainPath();
        tail.moveTo(x, y);
        tail.lineTo(x - 27, y - 20);
        tail.lineTo(x - 22, y + 23);
        tail.close();
        canvas.drawPath(tail, paint);
        canvas.drawCircle(x + 126, y, 15, paint);
        for (int rib = 0; rib < 6; rib++) {
            float rx = x + 18 + rib * 15;
            float taper = (rib % 2) * 3;
            canvas.drawLine(rx, y, rx - 8, y - 17 + taper, paint);
            canvas.drawLine(rx, y, rx - 7, y + 17 - taper, paint);
        }
        Path crest = obtainPath();
        crest.moveTo(x + 111, y - 14);
        crest.quadTo(x + 126, y - 34, x + 141, y - 14);
        canvas.drawPath(crest, paint);
        canvas.drawLine(x + 108, y - 13, x + 144, y - 13, paint);
        canvas.drawCircle(x + 128, y - 28, 4, paint);
        canvas.drawCircle(x + 131, y - 2, 2.5f, paint);
    }

    /**
     * Uses whatever stroke width and colour the caller set; the caller draws it twice for the
     * two-tone effect.
     */
    private void drawAmmonite(Canvas canvas, float x, float y) {
        canvas.drawOval(obtainRect(x - 44, y - 38, x + 44, y + 38), paint);
        Path coil = obtainPath();
        coil.moveTo(x + 28, y);
        coil.cubicTo(x + 24, y - 24, x - 20, y - 25, x - 21, y + 3);
        coil.cubicTo(x - 20, y + 24, x + 17, y + 22, x + 16, y + 1);
        coil.cubicTo(x + 15, y - 10, x - 3, y - 10, x - 3, y + 1);
        canvas.drawPath(coil, paint);
        canvas.drawCircle(x + 35, y - 5, 2.5f, paint);
        canvas.drawCircle(x + 35, y + 7, 2.5f, paint);
        canvas.drawLine(x + 42, y + 1, x + 56, y - 5, paint);
        canvas.drawLine(x + 42, y + 4, x + 57, y + 12, paint);
    }

    /**
     * Stick figure centred on the head circle at (x, y), with a line-drawn tool from the right
     * hand.
     */
    private void drawMinerFossil(Canvas canvas, float x, float y, int color,
                                 float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawCircle(x, y, 13, paint);
        canvas.drawLine(x, y + 13, x - 4, y + 58, paint);
        canvas.drawLine(x - 2, y + 28, x - 31, y + 43, paint);
        canvas.drawLine(x - 2, y + 28, x + 26, y + 43, paint);
        canvas.drawLine(x - 4, y + 58, x - 28, y + 88, paint);
        canvas.drawLine(x - 4, y + 58, x + 22, y + 84, paint);
        for (int rib = 0; rib < 3; rib++) canvas.drawLine(x - 5, y + 23 + rib * 9,
                x + 10, y + 28 + rib * 9, paint);
        canvas.drawLine(x - 16, y - 10, x + 15, y - 10, paint);
        canvas.drawLine(x - 9, y - 12, x - 4, y - 23, paint);
        canvas.drawCircle(x - 2, y - 24, 3, paint);
        canvas.drawLine(x + 25, y + 42, x + 48, y + 77, paint);
        canvas.drawLine(x + 35, y + 50, x + 61, y + 42, paint);
    }

    private void drawFloorDebris(Canvas canvas) {
        drawLooseRockCluster(canvas, 825, 640, Color.rgb(57, 54, 49));
        drawLooseRockCluster(canvas, 955, 640, Color.rgb(65, 58, 50));
        drawLooseRockCluster(canvas, 1435, 640, Color.rgb(68, 59, 50));
        drawLooseRockCluster(canvas, 2015, 640, Color.rgb(61, 59, 54));
        drawLooseRockCluster(canvas, 2470, 640, Color.rgb(66, 64, 58));
        drawLooseRockCluster(canvas, 2775, 640, Color.rgb(72, 68, 60));
        drawLooseRockCluster(canvas, 1700, 430, Color.rgb(66, 59, 51));
        drawLooseRockCluster(canvas, 2510, 430, Color.rgb(70, 67, 60));
    }

    /**
     * Two triangles sitting on baseline and one translucent scratch line; clusters span about 43
     * units to the right of x.
     */
    private void drawLooseRockCluster(Canvas canvas, float x, float baseline,
                                      int tone) {
        paint.setColor(tone);
        Path stone = obtainPath();
        stone.moveTo(x, baseline); stone.lineTo(x + 9, baseline - 11);
        stone.lineTo(x + 19, baseline - 3); stone.lineTo(x + 25, baseline); stone.close();
        canvas.drawPath(stone, paint);
        Path second = obtainPath();
        second.moveTo(x + 22, baseline); second.lineTo(x + 34, baseline - 7);
        second.lineTo(x + 43, baseline); second.close();
        canvas.drawPath(second, paint);
        paint.setColor(Color.argb(90, 154, 137, 115));
        paint.setStrokeWidth(2); canvas.drawLine(x + 8, baseline - 7, x + 14, baseline - 3, paint);
    }

    /**
     * Pooled path valid for this frame only; drawWorld adds it to the rock outline.
     */
    private Path startRockOutline() {
        Path boulder = obtainPath(); boulder.moveTo(488,640); boulder.lineTo(503,583); boulder.lineTo(496,515);
        boulder.lineTo(500,410); boulder.lineTo(570,410); boulder.lineTo(568,491); boulder.lineTo(574,552);
        boulder.lineTo(568,604); boulder.lineTo(582,640); boulder.close(); return boulder;
    }

    private void drawCartRails(Canvas c,float fromX,float toX,float topY,boolean platform){
        // Rails are laid in 28-unit sections, clamped at toX. Once the gallery has collapsed,
        // platform sections are trimmed to leave 2620 to 2740 empty. The section from 2604 to 2632
        // keeps only 2604 to 2620, and 2716 to 2744 keeps only 2740 to 2744.
        for(float x=fromX;x<toX;x+=28){
            float end=Math.min(toX,x+28);
            if(platform&&game.state.brittleGalleryGone){
                if(x<2620) drawRailSection(c,x,Math.min(end,2620),topY);
                if(end>2740) drawRailSection(c,Math.max(x,2740),end,topY);
            }else drawRailSection(c,x,end,topY);
        }
    }

    private void drawRailSection(Canvas c,float left,float right,float top){
        // Trimmed sections can be empty or inverted; those draw nothing.
        if(right<=left) return;
        // The clip keeps the fixed-width sleeper inside short trimmed sections.
        c.save(); c.clipRect(left,top-1,right,top+14);
        paint.setColor(Color.rgb(72,52,35)); c.drawRect(left+4,top,left+11,top+13,paint);
        paint.setColor(Color.rgb(68,72,71)); c.drawRect(left,top+1,right,top+4,paint);
        c.drawRect(left,top+8,right,top+12,paint);
        paint.setColor(Color.rgb(133,136,127)); c.drawRect(left,top+1,right,top+2,paint);
        c.drawRect(left,top+8,right,top+9,paint); c.restore();
    }

    private void drawTunnelUtilities(Canvas canvas) {
        // Sagging cables hung below the ceiling.
        for (float x = 870; x < 3790; x += 280) {
            // Cables span 280 units between posts. Each is culled when the whole span plus 5 units
            // is off-screen.
            if(!isWorldRangeVisible(x - 5, x + 285)) continue;
            float left = GameManager.ceilingBottomAt(x) + 35;
            float right = GameManager.ceilingBottomAt(x + 280) + 35;
            Path cable = obtainPath(); cable.moveTo(x, left);
            // The middle control point sits 25 units below the lower of the two ends, so each
            // cable sags under both posts.
            cable.quadTo(x + 140, Math.max(left, right) + 25, x + 280, right);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3);
            paint.setColor(Color.rgb(12,17,18)); canvas.drawPath(cable,paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(76,73,63));
            canvas.drawRect(x - 3, left - 8, x + 3, left + 5, paint);
        }
        for (float x = 1500; x < 3820; x += 560) {
            if(!isWorldRangeVisible(x - 5, x + 465)) continue;
            paint.setColor(Color.rgb(43, 47, 45));
            // Pipe runs repeat every 560 units and stop at 3970, the lift shaft. A second bracket
            // is added only when it fits before that end.
            float end=Math.min(x+460,3970);
            canvas.drawRect(x, 480, end, 490, paint);
            paint.setColor(Color.rgb(82, 77, 62));
            canvas.drawRect(x, 481, end, 483, paint);
            paint.setColor(Color.rgb(97, 66, 43));
            canvas.drawRect(x + 110, 477, x + 118, 493, paint);
            if(x+343<end) canvas.drawRect(x + 335, 477, x + 343, 493, paint);
            paint.setStrokeWidth(2); canvas.drawLine(x + 225, 480, x + 225, 465, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x + 225, 460, 9, paint);
            canvas.drawLine(x + 216, 460, x + 234, 460, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawSupplyNiche(Canvas canvas) {
        Path alcove=obtainPath(); alcove.moveTo(1778,640); alcove.lineTo(1783,585); alcove.lineTo(1801,552);
        alcove.lineTo(1828,535); alcove.lineTo(1863,543); alcove.lineTo(1890,570); alcove.lineTo(1902,612);
        alcove.lineTo(1897,640); alcove.close(); paint.setColor(Color.rgb(66,61,51));
        canvas.drawPath(alcove,paint);
        // A closed niche shows a crack and two specks and returns early. Once opened it becomes a
        // dark hollow holding a glowing box until the bonus is taken.
        if(!game.nicheOpened) {
            paint.setStrokeWidth(3); paint.setColor(Color.rgb(27,28,26));
            canvas.drawLine(1828,548,1844,573,paint); canvas.drawLine(1844,573,1825,601,paint);
            canvas.drawLine(1825,601,1848,632,paint); paint.setColor(Color.rgb(164,140,90));
            canvas.drawCircle(1867,583,3,paint); canvas.drawCircle(1810,615,2,paint); return;
        }
        paint.setColor(Color.rgb(12,19,20)); canvas.drawOval(1798,562,1883,650,paint);
        if(!game.nicheBonusTaken) {
            paint.setColor(Color.argb(70,235,196,90)); canvas.drawCircle(1840,621,21,paint);
            paint.setColor(Color.rgb(161,179,166)); canvas.drawRoundRect(1828,613,1852,637,3,3,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
            canvas.drawArc(1832,603,1848,621,180,180,false,paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawSaboteurs(Canvas canvas) {
        for(Saboteur saboteur:game.saboteurs){
            // Scale each kobold from its outline inside the shared source tile.
            float centerX=saboteur.x+saboteur.width/2f;
            // The electric kobold is drawn 60 tall and 51 wide, the steam kobold 70 tall and 64
            // wide. Both are anchored at feet level saboteur.y.
            float height=saboteur.electricity?60:70;
            float half=saboteur.electricity?25.5f:32f;
            Rect source=saboteur.electricity?ELECTRIC_KOBOLD_SOURCE:STEAM_KOBOLD_SOURCE;
            canvas.save();
            // Mirroring and rotation pivot on the feet or body centre. Stunned kobolds tip over by
            // 75 degrees, and sabotage shakes faster (6 degrees) than idle sway (3 degrees).
            if(saboteur.direction<0) canvas.scale(-1,1,centerX,saboteur.y);
            if(saboteur.stunnedRemaining>0) canvas.rotate(75,centerX,saboteur.y-10);
            else if(saboteur.sabotageElapsed>0) canvas.rotate((float)Math.sin(saboteur.activityElapsed*14)*6,centerX,saboteur.y);
            else canvas.rotate((float)Math.sin(saboteur.activityElapsed*12)*3,centerX,saboteur.y);
            canvas.drawBitmap(koboldPair,source,obtainRect(centerX-half,saboteur.y-height,centerX+half,saboteur.y),paint);
            canvas.restore();
            // Stunned time is rounded up, so 2.3 seconds left shows 3 s. During sabotage the label
            // depends on finished; otherwise the enum name is shown.
            String label=saboteur.stunnedRemaining>0?"★ "+(int)Math.ceil(saboteur.stunnedRemaining)+" s":
                    saboteur.sabotageElapsed>0?(saboteur.finished?"Demoliert …":"Schaltet ein …"):saboteur.name();
            text(canvas,label,centerX-28,saboteur.y-height-9,11,Color.rgb(241,213,159));
            if(saboteur.sabotageElapsed>0){
                paint.setColor(Color.rgb(220,140,65));
                // The progress bar grows 44/3 units per second, filling its 44-unit width after 3
                // seconds of sabotage.
                canvas.drawRect(centerX-22,saboteur.y-height-5,
                        saboteur.sabotageElapsed*44/3+(centerX-22),saboteur.y-height-2,paint);
            }
        }
    }

    private void drawPowerSwitch(Canvas canvas) {
        // Wall block.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(37, 43, 42));
        canvas.drawRect(1256, 340, 1264, 419, paint);
        paint.setColor(Color.rgb(37, 39, 31));
        canvas.drawRect(1223, 416, 1299, 494, paint);
        paint.setColor(Color.rgb(132, 137, 108));
        canvas.drawRect(1224, 414, 1296, 490, paint);
        paint.setColor(Color.rgb(180, 179, 143));
        canvas.drawRect(1225, 415, 1295, 418, paint);
        paint.setColor(Color.rgb(76, 82, 65));
        canvas.drawRect(1259, 418, 1261, 489, paint);
        // Grid of breaker dials whose needles drop when the power is off.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                float ox = 1229 + col * 16, oy = 422 + row * 11;
                paint.setColor(Color.rgb(67, 64, 51));
                canvas.drawRect(ox, oy, ox + 13, oy + 9, paint);
                paint.setColor(Color.rgb(217, 210, 179));
                canvas.drawRect(ox + 1, oy + 1, ox + 12, oy + 8, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.7f);
                paint.setColor(Color.rgb(114, 103, 85));
                canvas.drawArc(ox+2, oy+2, ox+11, oy+10, 205, 130, false, paint);
                paint.setColor(Color.rgb(42, 44, 39));
                // Each dial needle points left when the power is off and right when on, with odd
                // rows tilted 1 unit further.
                canvas.drawLine(ox+6, oy+7, ox+(game.powerOff ? 3 : 8 + row % 2), oy+3, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        paint.setStrokeWidth(1); paint.setColor(Color.rgb(55, 60, 48));
        canvas.drawLine(1267, 457, 1288, 457, paint); canvas.drawLine(1277, 452, 1277, 465, paint);
        // Moving toggle.
        paint.setColor(Color.rgb(50,49,42));
        canvas.drawRect(1231,458,1251,478,paint);
        paint.setColor(Color.rgb(185,184,160));
        canvas.drawRect(1233,460,1249,476,paint);
        paint.setColor(Color.rgb(34,38,34)); canvas.drawCircle(1241,468,7,paint);
        paint.setStrokeWidth(3); paint.setColor(Color.rgb(153,157,138));
        // The lever tip sits at x 1237 when off and 1245 when on.
        canvas.drawLine(1241,468,1260-(game.powerOff?23:15),463,paint);
        paint.setColor(Color.rgb(69,48,38)); canvas.drawCircle(1267,469,4,paint);
        paint.setColor(Color.rgb(177,48,33)); canvas.drawCircle(1267,468,3,paint);
        // Status lamp is green when the power is off and amber while it is on.
        paint.setColor(game.powerOff ? Color.rgb(101,177,113) : Color.rgb(243,173,58));
        canvas.drawCircle(1286,468,3,paint);
        text(canvas,"STROM",1244,487,7,Color.rgb(38,43,35));
        paint.setStrokeWidth(1);
        // The action hint wins over the off label, and only one of them is drawn.
        if(game.canSwitchOffPower()) text(canvas,"Strom aus: Werkzeugtaste",1165,407,13,Color.rgb(241,213,159));
        else if(game.powerOff) text(canvas,"AUS",1248,410,11,Color.rgb(139,203,147));
    }

    private void drawSteamValve(Canvas canvas) {
        paint.setColor(Color.rgb(88, 85, 70)); canvas.drawRect(3846,390,3854,490,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
        paint.setColor(game.steamValveClosed ? Color.rgb(108,172,119) : Color.rgb(208,138,65));
        canvas.drawCircle(3850,390,17,paint); canvas.save();
        // The cross handle of the valve wheel turns 45 degrees once closed.
        canvas.rotate(game.steamValveClosed ? 45 : 0,3850,390);
        canvas.drawLine(3834,390,3866,390,paint); canvas.drawLine(3850,374,3850,406,paint);
        canvas.restore(); paint.setStyle(Paint.Style.FILL);
        if(game.canCloseSteamValve()) text(canvas,"Ventil: Werkzeugtaste",3755,368,13,Color.rgb(241,213,159));
    }

    private void drawUtilityEffects(Canvas canvas) {
        // A hazard that is not active shows only a small warning dot while its warning window
        // holds. Lightning and steam use different dot colours.
        for(UtilityHazard h:game.utilityHazards){
            if(!h.active(game.utilityTime)){
                if(h.warning(game.utilityTime)) {
                    paint.setColor(h.lightning ? Color.argb(130,158,217,255) : Color.argb(110,208,221,222));
                    canvas.drawCircle(h.x,h.y,4,paint);
                }
                continue;
            }
            if(h.lightning) {
                // Lightning joins the hazard points 1 to SEGMENTS into a bolt, stroked twice (a
                // wide translucent glow, then a thin bright core) with a glow at the end point.
                Path bolt=obtainPath(); bolt.moveTo(h.x,h.y);
                for(int i=1;i<=UtilityHazard.SEGMENTS;i++) bolt.lineTo(h.pointX(i),h.pointY(i));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8); paint.setColor(Color.argb(160,90,164,255));
                canvas.drawPath(bolt,paint); paint.setStrokeWidth(2.5f);
                paint.setColor(Color.rgb(229,247,255)); canvas.drawPath(bolt,paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(90,126,202,255));
                canvas.drawOval(h.endX-14,h.endY-3,h.endX+14,h.endY+3,paint);
            }else for(int i=0;i<=UtilityHazard.SEGMENTS;i++) {
                // Steam puffs fade with the point index and pulse over time. At i = 0 with wave 1
                // the alpha is 92 * 1.05 = 96.6, truncated to 96.
                float wave=.85f+(float)Math.sin(game.utilityTime*12-i*.7f)*.15f;
                paint.setColor(Color.argb((int)((92-i)*wave*1.05f),214,228,228));
                canvas.drawCircle(h.pointX(i),h.pointY(i),h.radius(i),paint);
            }
        }
    }

    private void drawFallingRocks(Canvas canvas) {
        for(FallingRock r:game.fallingRocks){
            if(!isWorldRangeVisible(r.x - 100, r.x + 100)) continue;
            // Before falling, five dust specks trickle down and wrap every 62 units. With 1.1
            // seconds of warning left, speck 0 starts at drop 0.
            if(r.warningRemaining>0) {
                paint.setColor(Color.argb(190,189,164,124));
                for(int i=0;i<5;i++){
                    float drop=((1.1f-r.warningRemaining)*80f+i*13f)%62;
                    canvas.drawCircle(r.x+(i-2)*5,r.y+drop,1.8f,paint);
                }
                continue;
            }
            if(r.landed) {
                // Landed rocks fade from alpha 220 as debrisRemaining runs down from 0.8. The
                // fragments spread from 0 to 34 units apart over the same time.
                paint.setColor(Color.argb((int)(r.debrisRemaining*220/.8f),130,112,87));
                float spread=(1-r.debrisRemaining/.8f)*34f;
                for(int i=0;i<5;i++) canvas.drawCircle(r.x+(i-2)*(5+spread),
                        r.y+r.radius-3-i%2*spread*.3f,3+i%3,paint);
                continue;
            }
            // Rotation is tied to the rock's y, so it spins as it falls without needing a separate
            // angle.
            canvas.save(); canvas.translate(r.x,r.y); canvas.rotate(r.y*.3f);
            float s=r.radius; Path stone=obtainPath(); stone.moveTo(-s,-s*.2f);
            stone.lineTo(-s*.65f,-s*.85f); stone.lineTo(s*.2f,-s); stone.lineTo(s*.9f,-s*.45f);
            stone.lineTo(s,s*.4f); stone.lineTo(s*.35f,s); stone.lineTo(-s*.7f,s*.7f); stone.close();
            paint.setColor(r.radius>22?Color.rgb(111,101,85):Color.rgb(88,86,81));
            canvas.drawPath(stone,paint);
            paint.setColor(Color.rgb(51,47,43)); paint.setStrokeWidth(2);
            canvas.drawLine(-s*.4f,-s*.6f,s*.1f,s*.05f,paint); canvas.drawLine(s*.1f,s*.05f,-s*.15f,s*.7f,paint);
            paint.setColor(Color.rgb(153,138,113)); canvas.drawLine(-s*.65f,-s*.65f,s*.15f,-s*.8f,paint);
            canvas.restore();
        }
    }

    private void drawStartSupport(Canvas canvas,boolean foreground){
        // The back support at x 584 is narrower (18 wide) than the foreground one at x 696 (23
        // wide). Both reach from the ceiling there down to 640.
        float support=foreground?696:584,ceiling=GameManager.ceilingBottomAt(support+9);
        paint.setColor(foreground?Color.rgb(67,50,35):Color.rgb(92,69,45));
        canvas.drawRect(support,ceiling,support+(foreground?23:18),640,paint);
        canvas.drawRect(support-(foreground?31:25),ceiling,support+(foreground?54:43),
                ceiling+(foreground?22:18),paint);
    }

    private void drawFloez(Canvas canvas) {
        // Nothing is drawn while reveal is zero or below, or when the post area is off-screen.
        float visibility=floez.reveal(); if(visibility<=0) return;
        if (!isWorldRangeVisible(floez.postX - 65, floez.postX + 88)) return;
        canvas.save();
        // Clip the bust to the side of the post it peeks out from.
        if(floez.direction>0) canvas.clipRect(floez.postX,0,floez.postX+100,720);
        else canvas.clipRect(floez.postX-77,0,floez.postX+23,720);
        // The bust slides down by up to 5 units as it fades out. Its alpha is visibility * 255,
        // and the paint alpha is reset to 255 afterwards.
        float x=floez.headX(), y=floez.headTop()+(1f-visibility)*5f;
        paint.setColorFilter(null); paint.setAlpha((int)(visibility*255));
        if(floez.lookDirection<0) canvas.scale(-1,1,x,y);
        canvas.drawBitmap(floezBust,null,obtainRect(x-24,y,x+24,y+51),paint);
        paint.setAlpha(255); canvas.restore();
    }

    private void drawForegroundSupports(Canvas canvas) {
        // Some timbers stand in front of the player and deliberately occlude him.
        drawStartSupport(canvas,true);
        // The first lamp hangs at 707.5, the centre of the 23-unit foreground start support at
        // 696.
        drawSupportLamp(canvas, 707.5f, GameManager.ceilingBottomAt(705) + 30);
        for(int x=180;x<4070;x+=420){
            // Front timbers sit 120 units right of each back-row prop, with the same skip rules
            // for a ceiling at 640 and the start zone 500 to 740.
            float support=x+120,ceiling=GameManager.ceilingBottomAt(support+11);
            if(ceiling>=640 || (support>=500&&support<=740)) continue;
            paint.setColor(Color.rgb(67,50,35));
            canvas.drawRect(support,ceiling,support+23,640,paint);
            canvas.drawRect(support-31,ceiling,support+54,ceiling+22,paint);
            drawSupportLamp(canvas, support+11.5f, ceiling + 30);
        }
    }

    private void drawSupportLamp(Canvas canvas, float x, float y) {
        // Lamps more than 60 units beyond either screen edge are skipped.
        if (x < cameraX - 60 || x > cameraX + getWidth() / scale + 60) return;
        timbers.lamp(canvas, x, y, game.utilityTime);
    }

    private void drawPlayer(Canvas canvas) {
        GameState state = game.state;
        // The shock pose replaces every other player drawing while it lasts.
        if (state.electricShockRemaining > 0) {
            drawElectricShock(canvas);
            return;
        }
        // During invulnerability the player is hidden on even 100 ms slices, giving a blink of
        // five times a second.
        if (System.currentTimeMillis() < state.invulnerableUntil
                && (System.currentTimeMillis() / 100) % 2 == 0) return;
        if (state.takingDynamite) {
            drawPickupPose(canvas); return;
        }
        richyRenderer.draw(canvas, state, System.currentTimeMillis());
    }

    private void drawElectricShock(Canvas canvas) {
        GameState state = game.state;
        // Full strength until the last 0.18 seconds, then fading. With 0.09 seconds left, power is
        // 0.5 and the halo alpha is 45.
        float power = Math.min(1f, state.electricShockRemaining / 0.18f);
        canvas.save();
        // Drawn around the player's feet centre. Negative x is mirrored when facing left, so the
        // pose is authored facing right.
        canvas.translate(state.playerX + 22, state.playerY + 68);
        if (!state.facingRight) canvas.scale(-1, 1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (90 * power), 100, 205, 255));
        canvas.drawOval(-34, -107, 34, 5, paint);
        paint.setColor(Color.argb((int) (235 * power), 14, 30, 45));
        canvas.drawRoundRect(-15, -76, 15, -31, 10, 10, paint);
        paint.setColor(Color.argb((int) (255 * power), 240, 252, 255));
        canvas.drawOval(-11, -96, 11, -74, paint);
        canvas.drawRoundRect(-7, -80, 7, -71, 3, 3, paint);
        paint.setColor(Color.argb((int) (255 * power), 17, 36, 52));
        canvas.drawCircle(-4, -86, 3, paint); canvas.drawCircle(5, -86, 3, paint);
        paint.setColor(Color.argb((int) (255 * power), 240, 252, 255));
        paint.setStrokeWidth(3);
        canvas.drawLine(0, -72, 0, -36, paint);
        canvas.drawLine(-11, -68, 11, -68, paint);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 4; i++) {
            canvas.drawArc(i - 12, i * 6 - 68, 12 - i, i * 6 - 54,
                    0, 180, false, paint);
        }
        canvas.drawOval(-9, -40, 9, -30, paint);
        canvas.drawLines(new float[]{
                -11, -67, -23, -76, -23, -76, -27, -90,
                11, -67, 23, -76, 23, -76, 27, -90,
                -6, -33, -14, -19, -14, -19, -9, -3,
                6, -33, 16, -18, 16, -18, 12, -3,
                -9, -3, -18, 0, 12, -3, 22, 0}, paint);
        paint.setColor(Color.argb((int) (220 * power), 124, 221, 255));
        Path bolt = obtainPath();
        bolt.moveTo(-30, -67); bolt.lineTo(-38, -57);
        bolt.lineTo(-29, -48); bolt.lineTo(-36, -37);
        bolt.moveTo(31, -55); bolt.lineTo(39, -44);
        bolt.lineTo(30, -34); bolt.lineTo(37, -23);
        canvas.drawPath(bolt, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    private void drawDynamiteCrate(Canvas canvas, float x, float y) {
        paint.setColor(Color.rgb(106,70,37)); canvas.drawRoundRect(x,y,x+32,y+24,2,2,paint);
        paint.setColor(Color.rgb(187,137,73)); canvas.drawRect(x+2,y+2,x+30,y+5,paint);
        canvas.drawRect(x+2,y+19,x+30,y+22,paint); paint.setColor(Color.rgb(174,48,34));
        canvas.drawRect(x+7,y+7,x+25,y+17,paint); text(canvas,"!",x+14,y+16,10,Color.WHITE);
    }

    private void drawPickupPose(Canvas canvas) {
        GameState gs = game.state; float t = gs.pickupElapsed;
        // Eight animated values, channels 1 to 8, give four joint positions relative to the feet
        // origin. The limbs below are stretched between them.
        float hipX = PickupMotion.value(t, 1), hipY = PickupMotion.value(t, 2);
        float kneeX = PickupMotion.value(t, 3), kneeY = PickupMotion.value(t, 4);
        float footX = PickupMotion.value(t, 5), footY = PickupMotion.value(t, 6);
        float handX = PickupMotion.value(t, 7), handY = PickupMotion.value(t, 8);
        canvas.save(); canvas.translate(gs.playerX + 22, gs.playerY + 72);
        if (!gs.facingRight) canvas.scale(-1, 1);
        // Photographed limb strips are scaled/rotated between shared joints.
        texturedLimb(canvas, hipX-4, hipY, -13, -13, 11, PICKUP_TROUSER);
        texturedLimb(canvas, -13, -13, -12, -4, 10, PICKUP_SHIN);
        texturedLimb(canvas,hipX,hipY,handX,handY,13,PICKUP_TROUSER);
        texturedLimb(canvas,handX,handY,9,-4,11,PICKUP_SHIN);
        canvas.drawBitmap(buddyOne, PICKUP_BOOT, obtainRect(-18,-9,-3,0), paint);
        canvas.drawBitmap(buddyOne, PICKUP_BOOT, obtainRect(4,-9,21,0), paint);
        texturedLimb(canvas,kneeX,kneeY+5,hipX,hipY,25,PICKUP_JACKET);
        canvas.drawBitmap(buddyOne, BUDDY_HEAD_SOURCE,
                obtainRect(kneeX-12, kneeY-25, kneeX+17, kneeY+3), paint);
        // The crate rests on the floor first, then follows the hand.
        if (t < PickupMotion.GRIP_TIME) drawDynamiteCrate(canvas,24,-24);
        else if (t < 1.48f) drawDynamiteCrate(canvas,footX-16,footY-12);
        // A mid joint between kneeX/kneeY and footX/footY, nudged 7 left and 9 down, splits the
        // sleeve into two strips.
        float midX = (kneeX + footX) * .5f - 7;
        float midY = (kneeY + footY) * .5f + 9;
        texturedLimb(canvas, kneeX - 4, kneeY + 7, midX, midY, 11, PICKUP_UPPER_SLEEVE);
        texturedLimb(canvas, midX, midY, footX, footY, 9, PICKUP_LOWER_SLEEVE);
        texturedLimb(canvas, footX - 2, footY - 1, footX + 3, footY + 3,
                7, PICKUP_HAND);
        canvas.restore();
    }

    private void texturedLimb(Canvas canvas, float ax, float ay, float bx, float by,
                              float width, Rect source) {
        // Each sampled strip deliberately overlaps the joint so rotation cannot reveal gaps.
        float dx = bx - ax, dy = by - ay, length = (float) Math.hypot(dx, dy);
        canvas.save(); canvas.translate(ax, ay);
        canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)) - 90f);
        // The strip runs 0.35 * width past each joint so neighbouring strips overlap at the
        // joints. The rounded clip softens those overlapping ends.
        RectF target = obtainRect(-width / 2, -width * .35f, width / 2, length + width * .35f);
        pickupPartClip.rewind();
        pickupPartClip.addRoundRect(target, width * .35f, width * .35f, Path.Direction.CW);
        canvas.clipPath(pickupPartClip);
        canvas.drawBitmap(buddyOne, source, target, paint);
        canvas.restore();
    }

    private void drawHealingItem(Canvas canvas,float x,float y,boolean visible,String letter,int color) {
        // Items draw a 40-unit rounded tile centred on (x, y), with the letter near the centre.
        if(!visible) return;
        paint.setColor(color); canvas.drawRoundRect(x-20,y-20,x+20,y+20,7,7,paint);
        text(canvas,letter,x-7,y+8,19,Color.WHITE);
    }

    private void drawForegroundSpeech(Canvas canvas) {
        // Render after foreground timbers so story speech remains fully legible.
        if(game.state.levelComplete) {
            drawSpeech(canvas,game.state.playerX+22,game.state.playerY-8,24,"Richy",
                    "Boah, wat is’ hier los?"); return;
        }
        if(!game.state.introComplete&&game.state.introElapsed-ComicIntro.WORLD_START>=0f&&game.state.introElapsed-ComicIntro.WORLD_START<9f) {
            // Intro dialogue covers seconds 0 to 9 after WORLD_START, switching speaker and
            // position at 4 seconds.
            boolean benne=game.state.introElapsed-ComicIntro.WORLD_START>=4f;
            drawSpeech(canvas,benne?760:650,550,24,benne?"Benne":"Richy",
                    benne?"zu Fritten Tina und lecker Pilsken?":"Was machen wir nachher?"); return;
        }
        if(game.state.introComplete&&game.state.benneCallRemaining>0){
            drawSpeech(canvas,game.state.playerX+22,game.state.playerY-8,32,null,"BENNE!"); return;
        }
        if(game.state.introComplete){
            String line=floez.speech();
            // Flöz speaks only while his head is at least 24 units inside the safe visible edges.
            if(line!=null&&floez.headX()>=cameraX+safeLeft/scale+24
                    &&floez.headX()<=cameraX+(getWidth()-safeRight)/scale-24)
            {drawSpeech(canvas,floez.headX(),floez.headTop(),21,"Flöz",line); return;}
            for(Saboteur saboteur:game.saboteurs){
                // Kobold lines run on a 12-second cycle: the electric one speaks during seconds 0
                // to 4, the steam one during 4 to 8. Stunned kobolds stay silent.
                float phase=saboteur.activityElapsed%12f;
                boolean statement=saboteur.electricity?phase<4f:phase>=4f&&phase<8f;
                // onScreen takes an Enemy, so a Saboteur is accepted here only because it is an
                // Enemy subtype.
                if(saboteur.stunnedRemaining==0&&statement&&onScreen(saboteur)){
                    drawSpeech(canvas,saboteur.x+saboteur.width/2f,saboteur.y-83,21,saboteur.name(),
                            saboteur.electricity?"Dat Licht mach ich wieder an!":
                                    "Ein bisschen Dampf muss sein!"); return;
                }
            }
            long now=System.currentTimeMillis();
            // The current speaker is dropped once its speech is over, it becomes hidden, or it
            // leaves the safe view.
            if(visibleDwarfSpeaker!=null&&(visibleDwarfSpeaker.speechRemaining<=0
                    ||!game.isEnemyVisible(visibleDwarfSpeaker,now)
                    ||!onScreen(visibleDwarfSpeaker))) visibleDwarfSpeaker=null;
            // A new speaker must have speech left, be visible, have finished 2 seconds of its
            // entrance and be on screen. The first match in list order wins.
            if(visibleDwarfSpeaker==null) for(Enemy enemy:game.enemies) {
                if(enemy.speechRemaining>0&&game.isEnemyVisible(enemy,now)
                        &&enemy.entranceElapsed>=2f&&onScreen(enemy)){
                    visibleDwarfSpeaker=enemy; break;
                }
            }
            if(visibleDwarfSpeaker!=null)
                drawSpeech(canvas,visibleDwarfSpeaker.x+visibleDwarfSpeaker.width/2f,
                        visibleDwarfSpeaker.y-73,21,null,visibleDwarfSpeaker.speech);
        }
    }

    /**
     * Overlap test between the enemy's x span and the visible world span inside the left and right
     * safe insets, converted to world units by scale.
     */
    private boolean onScreen(Enemy e){ return e.x+e.width>=cameraX+safeLeft/scale
            &&e.x<=cameraX+(getWidth()-safeRight)/scale; }

    private void drawSpeech(Canvas c,float x,float y,float fontSize,String name,String text) {
        // The renderer receives the visible world x range inside the safe insets so it can keep
        // bubbles on screen.
        speechBubbles.draw(c, x, y, fontSize, name, text, cameraX + safeLeft / scale,
                cameraX + (getWidth() - safeRight) / scale, 12);
    }

    private void drawLevelIntro(Canvas canvas) {
        if(game.state.introComplete) return;
        // rise goes from 0 to 1 over intro seconds 10 to 10.65. The floor gap around x 760 opens
        // by up to 40 units each side.
        float t=game.state.introElapsed-ComicIntro.WORLD_START, rise=clamp((t-10)/.65f,0,1);
        paint.setColor(Color.rgb(92,69,45));
        float crack=rise*40;
        canvas.drawRect(720,640,760-crack,720,paint);
        canvas.drawRect(760+crack,640,800,720,paint);
        canvas.drawBitmap(buddyOne,BUDDY_ONE_SOURCE,obtainRect(628,568,672,640),paint);
        // wreck runs from 0 to 1 over the next 1.4 seconds. The mirrored second figure drops by
        // wreck squared times 260, so its fall speeds up.
        float wreck=clamp((t-10.65f)/1.4f,0,1); canvas.save(); canvas.scale(-1,1,760,604);
        paint.setColorFilter(INTRO_FILTER);
        canvas.drawBitmap(buddyOne,BUDDY_ONE_SOURCE,obtainRect(738,568+wreck*wreck*260,782,640+wreck*wreck*260),paint);
        paint.setColorFilter(null); canvas.restore();
        // Eighteen dust particles fall along a quadratic curve between seconds 10 and 11.8.
        if(t>=10&&t<11.8f) {
            paint.setColor(Color.rgb(125,109,86));
            for(int i=0;i<18;i++){
                float x=720+i*5+(float)Math.sin(i*3)*(t-10)*35,y=640+(t-10)*(t-10)*80-(i%4*8);
                canvas.drawCircle(x,y,3+(i%4),paint);
            }
        }
    }

    private void drawIntroOverlay(Canvas canvas) {
        float t=game.state.introElapsed-ComicIntro.WORLD_START;
        // Fade from black over the first 0.8 seconds: alpha 255 at t = 0, about 128 at t = 0.4.
        if(t>=0&&t<.8f) {
            paint.setColor(Color.argb((int)((1f-t/.8f)*255),0,0,0));
            canvas.drawRect(0,0,getWidth(),getHeight(),paint);
        }
        // Sound and vibration fire once, at the first frame past second 9. Without a loaded sample
        // or a vibrator that part is skipped.
        if(t>=9&&!explosionPlayed) {
            explosionPlayed=true;
            if(introSound!=null&&explosionSoundReady)
                introSound.play(explosionSoundId,.8f,.8f,1,0,1);
            Vibrator vibrator=(Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator!=null&&vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createOneShot(250,VibrationEffect.DEFAULT_AMPLITUDE));
        }
        if(t>=9&&t<9.8f){
            // White flash at full strength until 9.15 seconds, fading out by 9.8 seconds.
            float alpha=1f-clamp((t-9.15f)/.65f,0,1);
            paint.setColor(Color.argb((int)(alpha*255),255,255,255));
            canvas.drawRect(0,0,getWidth(),getHeight(),paint);
        }
        // Keep skip away from side and status-bar cutouts.
        paint.setColor(Color.argb(210,20,24,25));
        // The skip button rectangle matches the hit test in onTouchEvent. That test only checks
        // the left edge in x, so it reaches to the right screen edge.
        canvas.drawRoundRect(getWidth()-safeRight-250,safeTop+16,
                getWidth()-safeRight-16,safeTop+80,12,12,paint);
        text(canvas,"Überspringen »",getWidth()-safeRight-230,safeTop+57,24,Color.WHITE);
    }

    private void drawHud(Canvas canvas) {
        // Text sizes are multiplied by display density while box and button geometry is not.
        float density=getResources().getDisplayMetrics().density;
        paint.setColor(Color.argb(185, 10, 14, 16));
        float leftEdge=safeLeft+16;
        float top=safeTop+14,right=getWidth()-safeRight;
        canvas.drawRoundRect(leftEdge,top,leftEdge+314,top+94,18,18,paint);
        text(canvas,"SOHLE 12",leftEdge+16,top+29,18*density,Color.rgb(229,154,58)); top+=40;
        paint.setColor(Color.rgb(55, 59, 59)); canvas.drawRoundRect(leftEdge+16, top, leftEdge + 236, top + 16, 8, 8, paint);
        // Bar width is 220 times the health fraction. Above 55% it is green, above 25% amber,
        // otherwise red. A fraction of 0.3 gives a 66-unit amber bar.
        float lifeFrac=game.state.health/(float)GameState.MAX_HEALTH; int cLife=lifeFrac>.55f?Color.rgb(78,176,92):lifeFrac>.25f?Color.rgb(225,158,45):Color.rgb(197,62,48);
        paint.setColor(cLife); canvas.drawRoundRect(leftEdge+16, top, leftEdge + 16 + lifeFrac*220, top + 16, 8, 8, paint);
        text(canvas,Integer.toString(game.state.health),leftEdge+250,top+17,14*density,Color.rgb(245, 232, 206)); top+=36;
        // One heart per possible life, grey for lives already lost.
        for (int i = 0; i < GameState.MAX_LIVES; i++) drawHeart(canvas, leftEdge + 27 + i * 31, top, i < game.state.lives ? Color.rgb(211, 65, 51) : Color.rgb(66,66,66));
        if(game.state.regenerationRemaining > 0) text(canvas,"+ REGEN",leftEdge+118,top+6,11*density,Color.rgb(176,157,104)); top+=44;
        String objective = !game.state.hasPickaxe
                ? "Auftrag: Spitzhacke am Start holen"
                : !game.steamValveClosed
                ? "Auftrag: Dampfventil am Ende der oberen Ebene schließen"
                : "Auftrag: Fahrstuhl erreichen";
        text(canvas, objective, leftEdge + 16, top, 12 * density, Color.rgb(229, 190, 122));
        float rightEdge = right - 104;
        paint.setColor(Color.argb(185, 10, 14, 16));
        canvas.drawRoundRect(rightEdge - 310, safeTop + 14, rightEdge, safeTop + 82, 18, 18, paint);
        String score = "PUNKTE  " + game.state.score;
        // The score is right-aligned by measuring its width at the same size before drawing it.
        text(canvas, score, rightEdge - measure(score, 15 * density) - 18, safeTop + 57,
                15 * density, Color.rgb(245, 232, 206));
        if (System.currentTimeMillis() < game.state.messageUntil || game.state.levelComplete) {
            // The banner is at most 620 px wide and shrinks to leave 180 px each side on narrow
            // screens.
            float bannerWidth = Math.min(getWidth() - 360, 620);
            paint.setColor(Color.argb(205, 18, 24, 27));
            canvas.drawRoundRect((getWidth() - bannerWidth) / 2f, 96 + safeTop,
                    (getWidth() + bannerWidth) / 2f, 148 + safeTop, 16, 16, paint);
            float width = measure(game.state.message, 18 * density);
            text(canvas, game.state.message, (getWidth() - width) / 2f,
                    131 + safeTop, 18 * density, Color.rgb(245, 232, 206));
        }
        // Control positions must stay in step with hitControl, which derives the same centres from
        // the same baseline and insets.
        float y=getHeight()-safeBottom-112;
        float controlLeft=safeLeft,controlRight=getWidth()-safeRight;
        drawButton(canvas, controlLeft + 108, y - BACK_BUTTON_RISE, 86, "◀");
        drawButton(canvas, controlLeft + 330, y, 86, "▶");
        float jumpX=controlRight-ACTION_COLUMN_RIGHT_OFFSET;
        drawButton(canvas, jumpX, y, JUMP_BUTTON_RADIUS, "↑");
        drawButton(canvas, jumpX, y - ACTION_COLUMN_SPACING, LIGHT_BUTTON_RADIUS, "☀");
        drawToolButton(canvas,jumpX-TOOL_LEFT_OFFSET,y-TOOL_RISE);
        drawButton(canvas, controlRight - 52, safeTop + 52, 34, "Ⅱ");
    }

    private void drawRecoveryStep(Canvas canvas, RectF p) {
        paint.setColor(Color.argb(160,15,16,15));
        canvas.drawOval(p.left-7,p.bottom-4,p.right+5,p.bottom+7,paint);
        Path slab=obtainPath(); slab.moveTo(p.left-18,p.top); slab.lineTo(p.right,p.top);
        slab.lineTo(p.right-7,p.bottom); slab.lineTo(p.left-9,p.bottom-3); slab.close();
        paint.setColor(Color.rgb(111,99,79)); canvas.drawPath(slab,paint);
        paint.setColor(Color.rgb(192,179,145)); canvas.drawRect(p.left-13,p.top,p.right,p.top+4,paint);
        paint.setColor(Color.rgb(231,190,76));
        // Hazard stripes every 14 units, each 7 wide and clamped 2 units short of the right edge.
        for(float x=p.left+2;x<p.right-4;x+=14) canvas.drawRect(x,p.top+4,Math.min(x+7,p.right-2),p.top+8,paint);
    }

    private void drawToolButton(Canvas canvas, float centerX, float centerY) {
        boolean lightMode=game.canSwitchOffPower(); boolean valveMode=game.canCloseSteamValve();
        // Draws an empty standard button, then the mode icon over it in stroke style.
        drawButton(canvas,centerX,centerY,ACTION_BUTTON_RADIUS,"");
        paint.setColor(Color.rgb(248,231,192)); paint.setStrokeWidth(5); paint.setStyle(Paint.Style.STROKE);
        if(valveMode){
            canvas.drawCircle(centerX,centerY-10,23,paint); canvas.drawLine(centerX-23,centerY-10,centerX+23,centerY-10,paint);
            canvas.drawLine(centerX,centerY-33,centerX,centerY+13,paint);
        }else if(lightMode){
            canvas.drawArc(centerX-22,centerY-32,centerX+22,centerY+12,-50,280,false,paint);
            canvas.drawLine(centerX,centerY-38,centerX,centerY-8,paint);
        }else{
            // Without an operational switch, the pickaxe becomes the environmental tool.
            canvas.drawLine(centerX-15,centerY+15,centerX+16,centerY-30,paint);
            Path blade=obtainPath(); blade.moveTo(centerX-15,centerY-22);
            blade.quadTo(centerX+12,centerY-42,centerX+33,centerY-5); canvas.drawPath(blade,paint);
        }
        // Centre alignment applies only to the label and is set back to LEFT for the other text()
        // callers.
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
        text(canvas,lightMode?"Strom aus":valveMode?"Dampf aus":"Schlagen",centerX,centerY+44,18,Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawButton(Canvas canvas, float cx, float cy, float radius, String label) {
        paint.setColor(Color.argb(185, 23, 30, 32));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3);
        paint.setColor(Color.argb(200, 229, 154, 58)); canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
        // Labels longer than two characters use size 23, others 38. The baseline is 13 px below
        // centre.
        text(canvas, label, cx, cy + 13, label.length() > 2 ? 23 : 38, Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawHeart(Canvas canvas, float x, float y, int color) {
        // Heart built from four cubic curves, from the bottom tip at y + 10 up to lobes topping at
        // y - 15.
        Path path = obtainPath(); path.moveTo(x, y + 10);
        path.cubicTo(x - 19, y - 1, x - 14, y - 15, x - 6, y - 15);
        path.cubicTo(x - 2, y - 15, x, y - 11, x, y - 8);
        path.cubicTo(x, y - 11, x + 2, y - 15, x + 6, y - 15);
        path.cubicTo(x + 14, y - 15, x + 19, y - 1, x, y + 10); path.close();
        paint.setColor(color); canvas.drawPath(path, paint);
    }

    /**
     * Clearing touches and the flags keeps a finger still down from a skip press from moving the
     * player.
     */
    public void skipIntro() { game.finishIntro(); touches.clear(); left=false; right=false; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action=event.getActionMasked();
        // During the intro only a first-finger press inside the skip area does anything. All
        // events are still consumed.
        if(!game.state.introComplete) {
            if(action==MotionEvent.ACTION_DOWN&&event.getX()>=getWidth()-safeRight-250
                    &&event.getY()>=safeTop+16&&event.getY()<=safeTop+80) skipIntro();
            return true;
        }
        int i=event.getActionIndex();
        // A press records input and maps its pointer to a control. Jump, flashlight, tool and
        // pause trigger once on press, while left and right count as held until release.
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN) {
            game.recordInput();
            int id=event.getPointerId(i); Control c=hitControl(event.getX(i),event.getY(i));
            touches.put(id,c); if(c==Control.JUMP) game.jump();
            if(c==Control.FLASHLIGHT) game.flashlight();
            if(c==Control.TOOL) game.useTool();
            if(c==Control.PAUSE&&listener!=null) listener.onPauseRequested();
        } else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP)
            touches.remove(event.getPointerId(i));
        else if(action==MotionEvent.ACTION_CANCEL) touches.clear();
        // Movement flags are derived from all pointers still down, so lifting one of two fingers
        // on the same direction keeps moving.
        left=touches.containsValue(Control.LEFT); right=touches.containsValue(Control.RIGHT);
        return true;
    }

    private Control hitControl(float x, float y) {
        float baseline = getHeight() - safeBottom - 112;
        float controlLeft = safeLeft, controlRight = getWidth() - safeRight;
        float jumpX = controlRight - ACTION_COLUMN_RIGHT_OFFSET;
        // Checks run in order and the first match wins. Touch radii are larger than the drawn
        // radii: left and right 105 against 86, jump 96 against 82, flashlight 72 against 56, tool
        // 86 against 68, pause 52 against 34.
        if(distance(x,y,controlLeft+108,baseline-BACK_BUTTON_RISE)<105) return Control.LEFT;
        if(distance(x,y,controlLeft+330,baseline)<105) return Control.RIGHT;
        if(distance(x,y,jumpX,baseline)<JUMP_BUTTON_RADIUS+14) return Control.JUMP;
        if(distance(x,y,jumpX,baseline-ACTION_COLUMN_SPACING)<LIGHT_BUTTON_RADIUS+16) return Control.FLASHLIGHT;
        if(distance(x,y,jumpX-TOOL_LEFT_OFFSET,baseline-TOOL_RISE)<ACTION_TOUCH_RADIUS)
            return Control.TOOL;
        if(distance(x,y,controlRight - 52,safeTop+52)<52) return Control.PAUSE;
        return Control.NONE;
    }

    /**
     * Draws with the shared paint's current alignment, and leaves the colour and size changed for
     * later calls.
     */
    private void text(Canvas canvas,String label,float x,float y,float size,int color) {
        paint.setColor(color); paint.setTextSize(size); canvas.drawText(label,x,y,paint);
    }
    /**
     * Sets the same text size that text() will use, so the width matches what is drawn.
     */
    private float measure(String label,float size) { paint.setTextSize(size); return paint.measureText(label); }
    private static float distance(float ax,float ay,float bx,float by){return (float)Math.hypot(ax-bx,ay-by);}
    /**
     * When max is below min, min wins. A view wider than the world gives a negative upper bound,
     * so cameraX becomes 0.
     */
    private static float clamp(float value,float min,float max){return Math.max(min,Math.min(max,value));}
}
