/*
 * Lays out and paints a comic speech bubble. It wraps the speech to a width limit, sizes a rounded
 * box around the lines, and keeps the box inside the horizontal view and below a minimum top. It
 * draws a tail down to the speaker point, then an optional speaker name and the body lines, and
 * returns the box for the caller to use. A single Paint is shared across calls.
 */
package com.evlevia.talesfromthedeep.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public final class SpeechBubbleRenderer {
    public static final int BACKGROUND = Color.rgb(249, 239, 212);
    /**
     * Shared by draw and text, so draw resets style, filter, alignment and size before measuring;
     * text leaves the size at its last value.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpeechBubbleRenderer() {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Draws a rounded comic bubble above tailX/tailY and returns its bounds.
     */
    public RectF draw(Canvas canvas, float tailX, float tailY, float bodySize,
                      String speaker, String speech, float viewLeft, float viewRight, float minimumTop) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColorFilter(null);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(bodySize);
        // The wrap width is capped at 390, or at the view width minus 56 when the view is
        // narrower.
        float maxWidth = Math.min(390f, viewRight - viewLeft - 56f);
        List<String> lines = new ArrayList<>();
        String current = "";
        // Greedy wrap: a word moves to a new line only when the current line is non-empty, so a
        // single word wider than maxWidth still gets its own overlong line.
        for (String word : speech.split(" ")) {
            String trial = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && paint.measureText(trial) > maxWidth) {
                lines.add(current);
                current = word;
            } else {
                current = trial;
            }
        }
        // Flushes the last line; empty speech yields no lines, leaving only padding and any
        // speaker header.
        if (!current.isEmpty()) lines.add(current);
        float textWidth = 0f;
        for (String line : lines) textWidth = Math.max(textWidth, paint.measureText(line));
        float lineHeight = paint.getFontSpacing();
        // Height is 28 padding plus one font spacing per line plus 26 for a speaker header; for
        // two lines at spacing 24 with a speaker, that is 28 + 48 + 26 = 102.
        float height = 28f + lines.size() * lineHeight + (speaker != null ? 26 : 0);
        float width = textWidth + 32f;
        // Keeps a 12-unit margin from both view edges; if the bubble is wider than the view, clamp
        // returns the minimum and the bubble hugs the left margin.
        float left = clamp(tailX - width / 2f, viewLeft + 12f, viewRight - width - 12f);
        // The bottom sits 18 above the tail tip, but moves down as needed so the top never rises
        // above minimumTop.
        float bottom = Math.max(tailY - 18f, minimumTop + height);
        float top = bottom - height;
        paint.setColor(BACKGROUND);
        canvas.drawRoundRect(left, top, left + width, bottom, 12f, 12f, paint);
        // The tail base is held at least 16 units inside each side so it clears the rounded
        // corners.
        float tailCenter = clamp(tailX, left + 16f, left + width - 16f);
        Path tail = new Path();
        tail.moveTo(tailX, tailY);
        // The base points sit one unit inside the body so no gap shows between tail and box.
        tail.lineTo(tailCenter - 10f, bottom - 1f);
        tail.lineTo(tailCenter + 10f, bottom - 1f);
        tail.close();
        canvas.drawPath(tail, paint);
        // ascent is negative, so the first baseline lands 14 units below the top plus the font's
        // ascent height.
        float lineY = top + 14f - paint.ascent();
        if (speaker != null) {
            text(canvas, speaker, left + 16f, top + 25f, 18f, Color.rgb(95, 65, 40));
            lineY += 26f;
        }
        for (String line : lines) {
            text(canvas, line, left + 16f, lineY, bodySize, Color.BLACK);
            lineY += lineHeight;
        }
        return new RectF(left, top, left + width, bottom);
    }
}
