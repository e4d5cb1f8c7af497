/*
 * Content provider that serves only capture.jpg in the app cache directory, under the URI path
 * /capture.jpg; any other path fails with FileNotFoundException. It reports every URI as
 * image/jpeg, answers queries with null, and throws UnsupportedOperationException for insert,
 * update and delete.
 */
package com.rennevel.canvassinggo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class PhotoProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"/capture.jpg".equals(uri.getPath())) throw new FileNotFoundException();
    // Any mode containing w, such as w or wt, opens the file write-only, creating it and
    // truncating earlier content; every other mode opens it read-only.
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "capture.jpg"), mode.contains("w") ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE : ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
