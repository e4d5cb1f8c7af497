/*
 * Stores photo files in a photos folder and resolves names of the form photos/<name>.jpg against
 * internal or external app storage. Reads try internal storage first and fall back to external,
 * while new photos always go to external storage. migrate moves old internal photos outward: each
 * is copied to a temporary .part file, checked for SHA-256 equality, renamed into place, and only
 * then is the original deleted. cleanup deletes photos in either root whose name is not in the
 * given active set.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class PhotoStorage {
  /**
   * Accepts only photos/ followed by letters, digits or hyphens and .jpg, e.g. photos/a1-b2.jpg.
   * The canonical parent must also equal root/photos, so a symbolic link in the path cannot
   * resolve outside that folder.
   */
  static File checked(File root, String relative) throws IOException {
    if (relative == null || !relative.matches("photos/[a-zA-Z0-9-]+\\.jpg")) throw new IOException("Jalur foto tidak valid");
    File file = new File(root, relative);
    if (!file.getCanonicalFile().getParentFile().equals(new File(root, "photos").getCanonicalFile())) throw new IOException("Jalur foto tidak valid");
    return file;
  }

  /**
   * getExternalFilesDir returns null when shared storage is unavailable, so callers get an
   * IOException instead of a null root.
   */
  static File externalRoot(Context context) throws IOException {
    File root = context.getExternalFilesDir(null);
    if (root == null) throw new IOException("Penyimpanan Android/data belum tersedia. Coba lagi setelah penyimpanan HP siap.");
    return root;
  }

  static File directory(Context context) throws IOException {
    File root = externalRoot(context);
    // External storage must be mounted writable before the photos folder is created.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root))) throw new IOException("Penyimpanan Android/data belum dapat ditulis. Foto lama tetap dipertahankan.");
    File directory = new File(root, "photos");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Folder foto Android/data tidak dapat dibuat");
    return directory;
  }

  /**
   * Creates the folder first and then validates the name; an existing file is refused, so a new
   * photo never replaces a stored one.
   */
  static File destination(Context context, String relative) throws IOException {
    directory(context);
    File file = checked(externalRoot(context), relative);
    if (file.exists()) throw new IOException("Nama foto sudah digunakan");
    return file;
  }

  /**
   * Returns the internal file if it exists, otherwise the external path without checking that it
   * exists. Validation errors are rethrown as FileNotFoundException with the original exception as
   * the cause.
   */
  static File read(Context context, String relative) throws FileNotFoundException {
    try {
      File internal = checked(context.getFilesDir(), relative);
      if (internal.isFile()) return internal;
      return checked(externalRoot(context), relative);
    } catch (IOException e) {
      FileNotFoundException missing = new FileNotFoundException(e.getMessage());
      missing.initCause(e);
      throw missing;
    }
  }

  /**
   * Returns true at the first regular file in internal photos/ that has a valid photo name; a
   * missing folder gives false.
   */
  static boolean hasLegacy(Context context) {
    File source = new File(context.getFilesDir(), "photos");
    File[] files = source.listFiles();
    if (files == null) return false;
    for (File file : files) if (file.isFile() && file.getName().matches("[a-zA-Z0-9-]+\\.jpg")) return true;
    return false;
  }

  static synchronized int migrate(Context context) throws IOException {
    // Nothing to move when no photos remain in internal storage.
    if (!hasLegacy(context)) return 0;
    return migrateDirectory(new File(context.getFilesDir(), "photos"), directory(context));
  }

  /**
   * Static synchronized, so it shares the class lock with migrate and cleanup, and cleanup cannot
   * delete files while a copy is running.
   */
  static synchronized int migrateDirectory(File source, File destination) throws IOException {
    if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Tujuan migrasi foto tidak tersedia");
    File[] files = source.listFiles();
    if (files == null) throw new IOException("Foto lama belum dapat dibaca");
    File[] stale = destination.listFiles();
    // Removes .migrate-*.part files left by an interrupted run before copying starts.
    if (stale != null) for (File part : stale) if (part.getName().matches("\\.migrate-[a-f0-9-]+\\.part")) part.delete();
    int copied = 0;
    for (File file : files) {
      if (!file.isFile() || !file.getName().matches("[a-zA-Z0-9-]+\\.jpg")) continue;
      if (!file.getCanonicalFile().getParentFile().equals(source.getCanonicalFile())) throw new IOException("Jalur foto lama tidak valid");
      File target = new File(destination, file.getName());
      // A missing target is copied fresh. An existing target is accepted only if it is
      // byte-identical; otherwise migration stops and nothing is deleted.
      if (!target.exists()) {
        File temporary = new File(destination, ".migrate-" + UUID.randomUUID() + ".part");
        try (InputStream input = new FileInputStream(file); FileOutputStream output = new FileOutputStream(temporary)) {
          byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
          // sync forces the copied bytes to disk before the rename makes the file visible under
          // its real name.
          output.getFD().sync();
        } catch (Throwable e) {
          temporary.delete();
          throw e;
        }
        if (!identical(file, temporary)) {
          temporary.delete();
          throw new IOException("Salinan foto belum lengkap. Foto asli dipertahankan.");
        }
        try {
          // Files.move without options fails if the target has appeared in the meantime, so an
          // existing photo is never overwritten.
          Files.move(temporary.toPath(), target.toPath());
        } catch (Throwable e) {
          temporary.delete();
          throw e;
        }
      } else if (!identical(file, target)) {
        throw new IOException("Salinan foto berbeda. Foto asli dipertahankan; migrasi dihentikan agar tidak menimpa data.");
      }
      if (!identical(file, target)) throw new IOException("Verifikasi foto gagal. Foto asli dipertahankan.");
      // A failed delete stops the loop. The copied file stays in place, and a later run treats it
      // as an identical existing target.
      if (!file.delete()) throw new IOException("Foto sudah disalin; pembersihan foto lama akan dicoba saat aplikasi dibuka lagi.");
      copied++;
    }
    // Removes the source folder only if it is now empty, because File.delete on a non-empty
    // directory just returns false.
    source.delete();
    return copied;
  }

  /**
   * The length check avoids hashing files that cannot match; MessageDigest.isEqual then compares
   * the two SHA-256 digests.
   */
  static boolean identical(File first, File second) throws IOException {
    if (!first.isFile() || !second.isFile() || first.length() != second.length()) return false;
    return MessageDigest.isEqual(digest(first), digest(second));
  }

  private static byte[] digest(File file) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
      }
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /**
   * Scans photos/ in internal storage and, when available, external storage. It deletes every
   * valid-named photo whose photos/<name> is absent from active, so an empty set deletes them all.
   * Other names, such as .part files, are kept.
   */
  static synchronized void cleanup(Context context, Set<String> active) {
    List<File> roots = new ArrayList<>();
    roots.add(context.getFilesDir());
    File external = context.getExternalFilesDir(null);
    if (external != null) roots.add(external);
    for (File root : roots) {
      File[] files = new File(root, "photos").listFiles();
      if (files == null) continue;
      for (File file : files) if (file.getName().matches("[a-zA-Z0-9-]+\\.jpg") && !active.contains("photos/" + file.getName())) file.delete();
    }
  }
}
