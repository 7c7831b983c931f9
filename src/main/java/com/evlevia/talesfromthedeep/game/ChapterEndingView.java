/*
 * Shows a chapter-ending screen: a panel bitmap fitted into the upper part of the view, one of
 * three captions chosen by elapsed time, and a smaller tap prompt. Elapsed time grows in onDraw
 * only while the window has focus, and the clock is reset on attach and on every focus change. The
 * screen ends after 22 seconds, on a touch release, on Enter or Space, or through skip(). Each of
 * these goes through finish(), which posts the callback once. While the window is focused and the
 * screen is not done, each draw schedules the next one.
 */
package com.evlevia.talesfromthedeep.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.evlevia.talesfromthedeep.R;

public final class ChapterEndingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();
    private final Bitmap panel;
    private final FixedStepClock clock = new FixedStepClock();
    private final Runnable finished;
    /**
     * Seconds of focused display. It picks the caption and ends the screen at 22.
     */
    private float time;
    /**
     * Keeps finish() from posting the callback more than once.
     */
    private boolean done;
    public ChapterEndingView(Context context, Runnable finished) {
        super(context);
        this.finished = finished;
        panel = BitmapFactory.decodeResource(getResources(), R.drawable.chapter_one_control);
        // Lets requestFocus on attach take key focus, so Enter and Space reach onKeyDown.
        setFocusableInTouchMode(true);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
        clock.reset();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        clock.reset();
        // Restarts the draw loop, which stops rescheduling itself while focus is lost.
        if (hasWindowFocus) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each clock step is one sixtieth of a second.
        if (hasWindowFocus()) time += clock.advance(System.nanoTime()) * FixedStepClock.STEP_SECONDS;
        else clock.reset();
        canvas.drawColor(Color.BLACK);
        final float w = getWidth();
        final float h = getHeight();
        // The smaller ratio fits the panel within the full width and 77% of the height. Example:
        // an 800x600 panel in a 1080x1920 view gives 1.35 and 2.464, so it draws at 1080x810.
        final float scale = Math.min(
                w / panel.getWidth(),
                h * 0.77f / panel.getHeight());
        final float bitmapWidth = panel.getWidth() * scale;
        final float bitmapHeight = panel.getHeight() * scale;
        destination.set(
                (w - bitmapWidth) * 0.5f,
                15f,
                ( w + bitmapWidth) * 0.5f,
                15f + bitmapHeight);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(panel, null, destination, paint);
        // The font is the smaller of 3.7% of the height and the width divided by 43.
        final float fontSize = Math.min(h * 0.037f, w / 43f);
        paint.setTextSize(fontSize);
        paint.setColor(Color.rgb(233, 208, 162));
        final String text;
        // Under 7 s shows the first caption, 7 to 14 s the second, and from 14 s the third until
        // the screen ends at 22 s.
        if (time < 7f) text = "Alle Sohlen. Dieselbe Uhrzeit.";
        else if (time < 14f) text = "Die Explosion hat das ganze Bergwerk getroffen.";
        else text = "Richy: Ich muss zur Maschinenhalle. Und Benne finden.";
        canvas.drawText(text, (w - paint.measureText(text)) * 0.5f, h * 0.87f, paint);
        paint.setTextSize(fontSize * 0.7f);
        canvas.drawText("Tippen · Weiter",
                (w - paint.measureText("Tippen · Weiter")) * 0.5f, h * 0.95f, paint);
        // Returning here skips scheduling another frame once the screen is finishing.
        if (time >= 22f) { finish(); return; }
        if (hasWindowFocus() && !done) postInvalidateOnAnimation();
    }
    public void skip () { finish(); }
    private void finish() {
        if (done) return;
        done = true;
        // Posting runs the callback on the UI thread after the current draw or event handling has
        // returned.
        post(finished);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the release finishes the screen. Returning true for every event claims the gesture
        // from ACTION_DOWN onward, so the matching ACTION_UP is delivered here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) finish();
        return true;
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            finish();
            return true;
        }
        // Other keys keep the default View handling.
        return super.onKeyDown(keyCode, event);
    }
}
