/*
 * Exercises WebActivity from the page's side under Robolectric: assets and stored photos fetched
 * through Host.fetch, and Bridge actions sent with call or send from the Hosted base, whose
 * answers are read as JSON. The nested Folder provider is registered by folder() under whichever
 * authority a test needs, so photo exports have a place to write. Folder's directory and row list
 * are static, shared by every test, and emptied only by folder(), so any test that reads them must
 * call folder() before exporting. Tests seed photos and records first, open the page, act, then
 * check the Store, the activity's preferences or PhotoStorage.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The WebActivity page's ways into the app: its assets, and the Bridge's record and photo actions. */
public class PageTest extends Hosted {
    /** Stands in for a folder the user picks (a documents provider) or for the media store: files in one folder. */
    public static class Folder extends ContentProvider {
        /**
         * The directory openFile writes into; it is static because Robolectric builds the provider
         * instance itself, so a test can reach it only through the class.
         */
        static File folder;
        /**
         * Every ContentValues passed to insert, in order; update merges later values into these
         * same objects, so a test reads the final state of an export from here.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The method name is ignored, so every provider call gets this answer: a document URI
         * under the parent tree whose document id is the requested display name, so its last
         * segment is the name openFile later uses as a file name in folder.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable("uri");
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        /**
         * The returned URI is the collection URI with the display name appended, so a later update
         * or openFile on it finds the same row and the same file by its last segment.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri.buildUpon().appendPath(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).build(); }
        /**
         * A row matches when its display name equals the URI's last segment; the reported count is
         * fixed at one whatever matched.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { for (ContentValues row : rows) if (uri.getLastPathSegment().equals(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME))) row.putAll(values); return 1; }
        /**
         * The mode is not consulted: every descriptor is write-only and creates the file, enough
         * for exports, which only write.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        }
        /**
         * Queries, types and deletes give null or zero; the tests look at results only through
         * folder and rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * A fresh temporary directory and an empty row list are set before registering, because both
     * are static and would otherwise hold files and rows from an earlier test; the directory is
     * returned so the test can count or read what was written.
     */
    File folder(String authority) throws Exception {
        Folder.folder = Files.createTempDirectory("folder").toFile();
        Folder.rows.clear();
        Robolectric.setupContentProvider(Folder.class, authority);
        return Folder.folder;
    }

