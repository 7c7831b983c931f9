/*
 * Shows a ChapterEndingView in a plain Activity and counts how often the view calls the finish
 * callback it was given. play() moves the main looper's clock on 1 ms at a time and draws after
 * each step, so the view sees time pass as it would on a device. The tests check that the ending
 * finishes by itself between 21.5 and 22.5 s, only once even when a tap and skip() follow, and
 * that a tap, Enter or Space each finish it.
 */
package com.evlevia.talesfromthedeep.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterEndingViewTest {
    /**
     * Shared by every view show() builds in one test; each test starts it at 0.
     */
    private int finished;

    private ChapterEndingView show() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ChapterEndingView ending = new ChapterEndingView(controller.get(), () -> finished++);
        controller.get().setContentView(ending);
        controller.windowFocusChanged(true);
        return ending;
    }

    /** Draws frames until the clock has moved on by that long. */
    private void play(ChapterEndingView ending, float seconds) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The end comes from the clock, so 21.5 s is 21500 steps of 1 ms, each followed by a draw.
        long end = SystemClock.uptimeMillis() + Math.round(seconds * 1000);
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            ending.draw(canvas);
        }
    }

    @Test
    public void theEndingFinishesOnceByItselfAfter22Seconds() {
        ChapterEndingView ending = show();
        play(ending, 21.5f);
        assertEquals(0, finished);
        play(ending, 1f);
        assertEquals(1, finished);
        ending.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ending.skip();
        // Runs anything the tap or skip() posted, so a second finish would be counted before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished);
    }

    @Test
    public void aTapEnterOrSpaceSkipsIt() {
        // Three separate views in three activities, one finish each, so the count reaches 3 only
        // if all three inputs finish.
        show().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        show().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        show().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, finished);
    }
}
