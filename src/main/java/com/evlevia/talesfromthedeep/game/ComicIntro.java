/*
 * Plays a timed comic intro of six scenes onto a Canvas, using four panel bitmaps decoded once in
 * the constructor. The caller passes the elapsed time to draw on every frame. draw fits a 1000x600
 * design space into the view and picks the scene from fixed time boundaries. It then draws a rock
 * backdrop and a panel that either grows or jolts, adds a caption and dialogue, fades each scene
 * in, and fades the whole view to black at the end. All helpers share one Paint and one RectF, so
 * each call resets the colour, stroke or bounds it needs.
 */
package com.evlevia.talesfromthedeep.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evlevia.talesfromthedeep.R;

final class ComicIntro {
    /**
     * The six terms are the scene lengths and add up to 41 seconds, and the intro world starts at
     * that same moment.
     */
    static final float DURATION = 7f + 6f + 10f + 10f + 2f + 6f;
    static final float WORLD_START = DURATION;
    private static final int GOLD = Color.rgb(211, 170, 100);
    private final Bitmap ridePanel;
    private final Bitmap exitPanel;
    private final Bitmap toolsPanel;
    private final Bitmap clampPanel;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF box = new RectF();
    private final Path shape = new Path();

    ComicIntro(Resources resources) {
        ridePanel = BitmapFactory.decodeResource(resources, R.drawable.intro_cage_ride);
        exitPanel = BitmapFactory.decodeResource(resources, R.drawable.intro_cage_exit);
        toolsPanel = BitmapFactory.decodeResource(resources, R.drawable.intro_preparation_tools);
        clampPanel = BitmapFactory.decodeResource(resources, R.drawable.intro_preparation_clamp);
    }

    void draw(
            Canvas canvas,
            int width,
            int height,
            float time,
            Bitmap face,
            Rect facePart
    ) {
        canvas.drawColor(Color.rgb(9, 13, 16));
        float designWidth = 1000f;
        float designHeight = 600f;
        // The uniform scale keeps the design proportions and centres the rest; for a 2000x900
        // view, min(2, 1.5) = 1.5, so the 1500x900 design gets 250-pixel bars on the left and
        // right.
        float scale = Math.min(width / designWidth, height / designHeight);
        canvas.save();
        canvas.translate(
                (width - designWidth * scale) / 2f,
                (height - designHeight * scale) / 2f
        );
        canvas.scale(scale, scale);

        int scene;
        float sceneStart;
        // The boundaries are running sums of the DURATION terms (7, 13, 23, 33, 35), and every
        // time from 35 on, including times past DURATION, stays in scene 5.
        if (time < 7f) {
            scene = 0;
            sceneStart = 0f;
        } else if (time < 13f) {
            scene = 1;
            sceneStart = 7f;
        } else if (time < 23f) {
            scene = 2;
            sceneStart = 13f;
        } else if (time < 33f) {
            scene = 3;
            sceneStart = 23f;
        } else if (time < 35f) {
            scene = 4;
            sceneStart = 33f;
        } else {
            scene = 5;
            sceneStart = 35f;
        }
        float sceneTime = time - sceneStart;

        // The clip inside a second save keeps the slowly zooming backdrop and panel within the
        // 28..972 by 70..490 frame, and the restore at the end leaves the caption, dialogue and
        // fades unzoomed.
        canvas.save();
        canvas.clipRect(28, 70, 972, 490);
        rect(canvas, 28, 70, 972, 490, Color.rgb(35, 40, 40));
        // The zoom grows by 0.2% per second of the scene around the frame centre (500, 280),
        // giving 1.012 after 6 seconds.
        float zoom = 1f + sceneTime * .002f;
        canvas.scale(zoom, zoom, 500, 280);
        rock(canvas);

        // Scene 0 shows the tools image, and scenes 1 and 4 show the clamp image, sized by width
        // only so the bitmap's aspect ratio sets the height. Scene 4 starts at 1.22 times the
        // width and grows by 2.5% per second, reaching 1.27 after 2 seconds, so it spills past the
        // clip.
        if (scene <= 1 || scene == 4) {
            Bitmap panelImage = scene == 0 ? toolsPanel : clampPanel;
            float maxWidth = 944f;
            float growth = scene == 4
                    ? 1.22f + sceneTime * .025f
                    : 1f + sceneTime * .007f;
            float panelWidth = maxWidth * growth;
            // The height follows the bitmap's aspect ratio; for example, a 1600x900 bitmap at
            // width 944 gets height 531.
            float panelHeight = panelWidth * panelImage.getHeight()
                    / panelImage.getWidth();
            float left = 500f - panelWidth / 2f;
            float top = 280f - panelHeight / 2f;
            box.set(left, top, left + panelWidth, top + panelHeight);
            ink.setColor(Color.WHITE);
            canvas.drawBitmap(panelImage, null, box, ink);

            // Eighteen dust specks: index times 137 mod 850 spreads them across x (index 7 starts
            // at 189), a sine adds a sway of 8 units, and y falls at 4 to 6 units per second,
            // wrapping within 400 units below y = 80.
            for (int index = 0; index < 18; index++) {
                float startX = 80 + (index * 137) % 850;
                float x = startX + (float) Math.sin(sceneTime * .3f + index) * 8f;
                float y = 80 + ((index * 71) + sceneTime * (4 + index % 3)) % 400f;
                ink.setColor(Color.argb(45 + (index % 4) * 12, 216, 187, 139));
                canvas.drawCircle(x, y, .7f + (index % 3) * .4f, ink);
            }
        } else {
            // Scenes 2 and 3 use the ride image and scene 5 the exit image, fitted inside 944x420
            // without distortion; for a 1200x600 bitmap, min(0.787, 0.7) = 0.7 gives 840x420.
            Bitmap rideImage = scene == 5 ? exitPanel : ridePanel;
            float panelWidth = 944f;
            float panelHeight = 420f;
            float scaleX = panelWidth / rideImage.getWidth();
            float scaleY = panelHeight / rideImage.getHeight();
            float fitScale = Math.min(scaleX, scaleY);
            panelWidth = rideImage.getWidth() * fitScale;
            panelHeight = rideImage.getHeight() * fitScale;
            // Scene 5 slides the panel right by 2 units per second, while scenes 2 and 3 shake it
            // by 3 units on a slow sine.
            float jolt = scene == 5 ? sceneTime * 2f : (float) Math.sin(sceneTime * .45f) * 3f;
            box.set(
                    500f - panelWidth / 2f + jolt,
                    280f - panelHeight / 2f,
                    500f + panelWidth / 2f + jolt,
                    280f + panelHeight / 2f
            );
            ink.setColor(Color.WHITE);
            canvas.drawBitmap(rideImage, null, box, ink);
        }
        canvas.restore();

        line(canvas, 28, 490, 972, 490, 3, GOLD);
        String caption;
        if (scene <= 1 || scene == 4) {
            caption = "TIEF UNTER DEN STOLLEN";
        } else {
            caption = "EINE SCHICHT WIE JEDE ANDERE";
        }
        label(canvas, caption, 34, 48, 19, GOLD);

        // Scene 2 changes speaker after 5 seconds of the scene.
        if (scene == 2) {
            String line = sceneTime < 5f
                    ? "BENNE  »  Na, bereit für die nächste Schicht?"
                    : "RICHY  »  Klar. Danach erst mal wat essen.";
            label(canvas, line, 40, 540, 25, Color.WHITE);
        } else if (scene == 3) {
            label(canvas, "Der Förderkorb sinkt in die Tiefe.", 40, 540, 24,
                    Color.LTGRAY);
        }

        // Each scene starts covered in the background colour, which clears over 0.45 seconds; at
        // 0.18 seconds the alpha is 0.6 × 255 = 153. The cover starts at y = 68, below the caption
        // at y = 48, so the caption stays visible.
        float fade = Math.max(0f, 1f - sceneTime / .45f);
        rect(canvas, 25, 68, 975, 565, Color.argb((int) (fade * 255), 9, 13, 16));
        // Restoring before the final fade lets that rectangle cover the whole view in pixel
        // coordinates, letterbox bars included.
        canvas.restore();
        // Over the last 0.8 seconds, black fades in across 0.6 seconds and stays opaque for the
        // final 0.2; at time 40.5, the alpha is (40.5 - 40.2) / 0.6 = 0.5.
        if (time > DURATION - .8f) {
            float alpha = Math.min(1f, (time - (DURATION - .8f)) / .6f);
            rect(canvas, 0, 0, width, height, Color.argb((int) (alpha * 255), 0, 0, 0));
        }
    }

