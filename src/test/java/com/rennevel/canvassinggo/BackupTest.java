/*
 * Tests backup and restore through MainActivity. Export writes a ZIP with records.json followed by
 * the photos. Restore adds the records as new copies with new photo files. A ZIP with an entry
 * path that leaves the photos folder, or one without records.json, is refused and leaves no
 * records, photos or restore- folders behind. Photos in the old internal folder are moved to
 * external storage when either screen starts.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ZIP backups, restore as new copies, and the move of old internal photos at start. */
public class BackupTest extends Hosted {
    /**
     * The external photo folder where restored and moved photos end up.
     */
    File photosFolder() throws Exception { return PhotoStorage.directory(context); }

    void restore(MainActivity activity, File zip) throws Exception {
        // Delivers request code 13 with the ZIP as a file URI, as a document picker's answer would
        // arrive.
        activity.onActivityResult(13, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Done when the success toast or the error dialog shows (the progress dialog comes first).
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null && "Belum berhasil".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test public void anExportedBackupRestoresAsNewCopies() throws Exception {
        String photo = photo();
        // The same photo is used twice to check that a restored copy points both entries at one
        // new file.
        JSONObject record = record("Rumah Melati", photo, photo);
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "Cadangan");
        click(activity, "Ekspor cadangan data & foto");
        // The export asks for a file through the next started activity. Its suggested title is
        // canvassing-go-, eight digits, a dash, four digits and .zip.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("canvassing-go-\\d{8}-\\d{4}\\.zip"));
        File zip = new File(context.getCacheDir(), "backup.zip");
        // receiveResult hands the ZIP location back as the picker would.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> "Cadangan berhasil diekspor".equals(ShadowToast.getTextOfLatestToast()));
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) { file.stream().forEach(entry -> entries.add(entry.getName())); }
        // Exactly records.json first, then the photo under its stored relative path; a photo used
        // twice is written once.
        assertEquals(List.of("records.json", photo), entries);
        // Reset so the toast check in restore waits for a new toast instead of seeing the export's
        // toast.
        ShadowToast.reset();
        restore(activity, zip);
        assertEquals("1 catatan dipulihkan", ShadowToast.getTextOfLatestToast());
        List<JSONObject> all = new Store(context).all();
        assertEquals(2, all.size());
        // Store order is not relied on: the copy is whichever record has an id other than the
        // original's.
        JSONObject copy = all.get(0).getString("id").equals(record.getString("id")) ? all.get(1) : all.get(0);
        assertEquals("Rumah Melati", copy.getString("name"));
        // The copy gets a new photo path but the same bytes, as the last assertion checks.
        assertNotEquals(photo, copy.getJSONArray("photos").getString(0));
        assertEquals(copy.getJSONArray("photos").getString(0), copy.getJSONArray("photos").getString(1));
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, photo).toPath()), Files.readAllBytes(PhotoStorage.read(context, copy.getJSONArray("photos").getString(0)).toPath()));
    }

    File zip(String... namesAndContents) throws Exception {
        File zip = File.createTempFile("backup", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test public void aBackupWithABadPathOrNoRecordsIsRefusedAndLeavesNothing() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class);
        String records = new JSONObject().put("format", 1).put("records", new JSONArray().put(new JSONObject().put("name", "Rumah").put("photos", new JSONArray().put("photos/a.jpg")))).toString();
        // The records and the photo are valid, but one entry's path climbs out of photos/, and the
        // whole ZIP is refused.
        restore(activity, zip("records.json", records, "photos/a.jpg", "jpeg", "photos/../../evil.jpg", "x"));
        assertEquals("Isi cadangan tidak valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cleared so that restore waits for the second ZIP's dialog and not the first one's.
        ShadowAlertDialog.reset();
        // A ZIP with a photo but no records.json.
        restore(activity, zip("photos/a.jpg", "jpeg"));
        // Nothing from either refused ZIP is kept: no records, no photo files and no restore-
        // folders in the cache.
        assertTrue(new Store(context).all().isEmpty());
        assertEquals(0, photosFolder().list().length);
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("restore-")).length);
    }

    @Test public void oldInternalPhotosMoveToExternalStorageBeforeHomeShows() throws Exception {
        // WebActivity extends MainActivity, so the same startup move is checked for both screens.
        for (Class<? extends MainActivity> screen : List.of(MainActivity.class, WebActivity.class)) {
            File old = new File(context.getFilesDir(), "photos/" + java.util.UUID.randomUUID() + ".jpg");
            old.getParentFile().mkdirs();
            Files.write(old.toPath(), new byte[] {1, 2, 3});
            MainActivity activity = Host.launch(screen);
            // Checked only after the activity sets startupReady.
            waitFor(() -> activity.startupReady);
            assertFalse(old.exists());
            // The file keeps its name and bytes in the external folder.
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(photosFolder(), old.getName()).toPath()));
        }
    }
}