    /**
     * The smallest draft body the tests build on; put returns the same object, so callers chain
     * extra fields such as phones, photos or a different status onto it.
     */
    static JSONObject draft(String name) throws Exception { return new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", name); }

    /**
     * Each of the five asset paths must answer with its MIME type and a non-empty body, a stored
     * photo must come back byte for byte under /media/, and every other request must get status
     * 403.
     */
    @Test public void theClientServesTheFiveAssetsAndStoredPhotosAndRefusesAllElse() throws Exception {
        String photo = photo();
        WebActivity activity = page();
        String[][] assets = {{"/", "text/html"}, {"/app.js", "application/javascript"}, {"/rennevel.css", "text/css"}, {"/offline.css", "text/css"}, {"/logo.png", "image/png"}};
        for (String[] asset : assets) {
            WebResourceResponse response = Host.fetch(activity, WebActivity.ORIGIN + asset[0]);
            assertEquals(asset[1], response.getMimeType());
            assertTrue(response.getData().readAllBytes().length > 0);
        }
        // substring(7) drops the first seven characters of the stored path; for a path of the form
        // photos/<name>, like the missing-photo path used later, that is the photos/ prefix,
        // leaving the name /media/ expects.
        WebResourceResponse image = Host.fetch(activity, WebActivity.ORIGIN + "/media/" + photo.substring(7));
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, photo).toPath()), image.getData().readAllBytes());
        // Refused are another host, a look-alike origin, a path outside the asset list, a
        // parent-directory escape out of /media/ and a photo that does not exist; passing the URL
        // as the message names the one that failed.
        for (String refused : new String[] {"https://example.com/index.html", "http://app.canvassinggo.local/index.html", WebActivity.ORIGIN + "/web/app.js", WebActivity.ORIGIN + "/media/../canvassing.jpg", WebActivity.ORIGIN + "/media/missing.jpg"}) {
            assertEquals(refused, 403, Host.fetch(activity, refused).getStatusCode());
        }
    }

    @Test public void photosGoToAChosenFolder() throws Exception {
        File folder = folder("com.example.folders");
        String first = photo(), second = photo();
        WebActivity activity = page();
        // The folder export only asks for a folder at this point, leaving the batch pending, so a
        // single export made while it waits is answered with an error instead of a result.
        call(activity, "photos-export-folder", new JSONObject().put("photos", new JSONArray().put(first).put(second)));
        assertEquals("Foto masih disimpan", call(activity, "photo-export", new JSONObject().put("path", first)).getString("error"));
        // The export must have started a folder picker for result; receiveResult below answers
        // that same intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The tree URI uses the authority folder() registered, so creating and writing each
        // document goes through Folder.call and Folder.openFile into the temporary directory.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.example.folders", "Pictures")));
        // The export finishes asynchronously, so the test waits for the native-photo-export event
        // the activity sends to the page.
        JSONObject done = waitFor(() -> Host.last("native-photo-export"));
        assertTrue(done.getBoolean("success"));
        assertEquals(2, done.getInt("count"));
        assertEquals(2, folder.list().length);
        // Once the batch is written, the pending batch is gone from the preferences, so it will
        // not be replayed.
        assertFalse(activity.prefs.contains("exportPhotoBatch"));
    }

    @Test public void photosGoToTheGalleryThroughTheMediaStore() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the activity's media-store inserts, updates
        // and writes to Folder, so the gallery is the temporary directory.
        File gallery = folder(MediaStore.AUTHORITY);
        String photo = photo();
        WebActivity activity = page();
        call(activity, "photos-export", new JSONObject().put("photos", new JSONArray().put(photo)));
        assertTrue(waitFor(() -> Host.last("native-photo-export")).getBoolean("success"));
        // rows.get(0) holds the insert values merged with every later update, so these are the
        // values left once the export ended: the relative folder and an IS_PENDING of zero.
        assertEquals("Pictures/Canvassing Go", Folder.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(Integer.valueOf(0), Folder.rows.get(0).getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, photo).toPath()), Files.readAllBytes(gallery.listFiles()[0].toPath()));
        // A path with no stored file gives an error answer rather than an event.
        assertEquals("Foto tidak tersedia", call(activity, "photo-export", new JSONObject().put("path", "photos/missing.jpg")).getString("error"));
    }

    @Test public void aDraftSurvivesARecreatedActivityThenSavesWithItsHistory() throws Exception {
        // The controller is kept so the same activity can be recreated below, as on a
        // configuration change.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        Host.loadPage(controller.get());
        // The one-character name is accepted as a draft, so drafts are stored without the name
        // rule that saving enforces below.
        call(controller.get(), "draft", draft("R").put("phones", new JSONArray().put("0812").put("0813")));
        // The recreated activity is a new instance, so its page is loaded again before its state
        // event is read.
        WebActivity activity = controller.recreate().get();
        Host.loadPage(activity);
        JSONObject state = Host.last("native-state");
        assertEquals("form", state.getString("screen"));
        assertEquals("R", state.getJSONObject("draft").getString("name"));
        // Saving the restored draft applies the name rule the draft skipped and answers with an
        // error instead of a result.
        assertEquals("Isi nama minimal 2 karakter", call(activity, "save", state.getJSONObject("draft")).getString("error"));
        // A rejected status is saved with its reason; a successful save clears the draft, so the
        // result's draft is JSON null.
        JSONObject saved = call(activity, "save", draft("Rumah Melati").put("status", "Ditolak").put("rejectReason", "Mahal")).getJSONObject("result");
        assertTrue(saved.isNull("draft"));
        String id = saved.getJSONArray("records").getJSONObject(0).getString("id");
        // Changing the status appends a history entry holding the old and new status, checked as
        // the first entry below.
        JSONObject changed = call(activity, "status", new JSONObject().put("id", id).put("status", "Disetujui")).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        JSONObject history = changed.getJSONArray("history").getJSONObject(0);
        assertEquals("Ditolak", history.getString("from"));
        assertEquals("Disetujui", history.getString("to"));
        // The favourite action sets the flag on a record that had none, and the result carries the
        // updated list.
        assertTrue(call(activity, "favorite", new JSONObject().put("id", id)).getJSONObject("result").getJSONArray("records").getJSONObject(0).getBoolean("favorite"));
    }

    @Test public void aDiscardedDraftTakesItsPhotosAlong() throws Exception {
        String photo = photo();
        WebActivity activity = page();
        call(activity, "draft", draft("Rumah").put("photos", new JSONArray().put(photo)));
        // The draft is kept under the body preference key; discarding removes that key and deletes
        // every photo the draft listed.
        assertTrue(activity.prefs.contains("body"));
        call(activity, "discard");
        assertFalse(activity.prefs.contains("body"));
        assertFalse(PhotoStorage.read(context, photo).exists());
        // A draft with a type outside the allowed set is refused with an error.
        assertEquals("Tipe atau status tidak valid", call(activity, "draft", new JSONObject().put("type", "Beli").put("status", "Belum dihubungi")).getString("error"));
    }

    @Test public void bulkStatusAndDeleteChangeEveryChosenRecordOrNone() throws Exception {
        String photo = photo();
        String first = record("Rumah Melati", photo).getString("id"), second = record("Ruko Mawar").getString("id");
        WebActivity activity = page();
        JSONArray ids = new JSONArray().put(first).put(second);
        // One unknown id among the chosen ones fails the whole status change, and the next line
        // shows the known record kept its old status.
        assertEquals("Ada catatan yang sudah tidak tersedia. Muat ulang daftar.", call(activity, "status-many", new JSONObject().put("ids", new JSONArray().put(first).put("hilang")).put("status", "Disetujui")).getString("error"));
        assertEquals("Belum dihubungi", new Store(context).find(first).getString("status"));
        // With every id valid, the status change and its reason apply to both records.
        JSONArray records = call(activity, "status-many", new JSONObject().put("ids", ids).put("status", "Ditolak").put("reason", "Mahal")).getJSONObject("result").getJSONArray("records");
        for (int i = 0; i < 2; i++) assertEquals("Mahal", records.getJSONObject(i).getString("rejectReason"));
        // Deleting many needs a scope; without one the request is refused, and with scope here
        // both records and their photos go.
        assertEquals("Pilihan penghapusan tidak valid.", call(activity, "delete-many", new JSONObject().put("ids", ids)).getString("error"));
        assertEquals(0, call(activity, "delete-many", new JSONObject().put("ids", ids).put("scope", "here")).getJSONObject("result").getJSONArray("records").length());
        assertFalse(PhotoStorage.read(context, photo).exists());
    }

    @Test public void deleteRemovesALocalRecordAndAsksForASyncedOne() throws Exception {
        String local = record("Rumah Lokal").getString("id"), linked = record("Rumah Tersinkron").getString("id");
        // Giving the record sync metadata with a remote id marks it as synced, which makes
        // deletion ask first.
        new Store(context).updateSyncMetadata(linked, "1", "remote-1", "2026-01-01T00:00:00Z", 1);
        WebActivity activity = page();
        call(activity, "delete", new JSONObject().put("id", local));
        assertNull(new Store(context).find(local));
        // send is used instead of call because the answer comes only after the dialog is answered;
        // the returned token fetches it later through answer.
        String token = send(activity, "delete", new JSONObject().put("id", linked));
        Host.idle();
        // Item 1 is the choice that stores the pending delete scope both, as the next assertion
        // checks; the record stays in the Store, only marked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals("both", new Store(context).find(linked).getString("rennevelPendingDelete"));
        // The marked record is left out of the list sent back to the page, so the answer holds no
        // records.
        assertEquals(0, answer(token).getJSONObject("result").getJSONArray("records").length());
        // Confirming a delete on both sides is refused for a record without sync metadata.
        assertEquals("Catatan ini tidak tersinkron ke Rennevel.", call(activity, "delete-confirmed", new JSONObject().put("id", record("Baru").getString("id")).put("scope", "both")).getString("error"));
    }

    @Test public void theStartupCameraSettingTakesOnlyABooleanAndOpensTheCameraOnce() throws Exception {
        WebActivity activity = page();
        // The setting takes only a JSON boolean; the string true is refused with an error.
        assertEquals("Pilihan kamera tidak valid.", call(activity, "startup-camera-setting", new JSONObject().put("enabled", "true")).getString("error"));
        assertTrue(call(activity, "startup-camera-setting", new JSONObject().put("enabled", true)).getJSONObject("result").getBoolean("startupCamera"));
        // A new activity built after the setting is stored starts a camera capture once its page
        // loads.
        ActivityController<WebActivity> launch = Robolectric.buildActivity(WebActivity.class).setup();
        Host.loadPage(launch.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(launch.get()).getNextStartedActivityForResult().intent.getAction());
        // Pausing and resuming does not start the camera again, so the capture belongs to the
        // first load only.
        launch.pause().resume();
        Host.idle();
        assertNull(shadowOf(launch.get()).getNextStartedActivityForResult());
    }

    @Test public void mapAndPhoneOpenTheirAppsAndCopyTakesTheNumber() throws Exception {
        JSONObject record = record("Rumah Melati");
        new Store(context).save(record.put("location", "-6.2, 106.8"));
        WebActivity activity = page();
        call(activity, "map", new JSONObject().put("id", record.getString("id")));
        // The map query is the stored location text, URL-encoded: the comma becomes %2C and the
        // space %20.
        assertEquals("geo:0,0?q=-6.2%2C%20106.8", shadowOf(activity).getNextStartedActivity().getDataString());
        call(activity, "phone", new JSONObject().put("number", "0812-3456").put("kind", "whatsapp"));
        // The chat link uses digits only with the leading zero replaced by the country code:
        // 0812-3456 gives 08123456, then 628123456.
        assertEquals("https://wa.me/628123456", shadowOf(activity).getNextStartedActivity().getDataString());
        call(activity, "phone", new JSONObject().put("number", "0812-3456").put("kind", "call"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        call(activity, "phone", new JSONObject().put("number", "0812-3456").put("kind", "copy"));
        // The copy kind puts the number on the clipboard exactly as given, hyphen included.
        assertEquals("0812-3456", ((ClipboardManager) context.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
