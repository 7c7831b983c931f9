/*
 * Runs and draws one playable chapter level as an Android view. Each onDraw runs a number of fixed
 * simulation steps on a ChapterLevel, then paints the scrolled room in a world space 720 units
 * high, then Richy's speech bubble, then a HUD with on-screen controls in raw pixels. Touch and
 * key handlers write shared input state (the fingers map and keyLeft/keyRight), which the next
 * frame's update reads; they also call jump, interact or dismiss on the level directly. The frame
 * loop re-posts itself only while unpaused and focused. The first frame that finds the level
 * complete or lost pauses the view and reports the score to the listener once.
 */
package com.evlevia.talesfromthedeep.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.evlevia.talesfromthedeep.CharacterArt;
import com.evlevia.talesfromthedeep.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChapterLevelView extends View {
    private static final int GOLD = Color.rgb(224, 175, 92), WHITE = Color.rgb(225, 229, 214),
            DARK = Color.rgb(16, 23, 25), RED = Color.rgb(204, 91, 67);
    private final ChapterLevel level;
    private final RichyRenderer richy;
    private final Bitmap floez;
    private final SpeechBubbleRenderer speech = new SpeechBubbleRenderer();
    private final Bitmap masonry = new PumpMasonry().create();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final FixedStepClock clock = new FixedStepClock();
    /**
     * Maps each touching pointer id to the index of the button under it, or -1 when it is on no
     * button. Movement only asks whether some pointer holds 0 (left) or 1 (right), so two fingers
     * on one button count once.
     */
    private final Map<Integer, Integer> fingers = new HashMap<>();
    /**
     * Hit areas for the six controls: 0 left, 1 right, 2 jump, 3 action, 4 pause, 5 light.
     * control() refills them on every HUD draw, so they stay empty and match no touch until the
     * first frame has been drawn.
     */
    private final RectF[] buttons = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private GameView.Listener listener;
    private boolean paused, keyLeft, keyRight, reported, lightOn;
    /**
     * scale converts world units to pixels, width is the visible world width, and camera is the
     * world x of the view's left edge; onDraw recomputes all three every frame.
     */
    private float scale = 1, camera, width = 1280;
    private int insetLeft, insetRight, insetTop, insetBottom;
    public ChapterLevelView(Context c, int n, QuestInventory q, int score) {
        // The level is built from the chapter number, the carried inventory and the score so far,
        // and getQuestInventory hands back the level's inventory.
        super(c); level = new ChapterLevel(n, q, score); richy = new RichyRenderer(BitmapFactory.decodeResource(getResources(), R.drawable.kumpel_1_base));
        floez = CharacterArt.loadFloez(getResources()); setFocusableInTouchMode(true);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
    public void setListener(GameView.Listener listener) { this.listener = listener; }
    public QuestInventory getQuestInventory() { return level.inventory; }
    /**
     * Dropping held inputs and resetting the clock means a resume neither moves Richy from a stale
     * press nor simulates the paused time. invalidate draws one frame, and onDraw only keeps the
     * loop going once paused is false again.
     */
    public void setPaused(boolean value) { paused = value; clear(); clock.reset(); invalidate(); }
    private void clear() { fingers.clear(); keyLeft = false; keyRight = false; }
    /**
     * Requesting focus lets the view receive key events, and requesting insets fills the inset
     * fields before layout.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); requestApplyInsets(); requestFocus(); clock.reset(); }
    @Override protected void onDetachedFromWindow() { clear(); clock.reset(); super.onDetachedFromWindow(); }
    /**
     * Key-up events sent while the window is unfocused would never arrive, so all held input is
     * dropped. The frame loop stopped posting while focus was lost, so invalidate restarts it when
     * focus comes back.
     */
    @Override public void onWindowFocusChanged(boolean value) {
        super.onWindowFocusChanged(value);
        clear();
        clock.reset();
        if (value) invalidate();
    }
    /**
     * Stores the system insets. Both the world and the HUD are offset by them, and the insets are
     * returned unchanged.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets value) {
        insetLeft = value.getSystemWindowInsetLeft(); insetRight = value.getSystemWindowInsetRight();
        insetTop = value.getSystemWindowInsetTop(); insetBottom = value.getSystemWindowInsetBottom(); return value;
    }
    @Override protected void onDraw(Canvas canvas) {
        // The world is 720 units tall. On a 1080-pixel area with no insets, scale is 1.5, so a
        // 2400-pixel width shows 1600 world units. The .1 floor keeps width finite while the view
        // has no height yet.
        super.onDraw(canvas); scale = Math.max(.1f, (getHeight()-insetTop-insetBottom)/720f);
        width = (getWidth()-insetLeft-insetRight)/scale;
        // Fixed 60 Hz simulation steps, catching up on the elapsed frame time
        if (!paused && hasWindowFocus()) for (int i=clock.advance(System.nanoTime()); i>0; i--) {
            // Left or right counts as held when its key flag is set or when any finger rests on
            // button 0 or 1.
            level.update(FixedStepClock.STEP_SECONDS, keyLeft||fingers.containsValue(0), keyRight||fingers.containsValue(1));
        } else clock.reset();
        // Aims to keep Richy at 40% of the screen, clamped so the view never leaves the room. For
        // a room 2400 wide with width 1280, the limit is 1120; level.x 1000 gives 1000 - 512 =
        // 488. A room narrower than the screen keeps camera at 0.
        camera = Math.max(0, Math.min(Math.max(0, level.rooms[level.room].width-width), level.x-width*.40f));
        // The room is drawn under both the scale and the camera shift. The speech bubble keeps
        // only the scale and subtracts camera itself. The HUD is drawn after both restores, in
        // plain pixels.
        canvas.drawColor(DARK); canvas.save(); canvas.translate(insetLeft, insetTop); canvas.scale(scale, scale);
        canvas.save(); canvas.translate(-camera, 0); drawRoom(canvas); canvas.restore();
        drawRichySpeech(canvas); canvas.restore(); hud(canvas);
        // The reported flag makes the listener fire once. setPaused(true) also stops the loop,
        // because the check below then fails.
        if (!reported && (level.complete||level.gameOver)) { reported=true; setPaused(true);
            if (listener != null) {
                if (level.complete) {
                    listener.onLevelComplete(level.score);
                } else {
                    listener.onGameOver(level.score);
                }
            }
        }
        if (!paused && hasWindowFocus()) postInvalidateOnAnimation();
    }
    /**
     * These helpers all share one Paint and overwrite its color, and box also forces fill style.
     * Any code that changes text align, style or shader must set it back afterwards.
     */
    private void box(Canvas c,float l,float t,float r,float b,int color){paint.setColor(color);paint.setStyle(Paint.Style.FILL);c.drawRect(l,t,r,b,paint);}
    private void line(Canvas c,float x1,float y1,float x2,float y2,float w,int color){paint.setColor(color);paint.setStrokeWidth(w);c.drawLine(x1,y1,x2,y2,paint);}
    private void text(Canvas c,String t,float x,float y,float size,int color){paint.setColor(color);paint.setTextSize(size);c.drawText(t,x,y,paint);}
    /**
     * wrap breaks lines greedily: each word is added while the measured line fits max, and
     * otherwise the line so far is drawn and y moves down by 1.35 times the size. A single word
     * wider than max still gets its own line unbroken.
     */
    private void circle(Canvas c,float x,float y,float r,int color){paint.setColor(color);c.drawCircle(x,y,r,paint);}    private void wrap(Canvas c,String value,float x,float y,float max,float size,int color){paint.setTextSize(size);String[] words=value.split(" ");String current="";for(String word:words){String test=current.isEmpty()?word:current+" "+word;if(paint.measureText(test)>max&&!current.isEmpty()){text(c,current,x,y,size,color);y+=size*1.35f;current=word;}else current=test;}text(c,current,x,y,size,color);}
    /**
     * Paints the current room back to front: wall, supports, beams, floor, lamps, props, sites,
     * door figure, darkness, torch glow and Richy last. The ceiling line top is 255 in chapter 2
     * room 4 and 165 everywhere else.
     */
    private void drawRoom(Canvas c){ int w=level.rooms[level.room].width; int top=level.number==2&&level.room==4?255:165; box(c,0,120,w,550,Color.rgb(28,24,20));
        // The masonry bitmap is tiled across the room and clipped between the ceiling and the
        // floor at 550. A dark translucent box is then drawn over it to dim it.
        paint.setColor(Color.WHITE);c.save();c.clipRect(0,top,w,550);for(int x=0;x<w;x+=masonry.getWidth())c.drawBitmap(masonry,x,-80,paint);c.restore(); box(c,0,120,w,550,Color.argb(145,20,14,9));
        for(int x=0;x<w;x+=52){line(c,x,top+12,x+43,top+8,14,Color.rgb(67,48,29));for(int y=top+38;y<545;y+=34)line(c,x,y,x+44,y-3,3,Color.rgb(64,52,37));}
        for(int x=70;x<w;x+=230){Path p=new Path();p.moveTo(x,550);p.lineTo(x,top+83);p.quadTo(x+8,top+6,x+82,top);p.lineTo(x+216,top);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(17);paint.setColor(Color.rgb(35,34,30));c.drawPath(p,paint);paint.setStrokeWidth(3);paint.setColor(Color.rgb(109,83,46));c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);for(int y=top+92;y<530;y+=108){box(c,x-12,y,x+13,y+12,Color.rgb(69,62,47));circle(c,x-5,y+6,2,GOLD);}}
        for(int i=0;i<3;i++){float y=top+40+i*28;line(c,0,y,w,y,13-i*2,Color.rgb(75,62,41));line(c,0,y-4,w,y-4,2,Color.rgb(146,109,54));for(int x=155;x<w;x+=350){box(c,x-5,y-12,x+7,y+12,Color.rgb(107,87,56));circle(c,x,y-8,2,GOLD);}}
        for(int i=0;i<4;i++)for(int x=0;x<w;x+=160){Path p=new Path();p.moveTo(x,top+111+i*8);p.quadTo(x+80,top+134+i*8,x+160,top+111+i*8);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3);paint.setColor(Color.rgb(55+i*8,40+i*5,24));c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);}
        box(c,0,550,w,720,Color.rgb(37,31,24)); line(c,0,550,w,550,5,Color.rgb(113,89,52));
        for(int x=0;x<w;x+=65)line(c,x,570,x+27,610,7,Color.rgb(58,44,29));line(c,0,576,w,576,4,Color.rgb(117,104,77));line(c,0,602,w,602,4,Color.rgb(88,77,58));
        // Lamps stand every 490 units starting at 310. In chapter 2 they are always lit; in other
        // chapters they are lit only once power is on.
        for(int x=310;x<w;x+=490)lamp(c,x,top+130,level.number==2||level.power);
        // A positive obstacleX marks a crate in the way, drawn with an up arrow to hint at jumping
        // over it.
        float obstacle=level.obstacleX(); if(obstacle>0){crate(c,obstacle,550,70,40); text(c,"\u2191",obstacle+25,490,25,GOLD);}
        if(level.number==2&&level.room==0){for(int i=0;i<12;i++){float x=2370+(i%4)*49;float y=540-(i/4)*62;int shade=i%3;box(c,x,y-55,x+67,y,Color.rgb(87-shade*7,78-shade*6,62));}line(c,2350,355,2540,550,18,Color.rgb(106,77,43));} 
        // Steam puffs sway with a sine of elapsed time and grow with i. They appear only while the
        // valve is open and the level reports active steam.
        if(level.number==2&&level.room==1){line(c,1365,312,1365,360,17,Color.rgb(110,126,116)); if(!level.valveClosed){text(c,"LEITUNG DEFEKT",1190,275,18,GOLD); if(level.steamActive()){for(int i=0;i<10;i++)circle(c,1365+(float)Math.sin(level.elapsed*5+i)*12,370+i*17,10+i,Color.argb(110,200,213,198));}}}
        if(level.number==2&&level.room==4){conveyor(c,480,1200);crate(c,1190,550,140,68);box(c,1210,453,1250,482,Color.rgb(143,145,127));line(c,1215,449,1245,449,3,WHITE);box(c,1270,444,1284,482,Color.rgb(63,101,78));}
        if(level.number==2&&level.room==5)for(int x=330;x<1900;x+=410){crate(c,x,550,115,76);crate(c,x+8,474,94,62);}
        furnishings(c);
        // Sites are drawn only in the current room and within 120 units of the visible span, which
        // skips off-screen work.
        for(ChapterLevel.Site s:level.sites) if(s.room==level.room&&s.x>camera-120&&s.x<camera+width+120)drawSite(c,s);
        // The figure shows in chapter 2 room 1, or in room 0 once power is on in other chapters.
        // Progress reaches 1 within 130 units of the door and 0 beyond 300; at 215 away it is
        // 85/170 = 0.5. The figure then slides 15 units out of the clipped doorway.
        float doorX=level.number==2?2100:650; if(level.number==2?level.room==1:level.room==0&&level.power){float progress=Math.max(0,Math.min(1,(300-Math.abs(level.x-doorX))/170));c.save();c.clipRect(doorX-20,455,doorX+50,550);rect.set(doorX-45+progress*30,475,doorX+20+progress*30,543);paint.setColor(Color.WHITE);c.drawBitmap(floez,null,rect,paint);c.restore();box(c,doorX-30,425,doorX-9,550,Color.rgb(81,67,46));}
        // The darkening box spans camera to camera+width because it is drawn in camera-shifted
        // coordinates, so it covers exactly the visible area.
        if(level.number==3&&!level.power)box(c,camera,120,camera+width,550,Color.argb(85,7,5,3));
        // The torch glow sits 115 units ahead of Richy when he faces right and 70 behind his x
        // when he faces left. The shader is cleared afterwards, since the shared paint would tint
        // later fills.
        if(lightOn){float x=level.x+(level.actor.facingRight?115:-70);paint.setShader(new RadialGradient(x,465,180,new int[]{Color.argb(95,255,217,139),0},null,Shader.TileMode.CLAMP));c.drawCircle(x,465,180,paint);paint.setShader(null);}
        // While invulnerable, Richy is drawn only on even tenths of a second, which makes him
        // blink five times per second.
        if(level.invulnerable==0||(int)(level.elapsed*10)%2==0)richy.draw(c,level.animation(),(long)(level.elapsed*1000));
    }
    /**
     * A lit lamp adds a radial glow 245 units across, fading at 45% and fully at the edge. The
     * bulb itself is drawn warm or dull depending on on.
     */
    private void lamp(Canvas c,float x,float y,boolean on){if(on){paint.setShader(new RadialGradient(x,y+35,245,new int[]{Color.argb(92,255,169,49),Color.argb(30,211,112,21),0},new float[]{0,.45f,1},Shader.TileMode.CLAMP));c.drawCircle(x,y+35,245,paint);paint.setShader(null);}line(c,x,y-32,x,y-10,3,Color.rgb(94,79,51));box(c,x-17,y-12,x+17,y-4,Color.rgb(26,27,23));paint.setColor(on?Color.rgb(255,222,139):Color.rgb(69,60,40));c.drawOval(x-12,y-4,x+12,y+24,paint);for(int i=-1;i<=1;i++)line(c,x+i*9,y-4,x+i*7,y+23,2,Color.rgb(63,47,27));line(c,x-13,y+12,x+13,y+12,2,Color.rgb(63,47,27));}
    /**
     * Draws a belt from l to r with slats every 48 units and legs every 165 units.
     */
    private void conveyor(Canvas c,int l,int r){box(c,l,493,r,531,Color.rgb(56,50,37));line(c,l,490,r,490,8,Color.rgb(125,101,58));for(int x=l;x<r;x+=48){line(c,x,501,x+30,501,5,Color.rgb(143,116,71));line(c,x,516,x+30,516,4,Color.rgb(26,24,20));}for(int x=l+20;x<r;x+=165)line(c,x,530,x,550,11,Color.rgb(60,60,48));}
    /**
     * Fixed props for particular chapter and room pairs. Positions are absolute room coordinates.
     */
    private void furnishings(Canvas c){
        if(level.number==2&&level.room==2){conveyor(c,1090,1530);crate(c,2250,550,105,78);text(c,"FÖRDERSTRECKE · ABZWEIG 11",1140,330,18,GOLD);}        if(level.number==2&&level.room==3){for(int i=0;i<5;i++){float x=530+i*120;line(c,x,389,x+24,478,7,Color.rgb(139,102,55));line(c,x-25,395,x+30,383,9,Color.rgb(150,151,127));}crate(c,600,550,135,55);crate(c,1080,550,90,60);}
        // The panels stand at 360 and 710, so x/350 numbers them 1 and 2.
        if(level.number==3&&level.room==2)for(int x=360;x<1000;x+=350){box(c,x,365,x+205,515,Color.rgb(65,70,58));for(int i=0;i<3;i++){box(c,x+12+i*64,380,x+67+i*64,469,Color.rgb(30,34,29));circle(c,x+40+i*64,490,5,GOLD);}line(c,x+100,365,x+100,287,8,Color.rgb(59,46,27));text(c,"RELAIS / "+(x/350),x+13,350,16,GOLD);}
        // The gauge is shifted 130 units right by the canvas transform, so its coordinates read as
        // if it stood at 965–1075.
        if(level.number==3&&level.room==2){c.save();c.translate(130,0);box(c,965,361,1075,487,Color.rgb(47,46,36));circle(c,1020,440,27,Color.rgb(128,117,83));circle(c,1020,440,14,DARK);for(int i=0;i<10;i++){double a=i*Math.PI/5;circle(c,1020+(float)Math.cos(a)*21,440+(float)Math.sin(a)*21,3,WHITE);}line(c,982,383,1057,383,13,Color.rgb(26,27,23));Path p=new Path();p.moveTo(1058,389);p.cubicTo(1120,540,947,537,989,480);paint.setColor(Color.rgb(25,24,20));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4);c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);c.restore();}        if(level.number==3&&level.room==1){line(c,450,390,1580,390,6,Color.rgb(159,124,57));for(int x=450;x<1600;x+=190)line(c,x,390,x,425,5,Color.rgb(159,124,57));text(c,"NOTVERSORGUNG · LICHT / MELDUNG / TELEFON",700,350,18,GOLD);}
    }
    /**
     * Crates are positioned by their bottom edge, so passing 550 stands them on the floor.
     */
    private void crate(Canvas c,float x,float bottom,float w,float h){float top=bottom-h;box(c,x,top,x+w,bottom,Color.rgb(103,79,48));line(c,x+5,top+5,x+w-5,bottom-5,4,Color.rgb(156,123,74));line(c,x+w-5,top+5,x+5,bottom-5,4,Color.rgb(66,53,35));}
    /**
     * Any line wider than 118 at size 13 that contains a space is split at its last space into two
     * lines. Each line is then drawn at 17, scaled down to fit 118; a line measuring 150 becomes
     * about 13.4. A green sign gets a white (-1) board and green text.
     */
    private void sign(Canvas c,float x,float y,String[] text,boolean green){List<String> list=new ArrayList<>();for(String s:text){paint.setTextSize(13);if(paint.measureText(s)>118&&s.contains(" ")){int i=s.lastIndexOf(' ');list.add(s.substring(0,i));list.add(s.substring(i+1));}else list.add(s);}String[] lines=list.toArray(new String[0]);float height=9+lines.length*21;box(c,x-70,y-2,x+70,y+height+2,Color.rgb(57,51,37));box(c,x-68,y,x+68,y+height,green?-1:Color.rgb(224,204,152));paint.setTextAlign(Paint.Align.CENTER);for(int i=0;i<lines.length;i++){paint.setTextSize(17);if(paint.measureText(lines[i])>118)paint.setTextSize(17*(118/paint.measureText(lines[i])));text(c,lines[i],x,y+20+i*21,paint.getTextSize(),green?Color.rgb(20,126,57):Color.rgb(42,42,28));}paint.setTextAlign(Paint.Align.LEFT);circle(c,x-63,y+height/2,2,Color.rgb(101,96,76));circle(c,x+63,y+height/2,2,Color.rgb(101,96,76));}
    /**
     * The site id picks the valve kind: valve is steam, airValve is air, and anything else is
     * cooling. Each kind reads its own closed flag from the level.
     */
    private void drawValve(Canvas c,ChapterLevel.Site s){float x=s.x;boolean steam=s.id.equals("valve"),air=s.id.equals("airValve"),closed=steam?level.valveClosed:air?level.airClosed:level.coolingClosed;int iron=Color.rgb(117,117,99),dark=Color.rgb(49,52,44);
        // Each kind has its own pipe height and thickness. The horizontal run ends at 1365 for
        // steam and 1250 for the others.
        float y=steam?240:air?195:285;float actualMouth=steam?1365:1250;float diameter=steam?38:air?22:28;
        line(c,x,y,actualMouth,y,diameter+6,dark);line(c,x,y,actualMouth,y,diameter,iron);line(c,x,y-diameter*.30f,actualMouth,y-diameter*.30f,3,Color.rgb(188,166,119));
        line(c,x,y,x,530,diameter+6,dark);line(c,x,y,x,530,diameter,iron);line(c,x-diameter*.28f,y,x-diameter*.28f,530,3,Color.rgb(177,161,122));
        // Only steam drops a pipe down to 358 at its mouth. The handwheel is turned 45 degrees
        // about its hub when closed, and the ZU/AUF label repeats the state in text.
        if(steam){line(c,actualMouth,y,actualMouth,358,42,dark);line(c,actualMouth,y,actualMouth,358,34,iron);}        for(int ring:new int[]{378,491}){box(c,x-32,ring-8,x+32,ring+8,dark);box(c,x-34,ring-5,x+34,ring+3,iron);for(int t=-27;t<=27;t+=18){box(c,x+t,ring-12,x+t+5,ring-5,Color.rgb(186,169,129));box(c,x+t,ring+3,x+t+5,ring+11,dark);}}        paint.setShader(new RadialGradient(x-10,425,58,new int[]{Color.rgb(187,171,132),iron,dark},null,Shader.TileMode.CLAMP));c.drawOval(x-38,392,x+38,480,paint);paint.setShader(null);        for(int spoke=0;spoke<8;spoke++){double a=spoke*Math.PI/4;circle(c,x+(float)Math.cos(a)*30,436+(float)Math.sin(a)*35,3,Color.rgb(208,186,138));}c.save();c.rotate(closed?45:0,x,436);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(10);paint.setColor(Color.rgb(75,30,19));c.drawCircle(x+2,438,43,paint);paint.setStrokeWidth(7);paint.setColor(Color.rgb(207,79,39));c.drawCircle(x,436,43,paint);paint.setStyle(Paint.Style.FILL);for(int spoke=0;spoke<6;spoke++){double a=spoke*Math.PI/3;line(c,x,436,x+(float)Math.cos(a)*39,436+(float)Math.sin(a)*39,5,Color.rgb(189,70,34));}circle(c,x,436,11,dark);circle(c,x-2,434,7,Color.rgb(194,158,92));c.restore();        float labelX=x-85;box(c,labelX,322,x+85,350,steam?Color.rgb(213,59,40):air?Color.rgb(219,204,157):Color.rgb(111,172,187));paint.setTextAlign(Paint.Align.CENTER);text(c,steam?"Dampfleitung":air?"Druckluft":"Kühlwasser",x,342,17,Color.BLACK);text(c,closed?"ZU":"AUF",x,517,14,GOLD);paint.setTextAlign(Paint.Align.LEFT);}
    /**
     * The sign colours, frame, shower head and pull cord are fixed offsets around x.
     */
    private void drawShower(Canvas c,float x){int danger=Color.rgb(33,119,73),iron=Color.rgb(224,229,213);
        box(c,x-62,345,x+62,550,Color.rgb(101,115,105));box(c,x-54,353,x+54,542,Color.rgb(48,65,59));
        for(int offset:new int[]{-62,55})box(c,x+offset,345,x+offset+7,550,iron);
        box(c,x-62,345,x+62,375,iron);box(c,x-62,531,x+62,546,iron);
        for(int i=-55;i<57;i+=22){line(c,x+i,347,x+i-9,373,7,danger);line(c,x+i,533,x+i-5,544,5,danger);}
        line(c,x,377,x,394,8,Color.LTGRAY);box(c,x-22,393,x+22,401,iron);
        line(c,x+40,380,x+40,444,3,Color.LTGRAY);circle(c,x+40,450,7,danger);
        box(c,x-38,281,x+38,336,danger);box(c,x+17,290,x+23,314,Color.WHITE);box(c,x+8,299,x+32,305,Color.WHITE);line(c,x-19,287,x-19,294,4,Color.WHITE);
        line(c,x-29,295,x-9,295,4,Color.WHITE);circle(c,x-19,309,4,Color.WHITE);line(c,x-19,314,x-19,326,6,Color.WHITE);
        for(int i=0;i<3;i++)circle(c,x-28+i*9,301,1.5f,Color.WHITE);paint.setTextAlign(Paint.Align.CENTER);text(c,"NOTDUSCHE",x,270,17,WHITE);paint.setTextAlign(Paint.Align.LEFT);
        // Water streaks fall at 180 units per second and wrap within a 122-unit band while the
        // shower runs. drawSite checks branches in order: doorway (a target or the exit), overview
        // board, c-plus-digit circuit switch, notice, valves, shower, crowbar and key (only while
        // not yet taken), radio, aid kit, then a generic panel. A circuit digit must be 0–2 for
        // the ABC letter. The marker shows when the site is the same object that nearby() returns.
        if(level.showerRemaining>0)for(int i=0;i<24;i++){float y=406+((i*19+level.elapsed*180)%122);float dx=(i%7)*12;line(c,x-38+dx,y,x-39+dx,y+9,2,Color.argb(165,159,213,226));}}    private void drawSite(Canvas c,ChapterLevel.Site s){if(s.target>=0||s.id.equals("exit")){Path p=new Path();p.moveTo(s.x-55,550);p.lineTo(s.x-55,422);p.cubicTo(s.x-55,355,s.x+55,355,s.x+55,422);p.lineTo(s.x+55,550);p.close();paint.setColor(Color.rgb(10,9,7));c.drawPath(p,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(9);paint.setColor(Color.rgb(106,87,53));c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);line(c,s.x-24,550,s.x-13,454,3,Color.rgb(94,81,59));line(c,s.x+29,550,s.x+13,454,3,Color.rgb(94,81,59));if(s.id.equals("exit"))for(int i=-2;i<=2;i++){float left=s.x+i*18;line(c,left,403,left,545,5,Color.rgb(111,99,71));}if(s.id.equals("exit"))line(c,s.x-48,465,s.x+48,465,8,GOLD);boolean green=level.number==3&&(s.target==3||s.id.equals("exit"));sign(c,s.x,320,level.number==2&&s.room==0&&s.target==1?new String[]{"Wartungsschacht","Sohle 11"}:new String[]{green?"Notausgang":s.label},green);}
        else if(s.id.equals("overview")){box(c,s.x-160,348,s.x+160,481,Color.rgb(18,28,27));text(c,"BERGWERK · MELDUNGEN",s.x-145,372,16,GOLD);for(int i=0;i<4;i++){circle(c,s.x-137,390+i*23,5,level.power?RED:Color.DKGRAY);text(c,"SOHLE "+(12-i)+"  "+(level.power?"STÖRUNG":"—"),s.x-122,397+i*23,15,WHITE);}}        else if(s.id.startsWith("c")&&s.id.length()==2){int i=s.id.charAt(1)-'0';box(c,s.x-52,425,s.x+52,550,Color.rgb(68,88,81));circle(c,s.x,471,22,GOLD);text(c,"ABC".substring(i,i+1),s.x-8,480,24,DARK);text(c,ChapterLevel.setting(level.circuits[i]),s.x-48,407,17,WHITE);}        else if(s.id.equals("notice")){box(c,s.x-51,388,s.x+51,478,Color.rgb(57,49,32));box(c,s.x-47,392,s.x+47,474,Color.rgb(230,218,182));paint.setTextAlign(Paint.Align.CENTER);text(c,"STRECKENPLAN",s.x,409,11,Color.rgb(38,46,34));paint.setTextAlign(Paint.Align.LEFT);line(c,s.x-30,452,s.x+30,452,3,Color.rgb(53,71,52));line(c,s.x-12,452,s.x-12,424,3,Color.rgb(53,71,52));line(c,s.x+17,452,s.x+17,432,3,Color.rgb(53,71,52));circle(c,s.x-30,452,4,RED);text(c,"→ Sohle 11",s.x-28,468,10,Color.rgb(38,46,34));for(int x=-43;x<=43;x+=86)for(int y=396;y<=470;y+=74)circle(c,s.x+x,y,2,Color.rgb(76,70,55));}
        else if(s.id.equals("valve")||s.id.equals("airValve")||s.id.equals("coolingValve"))drawValve(c,s); else if(s.id.equals("shower"))drawShower(c,s.x);              else if(s.id.equals("crowbar")){if(!level.crowbar){line(c,s.x-30,495,s.x+25,430,8,Color.LTGRAY);line(c,s.x+25,430,s.x+43,430,8,Color.LTGRAY);}}
        else if(s.id.equals("key")){if(!level.key){circle(c,s.x,478,6,GOLD);line(c,s.x,483,s.x,502,4,GOLD);line(c,s.x,498,s.x+8,498,4,GOLD);}}
        else if(s.id.equals("radio"))text(c,"STRECKENTELEFON",s.x-180,337,18,GOLD);        else if(s.id.equals("aid")){box(c,s.x-26,430,s.x+26,477,Color.rgb(55,79,57));box(c,s.x-4,440,s.x+4,467,WHITE);box(c,s.x-14,450,s.x+14,458,WHITE);}
        else{box(c,s.x-46,435,s.x+46,510,Color.rgb(91,111,96));box(c,s.x-36,445,s.x+36,480,Color.rgb(25,34,30));circle(c,s.x+28,495,5,level.power?Color.GREEN:GOLD);wrap(c,s.label,s.x-90,398,180,17,WHITE);}        if(level.nearby()==s)text(c,"▼",s.x-10,320,25,GOLD);}
    /**
     * The HUD is drawn in raw pixels offset by the insets. Only the text sizes scale with density.
     * The health bar is health/100 of 220 wide: health 40 is orange and 88 long. Above 55 it is
     * green, and at 25 or below it is red. The score is right-aligned to end 18 before a panel
     * edge kept 104 clear of the pause button. After the buttons, the label of the nearby site is
     * centred near the bottom.
     */
    private void hud(Canvas c){float density=getResources().getDisplayMetrics().density;paint.setColor(Color.argb(185,10,14,16));c.drawRoundRect(insetLeft+16,insetTop+14,insetLeft+16+314,insetTop+14+94,18,18,paint);text(c,"LEVEL "+level.number,insetLeft+32,insetTop+43,18*density,Color.rgb(229,154,58));paint.setColor(Color.rgb(55,59,59));c.drawRoundRect(insetLeft+32,insetTop+54,insetLeft+252,insetTop+70,8,8,paint);paint.setColor(level.health>55?Color.rgb(78,176,92):level.health>25?Color.rgb(225,158,45):Color.rgb(197,62,48));c.drawRoundRect(insetLeft+32,insetTop+54,insetLeft+32+level.health/100f*220,insetTop+70,8,8,paint);text(c,Integer.toString(level.health),insetLeft+266,insetTop+71,14*density,Color.rgb(245,232,206));for(int i=0;i<3;i++)drawHeart(c,insetLeft+43+i*31,insetTop+90,i<level.lives?Color.rgb(211,65,51):Color.rgb(66,66,66));text(c,level.rooms[level.room].name,insetLeft+32,insetTop+134,12*density,GOLD);float right=getWidth()-insetRight-104;paint.setColor(Color.argb(185,10,14,16));c.drawRoundRect(right-310,insetTop+14,right,insetTop+14+68,18,18,paint);String score="PUNKTE  "+level.score;text(c,score,right-measure(score,15*density)-18,insetTop+57,15*density,Color.rgb(245,232,206));float compactGamepadY=getHeight()-insetBottom-112,leftX=insetLeft,rightX=getWidth()-insetRight-124; control(c,0,leftX+108,compactGamepadY-166,86,"◀");control(c,1,leftX+330,compactGamepadY,86,"▶");control(c,2,rightX,compactGamepadY,82,"↑");control(c,5,rightX,compactGamepadY-184,56,"☀");control(c,3,rightX-174,compactGamepadY-94,68,"Aktion");control(c,4,getWidth()-insetRight-52,insetTop+52,34,"Ⅱ");ChapterLevel.Site cue=level.nearby();if(cue!=null){paint.setTextSize(22);text(c,cue.label,(getWidth()-paint.measureText(cue.label))/2,getHeight()-insetBottom-45,22,GOLD);}}    private float measure(String value,float size){paint.setTextSize(size);return paint.measureText(value);}
    /**
     * Records the square around each drawn button as its hit area, so touch tests follow the
     * layout of the last frame.
     */
    private void control(Canvas c,int index,float x,float y,float r,String label){buttons[index].set(x-r,y-r,x+r,y+r);drawButton(c,x,y,r,label);}
    /**
     * Labels longer than two characters, such as Aktion, use size 23 instead of 38 to fit the
     * circle.
     */
    private void drawButton(Canvas c,float x,float y,float r,String label){paint.setColor(Color.argb(185,23,30,32));c.drawCircle(x,y,r,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3);paint.setColor(Color.argb(200,229,154,58));c.drawCircle(x,y,r,paint);paint.setStyle(Paint.Style.FILL);paint.setTextAlign(Paint.Align.CENTER);text(c,label,x,y+13,label.length()>2?23:38,-1);paint.setTextAlign(Paint.Align.LEFT);}
    /**
     * An open document is shown before a timed message, and the message only while
     * messageRemaining is positive. The returned bubble rectangle places the continue hint under a
     * document.
     */
    private void drawHeart(Canvas c,float x,float y,int color){Path p=new Path();p.moveTo(x,y+10);p.cubicTo(x-19,y-1,x-14,y-15,x-6,y-15);p.cubicTo(x-2,y-15,x,y-11,x,y-8);p.cubicTo(x,y-11,x+2,y-15,x+6,y-15);p.cubicTo(x+14,y-15,x+19,y-1,x,y+10);p.close();paint.setColor(color);c.drawPath(p,paint);}    private void drawRichySpeech(Canvas c){String text=level.document!=null?level.document:level.messageRemaining>0?level.message:null;if(text==null||text.isEmpty())return;RectF box=speech.draw(c,level.x+22-camera,level.y-8,20f,"Richy",text,0,width,155);if(level.document!=null)text(c,"Tippen oder E · Weiter",box.left+12,box.bottom+24,16,GOLD);}
    /**
     * Returns the lowest-index button containing the point, or -1 if none does.
     */
    private int hit(float x,float y){for(int i=0;i<buttons.length;i++)if(buttons[i].contains(x,y))return i;return -1;}
    /**
     * Left and right (0, 1) do nothing here because they act through the fingers map. Opening a
     * document through action drops held input so Richy stops while it is read.
     */
    private void activate(int item){if(item==2)level.jump();if(item==3){level.interact();if(level.document!=null)clear();}if(item==5)lightOn=!lightOn;if(item==4){setPaused(true);if(listener!=null)listener.onPauseRequested();}}
    /**
     * Releases and cancels are handled even while paused or reported, so no finger stays stuck. A
     * press while a document is open only dismisses it. On move, only pointers whose value is
     * below 2 are re-tested, so a thumb can slide between left and right, while a finger that
     * pressed jump or action stays pinned and never starts walking. Untracked pointers default to
     * -1 and are added.
     */
    @Override public boolean onTouchEvent(MotionEvent event){int action=event.getActionMasked();int index=event.getActionIndex();if(action==MotionEvent.ACTION_CANCEL){clear();return true;}if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){fingers.remove(event.getPointerId(index));return true;}if(paused||reported)return true;if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){if(level.document!=null){level.dismiss();clear();return true;}int item=hit(event.getX(index),event.getY(index));fingers.put(event.getPointerId(index),item);activate(item);}if(action==MotionEvent.ACTION_MOVE)for(int p=0;p<event.getPointerCount();p++){int id=event.getPointerId(p);if(fingers.getOrDefault(id,-1)<2)fingers.put(id,hit(event.getX(p),event.getY(p)));}return true;}
    /**
     * While a document is open, every key is swallowed and only a fresh E or Enter dismisses it.
     * Movement keys set flags even on auto-repeat, whereas jump, action and light act only on the
     * first press. Repeats of other keys are consumed too.
     */
    @Override public boolean onKeyDown(int key,KeyEvent event){if(paused||reported)return super.onKeyDown(key,event);if(level.document!=null){if(event.getRepeatCount()==0&&(key==KeyEvent.KEYCODE_E||key==KeyEvent.KEYCODE_ENTER)){level.dismiss();clear();}return true;}if(key==KeyEvent.KEYCODE_A||key==KeyEvent.KEYCODE_DPAD_LEFT){keyLeft=true;return true;}if(key==KeyEvent.KEYCODE_D||key==KeyEvent.KEYCODE_DPAD_RIGHT){keyRight=true;return true;}if(event.getRepeatCount()==0){if(key==KeyEvent.KEYCODE_SPACE||key==KeyEvent.KEYCODE_DPAD_UP)level.jump();else if(key==KeyEvent.KEYCODE_E)activate(3);else if(key==KeyEvent.KEYCODE_F)activate(5);else return super.onKeyDown(key,event);}return true;}
    /**
     * Releases clear the movement flags even while paused; all other keys go to the default
     * handling.
     */
    @Override public boolean onKeyUp(int key,KeyEvent event){if(key==KeyEvent.KEYCODE_A||key==KeyEvent.KEYCODE_DPAD_LEFT){keyLeft=false;return true;}if(key==KeyEvent.KEYCODE_D||key==KeyEvent.KEYCODE_DPAD_RIGHT){keyRight=false;return true;}return super.onKeyUp(key,event);}
}
