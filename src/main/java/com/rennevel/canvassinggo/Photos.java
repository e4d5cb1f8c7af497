/*
 * Decodes a stored photo in two passes: first it reads only the image size, then it decodes a
 * downscaled bitmap. It throws IOException when either pass gets nothing.
 */
package com.rennevel.canvassinggo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/** Decodes stored photos for display at a bounded size. */
final class Photos {
    private Photos() {}

    /**
     * Reads the bounds first, then decodes with the power-of-two inSampleSize that brings the
     * longer side to maxSize or below, e.g. 4000×3000 with 900 gives a sample of 8 (500×375).
     */
    static Bitmap thumbnail(File photo, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        // The bounds pass leaves width or height at -1 or 0 when the file is missing or not an
        // image, so such a file fails here before any pixels are decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Foto tidak dapat dibaca");
        // The division is integer, so a longest side of 1000 with maxSize 500 stops at a sample of
        // 2, because 500 is not above 500.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) sample *= 2;
        // A fresh Options drops inJustDecodeBounds, so this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
        if (bitmap == null) throw new IOException("Foto tidak dapat dibaca");
        return bitmap;
    }
}
