/*
 * Exposes stored photo files to other apps through content URIs, read-only. Every entry point
 * resolves the URI through file, which accepts only /photos/<letters, digits or dashes>.jpg paths
 * naming an existing file; query reports name and size, getType sniffs the image header, and
 * openFile returns a read-only descriptor.
 */
package com.rennevel.canvassinggo;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves stored record photos read-only through content URIs. */
public class SharedPhotos extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // An invalid or missing photo yields a null cursor rather than an exception.
        try {
            File photo = file(uri);
            // With no projection the two OpenableColumns are returned; any other requested column
            // gets null.
            String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? photo.getName() : columns[i].equals(OpenableColumns.SIZE) ? photo.length() : null;
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException exception) { return null; }
    }
    @Override public String getType(Uri uri) {
        try {
            var options = new BitmapFactory.Options();
            // Only the header is decoded, so the MIME type is found without loading pixels; an
            // undecodable or invalid file falls back to image/jpeg.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(uri).getPath(), options);
            return options.outMimeType == null ? "image/jpeg" : options.outMimeType;
        } catch (FileNotFoundException exception) { return "image/jpeg"; }
    }
    @Override public Uri insert(Uri uri, android.content.ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", "rw" included, is refused.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    File file(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        // The pattern excludes "..", extra slashes and other extensions, so dropping the leading
        // slash leaves a relative name such as photos/abc-1.jpg for PhotoStorage.
        if (path == null || !path.matches("/photos/[a-zA-Z0-9-]+\\.jpg")) throw new FileNotFoundException();
        File photo = PhotoStorage.read(getContext(), path.substring(1));
        if (!photo.isFile()) throw new FileNotFoundException();
        return photo;
    }
}