    /**
     * Fills five rows of eight skewed quadrilaterals, with odd rows shifted 65 units left so the
     * stones stagger like bricks; each lower row is slightly lighter.
     */
    private void rock(Canvas canvas) {
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 8; column++) {
                float offset = (row % 2) * 65;
                float x = column * 145 - offset;
                float y = row * 95 + 70;
                shape.reset();
                shape.moveTo(x, y + 9);
                shape.lineTo(x + 116, y);
                shape.lineTo(x + 140, y + 65);
                shape.lineTo(x + 32, y + 91);
                shape.close();
                ink.setColor(Color.rgb(
                        44 + row * 3,
                        46 + row * 3,
                        43 + row * 2
                ));
                canvas.drawPath(shape, ink);
            }
        }
    }

    private void rect(
            Canvas canvas,
            float left,
            float top,
            float right,
            float bottom,
            int color
    ) {
        ink.setColor(color);
        canvas.drawRect(left, top, right, bottom, ink);
    }

    private void oval(
            Canvas canvas,
            float left,
            float top,
            float right,
            float bottom,
            int color
    ) {
        ink.setColor(color);
        box.set(left, top, right, bottom);
        canvas.drawOval(box, ink);
    }

    /**
     * The stroke width set here stays on the shared Paint until the next call changes it.
     */
    private void line(
            Canvas canvas,
            float x1,
            float y1,
            float x2,
            float y2,
            float width,
            int color
    ) {
        ink.setColor(color);
        ink.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, ink);
    }

    /**
     * The text baseline sits at y, and the text size stays on the shared Paint afterwards.
     */
    private void label(
            Canvas canvas,
            String text,
            float x,
            float y,
            float size,
            int color
    ) {
        ink.setColor(color);
        ink.setTextSize(size);
        canvas.drawText(text, x, y, ink);
    }
}
