package com.evlevia.talesfromthedeep;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * MainActivity started from the launcher intent, with the window focus a device gives it. A frame
 * idles the main looper for a 60th of a second (Robolectric's vsync moves its clock on too) and
 * draws the screen. It follows the activity through recreate().
 */
final class Device {
    static final Duration FRAME = Duration.ofNanos(16_666_667L);
    /** Frames are drawn for their side effects; one pixel keeps the rasterising cheap. */
    private final Bitmap screen = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);
    MainActivity activity;

    Device() {
        Application application = RuntimeEnvironment.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity created, Bundle state) { activity = (MainActivity) created; }
            @Override public void onActivityStarted(Activity started) {}
            @Override public void onActivityResumed(Activity resumed) {}
            @Override public void onActivityPaused(Activity paused) {}
            @Override public void onActivityStopped(Activity stopped) {}
            @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
            @Override public void onActivityDestroyed(Activity destroyed) {}
        });
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
    }

    void idle(Duration duration) { shadowOf(Looper.getMainLooper()).idleFor(duration); }

    View view(int id) { return activity.findViewById(id); }

    /** The view that fills the content, a level's view once a level runs. */
    View screen() { return ((ViewGroup) view(android.R.id.content)).getChildAt(0); }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            idle(FRAME);
            screen().draw(canvas);
        }
    }

    /** Draws frames until the condition holds, failing after a minute of play. */
    void framesUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("not reached within a minute", i < 3600);
            frames(1);
        }
    }

    void click(int id) { view(id).performClick(); idle(Duration.ZERO); }

    /** Waits out the studio's 3 s and the title's 2.2 s. */
    void openMenu() { idle(Duration.ofMillis(5_200)); }

    /** Waits out the opener, then chooses that entry of the level picker. */
    void pick(int item) {
        openMenu();
        click(R.id.buttonStart);
        choose(item);
    }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    void choose(int item) { shadowOf(dialog()).clickOnItem(item); idle(Duration.ZERO); }

    void press(int button) { dialog().getButton(button).performClick(); idle(Duration.ZERO); }

    String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    String message() { return shadowOf(dialog()).getMessage().toString(); }

    void touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        screen().dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); }

    void key(int action, int code) { activity.dispatchKeyEvent(new KeyEvent(action, code)); }

    void type(int code) { key(KeyEvent.ACTION_DOWN, code); key(KeyEvent.ACTION_UP, code); }

    /** Reads a private field: a level's state is what the screen shows, not what it offers. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
