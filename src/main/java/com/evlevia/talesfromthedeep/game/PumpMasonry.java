/*
 * Builds a 3440×720 backdrop bitmap of random stonework with five large and four small arched
 * openings, streaks and a darkening wash. create paints the wall with masonry, then calls arch for
 * each opening, which runs masonry again inside and beside the opening. Every random choice comes
 * from one seeded Random shared by all methods, so the image depends on the exact order and number
 * of draws. A second create on the same instance continues that sequence and yields a different
 * bitmap.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/** Paints the pump-chamber masonry backdrop with its arched openings once. */
public final class PumpMasonry {
    /**
     * arch switches the style to STROKE for wedge outlines and back to FILL, and each shader is
     * cleared after use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Fixed seed keeps the bitmap identical between runs.
    private final Random random = new Random(0x2B04L);

    public Bitmap create() {
        Bitmap bmp = Bitmap.createBitmap(3440, 720, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Only the band above y=110 keeps this flat colour, because masonry covers everything
        // below it.
        c.drawColor(Color.rgb(49, 53, 48));

        masonry(c, 0, 110, 3440, 720, false);
        // Centres of the large arches; smaller arches sit between them.
        int[] centres = {430, 1110, 1800, 2490, 3160};
        for (int i = 0; i < 5; i++) {
            // Large arches spring at 344 for even i and 360 for odd i, so neighbours alternate in
            // height. For i 0..3 a small arch sits 353 px to the right, at 783, 1463, 2153 and
            // 2843.
            arch(c, centres[i], i % 2 * 16 + 344, 143, 680);
            if (i < 4) arch(c, centres[i] + 353, 458, 83, 680);
        }

        // Random streaks break up the wall.
        for (int i = 0; i < 270; i++) {
            float x = random.nextFloat() * 3440f;
            float y = 120f + random.nextFloat() * 430f;
            float len = 20f + random.nextFloat() * 100f;
            // Every third streak is light and the rest are dark. Each starts at y 120..550, runs
            // 20..120 px, slants up to 3 px and is 1..8 px wide.
            paint.setColor(i % 3 == 0 ? Color.argb(24, 192, 184, 147) : Color.argb(28, 17, 34, 23));
            paint.setStrokeWidth(1f + random.nextFloat() * 7f);
            c.drawLine(x, y, x - 3f + random.nextFloat() * 6f, y + len, paint);
        }
        // The tint is lightest at the top, clear at 45 % and darkest at y=680, and CLAMP holds the
        // end colour down to 720.
        paint.setShader(new LinearGradient(0, 110, 0, 680, new int[] {
            Color.argb(65, 8, 15, 17), 0, Color.argb(110, 7, 18, 22) }, new float[] {0f, .45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 110, 3440, 720, paint);
        paint.setShader(null);
        return bmp;
    }

    /**
     * Rows are 24 px apart, and stones are 38..84 wide and 20..22 tall with 2 px gaps. Each row
     * starts 40..74 px left of left, so no row begins flush. curved picks darker tones (39..60
     * instead of 76..113).
     */
    private void masonry(Canvas c, float left, float top, float right, float bottom, boolean curved) {
        for (float y = top; y < bottom; y += 24f) {
            float w;
            for (float x = left - 40 - random.nextInt(35); x < right; x += w + 2) {
                w = 38 + random.nextInt(47);
                float h = 20 + random.nextInt(3);
                int tone = (curved ? 39 : 76) + random.nextInt(curved ? 22 : 38);
                paint.setColor(Color.rgb(tone + 5, tone + 7, tone));
                Path p = new Path();
                p.moveTo(x + 3, y + 2); p.lineTo(x + w - 3, y + random.nextInt(3));
                p.lineTo(x + w, y + h - 3); p.lineTo(x + w - 5, y + h);
                p.lineTo(x + 2, y + h - 1); p.close(); c.drawPath(p, paint);
                paint.setStrokeWidth(1f); paint.setColor(Color.argb(55, 192, 182, 153));
                c.drawLine(x + 5, y + 3, x + w - 6, y + 2, paint);
                // Speckles on each stone.
                for (int pocket = 0; pocket < 20; pocket++) {
                    paint.setColor(pocket % 2 == 0 ? Color.argb(35, 11, 23, 20)
                        : Color.argb(37, 192, 183, 153));
                    // Speckles stay 4 px inside the stone; h is at least 20, so the range is
                    // positive.
                    c.drawCircle(x + 4 + random.nextFloat() * (w - 8), y + 4 + random.nextFloat()
                        * (h - 8), .5f + random.nextFloat() * 1.3f, paint);
                }
            }
        }
    }

