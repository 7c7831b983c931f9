/*
 * Decodes the logo once and, on each draw, fits a fixed source rectangle of it into the view,
 * scaled uniformly and centred. The bitmap is drawn inside a layer saved with a SCREEN transfer
 * mode, so restoring the layer screen-composites those pixels onto the content already drawn
 * beneath.
 */
package com.evlevia.talesfromthedeep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Draws a cropped area of the logo, screen-blended over whatever lies behind the view. */
public final class StudioLogoView extends View {
    private final Bitmap logo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint composite = new Paint();
    /**
     * Covers 910 by 730 pixels of the decoded bitmap.
     */
    private final Rect source = new Rect(65, 350, 975, 1_080);
    private final RectF destination = new RectF();

    public StudioLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        composite.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.studio_logo);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking the smaller ratio keeps the whole crop visible. Example: a 1000x1000 view gives
        // scale about 1.0989, so the logo is 1000 wide, about 802 high, and its top sits near 99.
        float scale = Math.min(
                getWidth() / (float) source.width(),
                getHeight() / (float) source.height());
        float width = source.width() * scale;
        float height = source.height() * scale;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        destination.set(left, top, left + width, top + height);
        // The layer is bounded to the destination, so only that area is blended when it is
        // restored.
        int layer = canvas.saveLayer(destination, composite);
        canvas.drawBitmap(logo, source, destination, paint);
        canvas.restoreToCount(layer);
    }
}
