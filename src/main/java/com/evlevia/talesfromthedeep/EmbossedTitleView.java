/*
 * Replaces the text view's normal drawing with three passes over its own text layout. The first
 * pass draws six offset copies, filled and stroked, in two browns. The second draws a brown
 * outline, and the third fills the text with a vertical gold gradient. Every pass reuses the
 * view's TextPaint, so its style, colour, stroke width and shader are changed in sequence and
 * partly reset at the end.
 */
package com.evlevia.talesfromthedeep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmbossedTitleView extends AppCompatTextView {

    public EmbossedTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before a layout exists there is nothing to layer, so the default drawing is used.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }

        TextPaint paint = getPaint();
        float density = getResources().getDisplayMetrics().density;
        int fillColor = paint.getColor();
        // Without this, any shadow set on the paint would be drawn again by every pass.
        paint.clearShadowLayer();

        canvas.save();
        // Layout draws from its own origin, so the canvas is shifted past the padding first.
        canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());

        // Layered offset copies of the text form the embossed edge.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1.1f * density);
        // The deepest copies are drawn first so the nearer ones paint over them. Depths 6 to 4 are
        // dark and 3 to 1 are lighter. At density 2, depth 6 shifts 7.8 px right and 9.6 px down.
        for (int depth = 6; depth >= 1; depth--) {
            paint.setColor(depth > 3 ? Color.rgb(58, 30, 12) : Color.rgb(132, 78, 22));
            canvas.save();
            canvas.translate(depth * 0.65f * density, depth * 0.8f * density);
            layout.draw(canvas);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(78, 48, 15));
        layout.draw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // The gradient spans one text height from the layout top. MIRROR tiling reflects it for
        // each further band, so lower lines alternate direction.
        paint.setShader(new LinearGradient(
                0f,
                0f,
                0f,
                getTextSize(),
                new int[] {
                        0xFFFFF1A0,
                        0xFFF2CF56,
                        0xFFB98516
                },
                new float[] {0f, 0.50f, 1f},
                Shader.TileMode.MIRROR));
        layout.draw(canvas);
        paint.setShader(null);
        // The colour and stroke width are restored so that later measuring and drawing see the
        // original values.
        paint.setColor(fillColor);
        paint.setStrokeWidth(0f);
        canvas.restore();
    }
}