    private void arch(Canvas c, float cx, float spring, float radius, float base) {
        float left = cx - radius, top = spring - radius, right = cx + radius;
        Path openAndFrame = new Path();
        // The path climbs the left jamb, takes the upper half circle (Android angles run
        // clockwise, so 180 to 360 passes the top at 270), descends the right jamb and closes.
        openAndFrame.moveTo(left, base); openAndFrame.lineTo(left, spring);
        openAndFrame.arcTo(new RectF(left, top, right, spring + radius), 180, 180, false);
        openAndFrame.lineTo(right, base); openAndFrame.close();

        // The clip confines the fill, inner stones and both gradients to the opening. restore
        // lifts it before the voussoirs and piers, which lie outside.
        c.save(); c.clipPath(openAndFrame);
        // Dark fill for the opening.
        paint.setColor(Color.rgb(25, 35, 33)); c.drawPath(openAndFrame, paint);
        masonry(c, left, top, right, base, true);
        // Shade the sides of the opening.
        paint.setShader(new LinearGradient(left, 0, right, 0, new int[] {
            Color.argb(185, 4, 12, 14), Color.argb(40, 7, 18, 21), Color.argb(165, 4, 12, 14)},
            new float[] {0f, .55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(left, top, right, base, paint); paint.setShader(null);
        // Warm light falling from the top of the opening.
        paint.setShader(new RadialGradient(cx, top + 12, radius * 1.65f, new int[] {
            Color.argb(115, 255, 218, 142), Color.argb(48, 237, 184, 100), Color.TRANSPARENT },
            new float[] {0f, .42f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(left, top, right, base, paint); paint.setShader(null);
        c.restore();
        for (int band = 0; band < 2; band++) {
            // Two rings, each 18 thick, with inner radii radius and radius+20, leaving a 2 px gap
            // between them.
            float innerRadius = radius + band * 20f, outerRadius = innerRadius + 18f;
            for (int brick = 0; brick < 24; brick++) {
                // 24 steps of 7.5° cover 180°..360°. Each wedge spans 6.6°, starting .5° in, which
                // leaves .9° gaps; for example, brick 0 spans 180.5..187.1.
                float a0 = 180 + brick * 7.5f + .5f;
                // Each wedge leaves a small gap to the next.
                Path wedge = new Path();
                wedge.arcTo(new RectF(cx - outerRadius, spring - outerRadius, cx + outerRadius, spring + outerRadius),
                    a0, 6.6f, true);
                wedge.lineTo(cx + (float) Math.cos(Math.toRadians(a0 + 6.6f)) * innerRadius,
                    spring + (float) Math.sin(Math.toRadians(a0 + 6.6f)) * innerRadius);
                RectF innerOval = new RectF(cx - innerRadius, spring - innerRadius, cx + innerRadius, spring + innerRadius);
                wedge.arcTo(innerOval, a0 + 6.6f, -6.6f, false); wedge.close();
                int tone = 95 + random.nextInt(43); paint.setColor(Color.rgb(tone, tone - 16, tone - 30));
                c.drawPath(wedge, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
                paint.setColor(Color.argb(100, 162, 145, 116)); c.drawPath(wedge, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
        for (int side : new int[] {-1, 1}) {
            // Pier strips 39 px wide flank the jambs from spring to base, and a 5 px dark line
            // marks each jamb edge.
            float x0 = side < 0 ? left - 39 : right, x1 = x0 + 39;
            c.save(); c.clipRect(x0, spring, x1, base); masonry(c, x0, spring, x1, base, false); c.restore();
            paint.setColor(Color.argb(120, 15, 27, 25)); paint.setStrokeWidth(5);
            c.drawLine(cx + side * radius, spring, cx + side * radius, base, paint);
        }
    }
}
