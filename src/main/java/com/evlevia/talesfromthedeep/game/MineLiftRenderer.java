/*
 * Paints a mine lift cage from fixed coordinates onto a caller's Canvas, shifted so the cage point
 * (2895, 640) lands on (x, y). The layers go back to front: backing, rails, cables and hanger,
 * wire mesh, the optional overlay, then the steel frame, signs and feet. Every step shares one
 * Paint and sets the colour, size or stroke width it needs before drawing.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Draws the mine-shaft lift cage. */
public final class MineLiftRenderer {
    /**
     * draw sets FILL at its start, so a style left over from elsewhere does not carry into the
     * cage.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MineLiftRenderer() {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    private void text(Canvas c, String value, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        c.drawText(value, x, y, paint);
    }

    /** Draws the cage with its bottom centre at (x, y). */
    public void draw(Canvas c, float x, float y) { draw(c, x, y, "SOHLE 11", null); }

    /** Draws the cage. The optional overlay runs in the cage's coordinate space,
     * behind the steel frame. */
    public void draw(Canvas c, float x, float y, String levelText, Runnable cageOverlay) {
        c.save();
        // Example: x=500, y=300 puts the backing's 2824..2966 at screen x 429..571, and the feet,
        // which end at 645, reach 5 px below y.
        c.translate(x - 2895f, y - 640f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(13, 20, 22));
        c.drawRect(2824f, 386f, 2966f, 640f, paint);
        paint.setColor(Color.rgb(49, 65, 57));
        c.drawRect(2840f, 396f, 2851f, 630f, paint);
        c.drawRect(2938f, 396f, 2949f, 630f, paint);
        paint.setColor(Color.rgb(87, 91, 77));
        c.drawRect(2841f, 397f, 2844f, 628f, paint);
        c.drawRect(2939f, 397f, 2942f, 628f, paint);

        paint.setStrokeWidth(3f);
        paint.setColor(Color.rgb(113, 113, 98));
        c.drawLine(2891f, 338f, 2891f, 407f, paint);
        c.drawLine(2899f, 338f, 2899f, 407f, paint);
        paint.setColor(Color.rgb(99, 78, 57));
        c.drawRect(2878f, 406f, 2912f, 416f, paint);
        c.drawRect(2878f, 412f, 2884f, 453f, paint);
        c.drawRect(2906f, 412f, 2912f, 453f, paint);
        c.drawRect(2866f, 449f, 2924f, 460f, paint);
        paint.setColor(Color.rgb(123, 125, 107));
        c.drawRect(2890f, 422f, 2900f, 495f, paint);

        paint.setStrokeWidth(1f);
        paint.setColor(Color.rgb(54, 72, 72));
        // Vertical wires run at 2856, 2864 … 2936 (11 lines), and horizontal wires at 470 … 623,
        // every 9 px (18 lines).
        for (int px = 2856; px < 2938; px += 8) c.drawLine(px, 470f, px, 626f, paint);
        for (int py = 470; py < 630; py += 9) c.drawLine(2856f, py, 2938f, py, paint);
        // The overlay runs inside the save and translate, so it draws in cage coordinates, and the
        // steel drawn afterwards covers its edges.
        if (cageOverlay != null) cageOverlay.run();

        drawLiftSteel(c, 2823f, 384f, 2836f, 643f); drawLiftSteel(c, 2955f, 384f, 2968f, 643f);
        drawLiftSteel(c, 2823f, 384f, 2968f, 399f); drawLiftSteel(c, 2835f, 479f, 2956f, 489f);
        drawLiftSteel(c, 2835f, 625f, 2956f, 636f);
        // These are eleven 4 px bars from 2840 to 2950, too narrow for drawLiftSteel to add
        // rivets.
        for (int px = 2840; px <= 2950; px += 11) drawLiftSteel(c, px, 488f, px + 4f, 627f);
        drawLiftSteel(c, 2835f, 558f, 2956f, 563f); drawLiftSteel(c, 2893f, 486f, 2899f, 628f);

        paint.setColor(Color.rgb(42, 40, 32));
        c.drawRect(2888f, 530f, 2905f, 541f, paint);
        paint.setColor(Color.rgb(173, 155, 109));
        c.drawCircle(2901f, 535f, 2f, paint);
        paint.setColor(Color.rgb(189, 151, 54));
        c.drawRect(2875f, 498f, 2919f, 519f, paint);
        text(c, "ACHTUNG", 2878f, 507f, 7f, Color.rgb(39, 36, 27));
        text(c, "FÖRDERKORB", 2877f, 515f, 5f, Color.rgb(39, 36, 27));
        paint.setColor(Color.rgb(37, 43, 39));
        c.drawRect(2840f, 356f, 2953f, 379f, paint);
        text(c, levelText, 2848f, 373f, 18f, Color.rgb(213, 201, 157));
        paint.setStrokeWidth(4f);
        paint.setColor(Color.rgb(116, 105, 85));
        c.drawLine(2850f, 637f, 2841f, 645f, paint); c.drawLine(2941f, 637f, 2950f, 645f, paint);
        // Resets stroke width, because restore undoes only the canvas translate and not Paint
        // state.
        paint.setStrokeWidth(1f);
        c.restore();
    }

    /**
     * Layers a base fill, a 1.5 px left highlight, a 2 px bottom shadow and rust flecks every 23
     * px starting 7 px from the top. Rivets go on two opposite corners only when the member is at
     * least 10 px wide. The min calls keep the highlight and flecks inside thin or short members.
     */
    private void drawLiftSteel(Canvas c, float left, float top, float right, float bottom) {
        paint.setColor(Color.rgb(91, 76, 57)); c.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.rgb(137, 128, 101)); c.drawRect(left, top, Math.min(left + 1.5f, right), bottom, paint);
        paint.setColor(Color.rgb(49, 50, 43)); c.drawRect(left, bottom - 2f, right, bottom, paint);
        paint.setColor(Color.rgb(134, 85, 47));
        for (float y = top + 7f; y < bottom - 3f; y += 23f) c.drawRect(left + 1f, y, Math.min(left + 3f, right), Math.min(y + 5f, bottom), paint);
        if (right - left >= 10f) {
            paint.setColor(Color.rgb(164, 155, 128));
            c.drawCircle(left + 4f, top + 4f, 1.8f, paint); c.drawCircle(right - 4f, bottom - 4f, 1.8f, paint);
        }
    }
}
