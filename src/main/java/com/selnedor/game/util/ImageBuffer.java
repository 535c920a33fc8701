/*
 * Turns a bitmap into a sized ARGB pixel array. convert picks a single scale factor, rescales with
 * filtering, and copies the pixels out with a row stride equal to the width.
 */
package com.selnedor.game.util;

import android.graphics.Bitmap;

/**
 * The pixels of an image for the game, as ARGB colours row by row.
 */
public class ImageBuffer {
    public final int width;
    public final int height;
    public final int[] pixels;

    private ImageBuffer(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Scales the bitmap so that its longer side is at most max_size and, where that allows, its
     * shorter side at least min_size.
     * @param keep_aspect false makes the image square, as an icon is
     * @return the pixels, or null where the bitmap is empty or too narrow to reach min_size
     */
    public static ImageBuffer convert(Bitmap bitmap, int min_size, int max_size, boolean keep_aspect) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
            return null;

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (!keep_aspect)
            width = height = Math.max(width, height);

        // The cap at max_size wins over reaching min_size, and the min_size term never shrinks the
        // image. Example: 1200x628 with min 96 and max 1920 gives min(1.6, max(1, 0.153)) = 1, so
        // the size stays 1200x628; with max 600 the scale is 0.5, giving 600x314.
        float scale = Math.min((float) max_size / Math.max(width, height),
                Math.max(1f, (float) min_size / Math.min(width, height)));
        width = Math.round(width * scale);
        height = Math.round(height * scale);
        // Example: a 2000x100 banner with min 96 and max 1000 scales by 0.5 to 1000x50. The short
        // side 50 is below 96, so the result is null.
        if (Math.min(width, height) < min_size)
            return null;

        Bitmap sized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // A 1200x628 image needs 753,600 ints, about 3 MB.
        int[] pixels = new int[width * height];
        sized.getPixels(pixels, 0, width, 0, 0, width, height);
        return new ImageBuffer(width, height, pixels);
    }
}
