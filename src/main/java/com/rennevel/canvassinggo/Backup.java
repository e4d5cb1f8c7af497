/*
 * Restores a ZIP backup of property records and their JPEG photos into the store. restore first
 * extracts the archive into a fresh cache directory under strict name and size limits. It then
 * reads records.json, gives each record a new id and cleared sync state, and copies each
 * referenced photo under a new random name. Photos copied along the way are tracked and deleted if
 * anything fails before store.importAll returns, and the extraction directory is removed in every
 * case.
 */
package com.rennevel.canvassinggo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backup {
    /**
     * 1 GiB cap on the total uncompressed bytes extracted from all entries together.
     */
    static final long MAX_BYTES = 1L << 30;

    /**
     * Returns the number of records passed to store.importAll. Closing the ZipInputStream also
     * closes raw. A missing records.json surfaces as an exception from the file read after
     * extraction.
     */
    static int restore(Context context, Store store, InputStream raw) throws Exception {
        File dir = new File(context.getCacheDir(), "restore-" + UUID.randomUUID());
        if (!dir.mkdirs()) throw new IOException("Tidak dapat menyiapkan impor");
        List<File> written = new ArrayList<>();
        boolean finished = false;
        try {
            Set<String> names = new HashSet<>();
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    String name = entry.getName();
                    // Accepts only records.json and flat photos/ names made of letters, digits and
                    // dashes ending in .jpg. Entry names therefore hold no dots or extra
                    // separators, and each file lands directly in dir or dir/photos. A repeated
                    // name is rejected rather than overwritten.
                    if ((!name.equals("records.json") && !name.matches("photos/[a-zA-Z0-9-]+\\.jpg"))
                        || !names.add(name)) throw new IOException("Isi cadangan tidak valid");
                    // 10001 allows records.json plus up to 10000 photos.
                    if (names.size() > 10001) throw new IOException("Terlalu banyak foto dalam cadangan");
                    File target = new File(dir, name);
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        // Limits count the decompressed bytes actually read, not the size the
                        // entry declares: 10 MiB for records.json, 50 MiB per photo, and MAX_BYTES
                        // across the whole archive.
                        long entryBytes = 0, limit = name.equals("records.json")
                            ? 10L << 20 : 50L << 20;
                        byte[] buffer = new byte[1 << 16];
                        for (int read; (read = zip.read(buffer)) != -1;) {
                            total += read; entryBytes += read;
                            if (total > MAX_BYTES || entryBytes > limit) {
                                throw new IOException("Ukuran cadangan melebihi batas");
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            byte[] recordBytes = Files.readAllBytes(new File(dir, "records.json").toPath());
            JSONObject payload = new JSONObject(new String(recordBytes, StandardCharsets.UTF_8));
            // Only format 1 is understood, and a missing format key throws from getInt.
            if (payload.getInt("format") != 1) throw new IOException("Versi cadangan belum didukung");
            JSONArray source = payload.getJSONArray("records");
            if (source.length() > 10000) throw new IOException("Terlalu banyak catatan");
            List<JSONObject> records = new ArrayList<>();
            Map<String, String> mapped = new HashMap<>();
            PhotoStorage.directory(context);
            for (int i = 0; i < source.length(); i++) {
                JSONObject record = source.getJSONObject(i);
                // A name shorter than two characters after trimming rejects the entire backup, not
                // just this record.
                if (record.getString("name").trim().length() < 2) {
                    throw new IOException("Nama properti dalam cadangan tidak valid");
                }
                // A fresh id and cleared sync state make each restored record a new local record
                // rather than a copy of the backed-up identity.
                record.put("id", UUID.randomUUID().toString());
                Store.clearSyncState(record);
                JSONArray photos = record.getJSONArray("photos"), restored = new JSONArray();
                for (int p = 0; p < photos.length(); p++) {
                    String old = photos.getString(p);
                    if (!old.matches("photos/[a-zA-Z0-9-]+\\.jpg")) {
                        throw new IOException("Jalur foto tidak valid");
                    }
                    // mapped keeps one copy per backup path, so two records sharing a photo both
                    // point to the same new file.
                    if (!mapped.containsKey(old)) {
                        File backupFile = new File(dir, old);
                        // A referenced photo that is absent from the archive or empty fails the
                        // restore.
                        if (!backupFile.isFile() || backupFile.length() == 0) {
                            throw new IOException("Foto cadangan tidak lengkap");
                        }
                        String name = "photos/" + UUID.randomUUID() + ".jpg";
                        File target = PhotoStorage.destination(context, name);
                        // Registered before copying, so a partly written file is also deleted on
                        // failure.
                        written.add(target);
                        Files.copy(backupFile.toPath(), target.toPath());
                        mapped.put(old, name);
                    }
                    restored.put(mapped.get(old));
                }
                record.put("photos", restored);
                records.add(record);
            }
            store.importAll(records);
            // Set only after importAll returns; if it throws, the copied photos are deleted.
            finished = true;
            return records.size();
        } finally {
            if (!finished) for (File file : written) file.delete();
            removeTree(dir);
        }
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty directory. listFiles
     * returns null for plain files, which ends the recursion.
     */
    private static void removeTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeTree(child);
        file.delete();
    }
}
