/*
 * Decodes one drawable into a mutable ARGB_8888 copy, then rewrites every pixel in a single array
 * pass. Only pixels where green sits more than 65 below both red and blue are changed; all other
 * pixels keep their colour and full opacity.
 */
package com.evlevia.talesfromthedeep;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/** Provides the character artwork with its magenta backdrop keyed out to transparency. */
public final class CharacterArt {
    private CharacterArt() {
    }

    public static Bitmap loadFloez(Resources resources) {
        Bitmap source = BitmapFactory.decodeResource(resources, R.drawable.floez_bust);
        // The decoded bitmap may be immutable, and setPixels needs a mutable bitmap, so the work
        // is done on a copy.
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
        output.setHasAlpha(true);
        // Once copied, the decoded source is no longer needed, so the caller only ever owns the
        // returned copy.
        source.recycle();

        int width = output.getWidth();
        int height = output.getHeight();
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // Worked example: red 220, green 40, blue 200 gives 200 - 40 = 160, so removal is 95
            // and alpha becomes 0, with red clamped to 105.
            int neutralness = Math.min(red, blue) - green;
            if (neutralness <= 65) {
                continue;
            }
            // Fades out pixels whose red and blue clearly exceed green and clamps the remaining magenta tint.
            int removal = neutralness - 65;
            // Alpha drops by 4 for each unit above 65. Neutralness 100 gives alpha 115, and
            // neutralness 129 or more gives 0.
            int alpha = Math.max(0, 255 - removal * 4);
            pixels[index] = Color.argb(alpha, Math.min(red, green + 65), green, Math.min(blue, green + 65));
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
