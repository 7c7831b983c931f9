/*
 * Draws a title scene: a background bitmap scaled to cover the view and darkened by a translucent
 * overlay, a portrait in the left quarter of the inset area whose bottom fades out, and two
 * figures cut from one shared bitmap in the right quarter. The constructor decodes the three
 * bitmaps and converts the insets to pixels. onSizeChanged works out every destination rectangle
 * and the fade gradient for the current size, and onDraw only reads them.
 */
package com.evlevia.talesfromthedeep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public final class TitleCharactersView extends View {
    /**
     * Source rectangles in the shared kobold bitmap's pixel coordinates. onDraw cuts each figure
     * out with them, and their aspect ratios set each figure's destination height.
     */
    private static final Rect KLUETER = new Rect(140, 100, 800, 877);
    private static final Rect PITTER = new Rect(930, 10, 1740, 877);

    private final Bitmap background;

    private final Bitmap floez;

    private final Bitmap kobolds;

    /**
     * The insets are stored in pixels: the constructor multiplies fixed dp values by the display
     * density.
     */
    private final float insetX;

    private final float insetTop;

    private final float insetBottom;

    private final RectF backgroundBounds = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final RectF portrait = new RectF();

    private final RectF front = new RectF();

    private final RectF back = new RectF();

    /**
     * Rebuilt on every size change, because its gradient stops depend on where the portrait's
     * bottom lands.
     */
    private Shader portraitFade;

    /**
     * DST_IN keeps the pixels already drawn and scales them by the source alpha, so the gradient
     * acts as a mask.
     */
    private final PorterDuffXfermode fadeMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    public TitleCharactersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;

        insetX = 12f * density;
        insetTop = 16f * density;
        insetBottom = 48f * density;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 2 decodes at half width and half height. The bitmap is stretched to cover
        // the view in any case.
        options.inSampleSize = 2;
        background = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.title_mine_background,
                options);
        floez = CharacterArt.loadFloez(getResources());
        kobolds = BitmapFactory.decodeResource(getResources(), R.drawable.kobold_pair);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The larger ratio makes the bitmap cover both dimensions, and the overflow is centred and
        // cropped. Example: a 1000x500 bitmap in a 1080x1920 view gives scales 1.08 and 3.84, so
        // it draws 3840 wide with its left edge at -1380.
        final float scale = Math.max(
                width / (float) background.getWidth(),
                height / (float) background.getHeight());
        final float scaledWidth = background.getWidth() * scale;
        final float scaledHeight = background.getHeight() * scale;
        backgroundBounds.set(
                (width - scaledWidth) / 2f,
                (height - scaledHeight) / 2f,
                (width + scaledWidth) / 2f,
                (height + scaledHeight) / 2f);

        // Character rects are relative to the inset origin; onDraw translates by the insets.
        final int usableWidth = Math.max(1, Math.round(width - insetX * 2f));
        // Clamping to at least 1 keeps the layout sizes positive when the insets are larger than
        // the view.
        final int usableHeight = Math.max(1, Math.round(height - insetTop - insetBottom));
        final float slotWidth = usableWidth * 0.25f;
        // The width is capped both by 96% of the slot and by the width at which the height reaches
        // 76% of the usable height, keeping the bitmap's aspect ratio.
        final float floezWidth = Math.min(
                slotWidth * 0.96f,
                usableHeight * 0.76f * floez.getWidth() / floez.getHeight());
        final float floezHeight = floezWidth * floez.getHeight() / floez.getWidth();
        final float floezLeft = (slotWidth - floezWidth) / 2f;
        // 53% of the spare vertical space goes above the portrait, so it sits slightly below
        // centre.
        final float floezTop = (usableHeight - floezHeight) * 0.53f;
        portrait.set(floezLeft, floezTop, floezLeft + floezWidth, floezTop + floezHeight);
        // The gradient runs vertically over the bottom 16% of the portrait, from opaque to
        // transparent. CLAMP keeps everything above it fully opaque.
        portraitFade = new LinearGradient(
                0f,
                portrait.bottom - floezHeight * 0.16f,
                0f,
                portrait.bottom,
                0xffffffff,
                0x00000000,
                Shader.TileMode.CLAMP);

        final float slotLeft = usableWidth - slotWidth;
        // The box for both figures is capped by 98% of the slot width and by 85% of the usable
        // height.
        final float maxKoboldWidth = Math.min(
                slotWidth * 0.98f,
                usableHeight * 0.85f);
        final float koboldLeft = slotLeft + (slotWidth - maxKoboldWidth) / 2f;
        // Both figures are 73% of the box width. The front one is left-aligned and the back one
        // right-aligned, so they overlap in the middle.
        final float frontWidth = maxKoboldWidth * 0.73f;
        final float backWidth = frontWidth;
        final float frontHeight = frontWidth * KLUETER.height() / KLUETER.width();
        final float backHeight = backWidth * PITTER.height() / PITTER.width();
        final float frontLeft = koboldLeft;
        // Centres whichever is taller: the back figure, or the front figure pushed down by 14% of
        // the usable height.
        final float frontTop = (usableHeight - Math.max(
                backHeight,
                frontHeight + usableHeight * 0.14f)) / 2f;
        final float backLeft = koboldLeft + maxKoboldWidth - backWidth;
        back.set(backLeft, frontTop, backLeft + backWidth, frontTop + backHeight);
        front.set(
                frontLeft,
                frontTop + usableHeight * 0.14f,
                frontLeft + frontWidth,
                frontTop + usableHeight * 0.14f + frontHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn before the translate, so the background and the overlay span the whole view.
        canvas.drawBitmap(background, null, backgroundBounds, paint);
        canvas.drawColor(0x99060b0e);
        canvas.save();
        canvas.translate(insetX, insetTop);

        // Fade the bottom of the portrait out by masking it with the gradient.
        final int layer = canvas.saveLayer(portrait, null);
        canvas.drawBitmap(floez, null, portrait, paint);
        paint.setShader(portraitFade);
        paint.setXfermode(fadeMode);
        canvas.drawRect(portrait, paint);
        // The paint is shared with the later bitmap draws, so the shader and mode must be cleared
        // first.
        paint.setShader(null);
        paint.setXfermode(null);
        canvas.restoreToCount(layer);

        // The back figure is drawn first so the front figure overlaps it.
        canvas.drawBitmap(kobolds, PITTER, back, paint);
        canvas.drawBitmap(kobolds, KLUETER, front, paint);
        canvas.restore();
    }
}
