/*
 * Draws one dwarf Enemy per call. The single bitmap fills a fixed 30.8x70 box standing on the
 * enemy's feet, is tinted by the enemy's state, mirrored by its direction and made to wobble while
 * working. A pickaxe swing at the vein or a question mark is drawn over it. The Paint and RectF
 * are reused on every call, so draw clears the colour filter before drawing the overlay.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

public final class DwarfRenderer {
    /**
     * draw checks the state tints in order, after the entrance fade: frozen, then slowed, then
     * fleeing.
     */
    private static final LightingColorFilter FROZEN_FILTER
            = new LightingColorFilter(Color.rgb(115, 165, 190), Color.rgb(12, 38, 55));
    private static final LightingColorFilter SLOWED_FILTER
            = new LightingColorFilter(Color.rgb(150, 105, 160), Color.rgb(18, 4, 24));
    private static final LightingColorFilter FLEEING_FILTER
            = new LightingColorFilter(Color.rgb(255, 175, 130), Color.rgb(35, 8, 0));

    private final Bitmap grubenzwerg;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    public DwarfRenderer(Bitmap grubenzwerg) {
        this.grubenzwerg = grubenzwerg;
    }

    /**
     * Returns the one shared RectF, so the next call overwrites the result.
     */
    private RectF rect(float left, float top, float right, float bottom) {
        rect.set(left, top, right, bottom);
        return rect;
    }

    /**
     * Multiplies every channel by amount/255 with no added colour, so 0 draws the sprite black; a
     * new filter is made on each call.
     */
    private LightingColorFilter entranceFilter(int amount) {
        int clamped = Math.max(0, Math.min(255, amount));
        return new LightingColorFilter(Color.rgb(clamped, clamped, clamped), 0);
    }

    private void text(Canvas canvas, String value, float x, float y,
                      float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    public void draw(Canvas canvas, Enemy enemy, long now) {
        float displayWidth = 30.8f;
        float displayHeight = 70f;
        // The box is centred on the enemy's horizontal middle, with its bottom 4.2 units below y
        // so the feet sink onto the floor.
        float footX = enemy.x + enemy.width * .5f;
        RectF target = rect(
                footX - displayWidth / 2f,
                enemy.y - displayHeight + 4.2f,
                footX + displayWidth / 2f,
                enemy.y + 4.2f
        );
        if (enemy.entranceElapsed < 2f) {
            // During the entrance, the sprite stays black for 1.2 seconds and then brightens
            // linearly over 0.8 seconds; at 1.6 seconds it is (int)(0.5 × 255) = 127.
            float appearAmount = Math.max(0f, (enemy.entranceElapsed - 1.2f) / .8f);
            paint.setColorFilter(entranceFilter((int) (appearAmount * 255)));
        }
        else if (now < enemy.frozenUntil) paint.setColorFilter(FROZEN_FILTER);
        else if (enemy.slowed) paint.setColorFilter(SLOWED_FILTER);
        else if (enemy.fleeing) paint.setColorFilter(FLEEING_FILTER);
        canvas.save();
        // Mirroring about the box centre flips the facing without moving the sprite.
        if (enemy.direction < 0f) {
            canvas.scale(-1f, 1f, target.centerX(), target.centerY());
        }
        // The wobble applies only while the enemy is grounded, working and not frozen: miners rock
        // 5 degrees quickly, others 7 degrees slowly, pivoting at the feet.
        if (enemy.grounded && enemy.workRemaining > 0f
                && now >= enemy.frozenUntil) {
            float angle = enemy.miner
                    ? (float) Math.sin(enemy.activityElapsed * 10f) * 5f
                    : (float) Math.sin(enemy.activityElapsed * 3f) * 7f;
            canvas.rotate(angle, footX, enemy.y);
        }
        canvas.drawBitmap(grubenzwerg, null, target, paint);
        canvas.restore();
        // Clearing the filter keeps the tint off the overlays and off the next dwarf drawn.
        paint.setColorFilter(null);
        drawDwarfActivity(canvas, enemy, now);
    }

    private void drawDwarfActivity(Canvas canvas, Enemy enemy, long now) {
        // No overlay is drawn during the entrance, while airborne, while fleeing, or while frozen.
        if (enemy.entranceElapsed < 2f || !enemy.grounded || enemy.fleeing
                || now < enemy.frozenUntil) {
            return;
        }
        float centerX = enemy.x + enemy.width / 2f;
        if (enemy.vein != null && enemy.workRemaining > 0f) {
            float crystalX = enemy.crystalX;
            float crystalTop = enemy.crystalY;
            canvas.save();
            // The swing reaches 40 degrees, mirrored by direction, and pivots 34 units above
            // crystalY. The sparks below appear only while the same sine is above 0.7, near the
            // peak of each swing.
            float swing = (float) Math.sin(enemy.activityElapsed * 10f)
                    * enemy.direction * 40f;
            canvas.rotate(swing, centerX, crystalTop - 34f);
            paint.setStrokeWidth(3f);
            paint.setColor(Color.rgb(141, 98, 57));
            canvas.drawLine(centerX, crystalTop - 34f, crystalX, crystalTop - 18f,
                    paint);
            paint.setColor(Color.rgb(190, 201, 200));
            paint.setStrokeWidth(4f);
            canvas.drawLine(crystalX - 5f, crystalTop - 25f,
                    crystalX + 6f, crystalTop - 13f, paint);
            canvas.restore();
            if (Math.sin(enemy.activityElapsed * 10f) > .7f) {
                paint.setColor(Color.rgb(201, 255, 211));
                canvas.drawCircle(crystalX + 9f, crystalTop - 24f, 2f, paint);
                canvas.drawCircle(crystalX - 7f, crystalTop - 29f, 1.5f, paint);
            }
        } else if (enemy.workRemaining > 0f) {
            // Work without a vein shows a question mark above the head.
            text(canvas, "?", centerX - 3f, enemy.y - 72f, 13f,
                    Color.rgb(213, 198, 145));
        }
    }
}
