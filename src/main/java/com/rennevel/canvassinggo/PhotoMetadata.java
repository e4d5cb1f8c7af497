/*
 * Writes a fixed software tag into a photo file's EXIF data and saves it in place.
 */
package com.rennevel.canvassinggo;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

final class PhotoMetadata {
  static void stamp(File photo) throws IOException {
    ExifInterface exif = new ExifInterface(photo);
    exif.setAttribute(ExifInterface.TAG_SOFTWARE, "Rennevel Canvassing Go");
    exif.saveAttributes();
  }
}
