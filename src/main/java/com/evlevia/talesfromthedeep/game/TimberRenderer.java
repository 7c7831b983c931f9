/*
 * Paints mine-shaft scenery: timber supports made of a post and crossbeam, and hanging lamps. Each
 * lamp flickers and sways from an animation tick, with the phase offset by its x position. The
 * lamp draws in a translated and rotated canvas frame that it saves and restores.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class TimberRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void draw(Canvas canvas, float x, float top, float bottom, boolean main) {
        paint.setColor(main ? Color.rgb(67, 50, 35) : Color.rgb(92, 69, 45));
        // Vertical post, 23 wide for a main timber and 18 otherwise.
        canvas.drawRect(x, top, x + (main ? 23 : 18), bottom, paint);
        // Crossbeam across the post top, reaching further left than right of x.
        canvas.drawRect(x - (main ? 31 : 25), top, x + (main ? 54 : 43), top + (main ? 22 : 18), paint);
    }

    public void lamp(Canvas canvas, float x, float roof, float animationTick) {
        // A position-based phase keeps neighbouring lamps from flickering and swaying in step.
        float phaseOffset = x * 0.037f;
        // Flicker stays between 0.80 and 1.00, since the two sine terms add at most ±0.10.
        float flicker = 0.90f + 0.06f * (float) Math.sin(animationTick * 3.1f + phaseOffset)
                + 0.04f * (float) Math.sin(animationTick * 7.3f + phaseOffset * 2f);
        canvas.save();
        canvas.translate(x + 18f, roof);
        // Swings up to ±2 degrees about the hook point at (0, -6), relative to the translated
        // origin.
        canvas.rotate(2f * (float) Math.sin(animationTick * 1.4f + phaseOffset), 0, -6f);
        paint.setStyle(Paint.Style.FILL);
        // Four translucent circles with radii 48, 36, 24 and 12 overlap, so alpha builds toward
        // the centre to form a soft glow.
        for (int i = 4; i > 0; i--) {
            paint.setColor(Color.argb((int) (7f * flicker), 255, 188, 83));
            canvas.drawCircle(0, 17, i * 12f, paint);
        }
        paint.setStrokeWidth(2f);
        paint.setColor(Color.rgb(70, 72, 61));
        canvas.drawLine(-18f, -6f, 0f, -6f, paint);
        canvas.drawLine(0f, -6f, 0f, 5f, paint);
        paint.setColor(Color.rgb(39, 43, 36));
        canvas.drawRoundRect(-8f, 4f, 8f, 31f, 3f, 3f, paint);
        paint.setColor(Color.argb((int) (230f * flicker), 255, 202, 107));
        canvas.drawRoundRect(-5f, 8f, 5f, 26f, 2f, 2f, paint);
        paint.setColor(Color.rgb(244, 224, 161));
        canvas.drawRect(-1f, 12f, 1f, 23f, paint);
        paint.setColor(Color.rgb(78, 77, 58));
        canvas.drawRect(-9f, 5f, 9f, 8f, paint);
        canvas.drawRect(-9f, 27f, 9f, 31f, paint);
        canvas.drawRect(-3f, 8f, -2f, 27f, paint);
        canvas.drawRect(2f, 8f, 3f, 27f, paint);
        // The stroke width goes back to 1 so later draw calls don't inherit the 2 set for the
        // hanger lines.
        paint.setStrokeWidth(1f);
        canvas.restore();
    }
}
