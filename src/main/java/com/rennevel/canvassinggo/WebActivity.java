/*
 * Hosts the app's web interface in a WebView and acts as its native backend: the page loads
 * bundled assets and stored photos from a virtual https origin and sends JSON requests through a
 * JavaScript bridge. Each request is run on the UI thread against shared form state (`editing`,
 * `photos`, `form`, `screen`), the record store and the draft kept under the "body" preference,
 * and is answered with a "native-result" event carrying its token. Other native events push state,
 * location progress, sync completion, update checks and photo-export results back to the page.
 * Camera capture, GPS lookup, address resolution and gallery or folder export run asynchronously.
 * Generation counters make late callbacks from a cancelled lookup do nothing.
 */
package com.rennevel.canvassinggo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Adds the WebView shell, the bridge and the location, photo-export and sync plumbing on top of
 * the superclass's record store, draft preferences and camera/import flow.
 */
public class WebActivity extends MainActivity {
    /**
     * Requests are accepted only when their scheme and host match this origin, and
     * `onPageFinished` treats only `ORIGIN + "/index.html"` as the moment the page is ready.
     */
    static final String ORIGIN = "https://app.canvassinggo.local";

    /**
     * Registered on the WebView as "CanvassingNative". WebView calls its methods on a background
     * thread, so the method below moves all work onto the UI thread.
     */
    final class Bridge {
        /**
         * `raw` is a JSON object with "token", "action" and an optional "data" object. Synchronous
         * actions fall through to one "native-result" reply at the end. Actions that finish later
         * (login, profile refresh, the delete dialog) return early and reply with the same token
         * from their own callback.
         */
        @JavascriptInterface public void request(final String raw) {
            runOnUiThread(() -> {
                // Starts empty so that a reply can still be built when `raw` fails to parse or has
                // no token; the page then gets an error with an empty token.
                String token = "";
                try {
                    JSONObject req = new JSONObject(raw);
                    token = req.getString("token");
                    String action = req.getString("action");
                    JSONObject data = req.optJSONObject("data");
                    // A missing or non-object "data" becomes an empty object, so the later
                    // `optString` reads give "" instead of throwing.
                    if (data == null) data = new JSONObject();
                    JSONObject result = new JSONObject();

                    if (action.equals("sync-login")) {
                        String username = data.optString("username").trim();
                        String password = data.optString("password");
                        data.remove("password");
                        // Username must be 1–120 characters after trimming and password 1–256
                        // characters. Either bound failing rejects the request before any network
                        // call.
                        if (username.isEmpty() || username.length() > 120 || password.isEmpty() || password.length() > 256) throw new IOException("Isi username dan password Rennevel yang valid.");
                        String loginToken = token;
                        // The network login runs on its own thread. On success, the credentials
                        // and account profile are saved before the snapshot reply is built, so the
                        // reply already shows the logged-in state.
                        new Thread(() -> {
                            try {
                                JSONObject login = RennevelSync.login(WebActivity.this, username, password);
                                SyncCredentials.save(WebActivity.this, username, password, login.optJSONObject("account"));
                                // The reply's state is read on the UI thread, which owns the form, as the
                                // page's own snapshot request reads it.
                                request(new JSONObject().put("token", loginToken).put("action", "snapshot").toString());
                            } catch (Exception error) {
                                // A failure answers the same token with the exception message, or
                                // a fixed fallback when the message is null.
                                try { emit("native-result", new JSONObject().put("token", loginToken).put("error", error.getMessage() == null ? "Login Rennevel gagal." : error.getMessage())); } catch (Exception ignored) {}
                            }
                        }, "rennevel-login").start();
                        // Returns without the shared reply at the end of this method; the thread
                        // above sends the only answer for this token.
                        return;
                    } else if (action.equals("account-refresh")) {
                        // Reuses the stored username and password. `read` giving null means no
                        // account is stored, and the request is rejected.
                        JSONObject credentials = SyncCredentials.read(WebActivity.this);
                        if (credentials == null) throw new IOException("Login ke akun Rennevel terlebih dahulu.");
                        String username = credentials.optString("username");
                        String password = credentials.optString("password");
                        String profileToken = token;
                        new Thread(() -> {
                            try {
                                JSONObject login = RennevelSync.login(WebActivity.this, username, password);
                                // `getJSONObject` throws when the login response has no "account",
                                // which sends that case down the error reply.
                                SyncCredentials.updateProfile(WebActivity.this, login.getJSONObject("account"));
                                request(new JSONObject().put("token", profileToken).put("action", "snapshot").toString());
                            } catch (Exception error) {
                                try { emit("native-result", new JSONObject().put("token", profileToken).put("error", error.getMessage() == null ? "Profil akun gagal dimuat." : error.getMessage())); } catch (Exception ignored) {}
                            }
                        }, "rennevel-profile").start();
                        return;
                    } else if (action.equals("sync-now")) {
                        if (!SyncCredentials.isLoggedIn(WebActivity.this)) throw new IOException("Login ke akun Rennevel terlebih dahulu.");
                        // The status is set to "queued" before the snapshot is taken, so the page
                        // shows the queued state in the same reply.
                        setSyncStatus("queued", "");
                        SyncWork.enqueueNow(WebActivity.this);
                        result = snapshot();
                    } else if (action.equals("sync-auto-enable")) {
                        if (!SyncCredentials.isLoggedIn(WebActivity.this)) throw new IOException("Login ke akun Rennevel terlebih dahulu.");
                        SyncCredentials.setAutoEnabled(WebActivity.this, true);
                        setSyncStatus("queued", "");
                        SyncWork.enable(WebActivity.this);
                        result = snapshot();
                    } else if (action.equals("sync-auto-disable")) {
                        // Needs no login, so auto sync can always be turned off. The status is
                        // reset to "idle" after the scheduled work is disabled.
                        SyncCredentials.setAutoEnabled(WebActivity.this, false);
                        SyncWork.disable(WebActivity.this);
                        setSyncStatus("idle", "");
                        result = snapshot();
                    } else if (action.equals("sync-logout")) {
                        // Scheduled work is disabled before the credentials are cleared, so no
                        // queued run starts with an account that is being removed.
                        SyncWork.disable(WebActivity.this);
                        SyncCredentials.clear(WebActivity.this);
                        setSyncStatus("idle", "");
                        result = snapshot();
                    } else if (action.equals("sync-resolve-conflict")) {
                        // Applies the user's choice for the conflicting record, then queues a
                        // manual sync run to push the result.
                        store.resolveSyncConflict(data.getString("id"), data.optString("choice"), data.optJSONObject("remote"));
                        SyncWork.enqueueManual(WebActivity.this);
                        setSyncStatus("queued", "");
                        result = snapshot();
                    } else if (action.equals("update-check")) {
                        // The check runs in the background. This reply carries an empty result,
                        // and the outcome arrives later as a "native-app-update" event.
                        checkUpdates(true);
                    } else if (action.equals("update-download")) {
                        launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdates.downloadUrl(WebActivity.this))));
                    } else if (action.equals("startup-camera-setting")) {
                        // Only a real JSON boolean is accepted. A string such as "true", which
                        // `getBoolean` would convert, is rejected.
                        Object enabled = data.opt("enabled");
                        if (!(enabled instanceof Boolean)) throw new IOException("Pilihan kamera tidak valid.");
                        // `commit` writes synchronously and returns false on failure, so a failed
                        // save is reported instead of being lost.
                        if (!getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("startupCamera", data.getBoolean("enabled")).commit()) throw new IOException("Pengaturan belum tersimpan. Coba lagi.");
                        result = new JSONObject().put("startupCamera", startupCameraEnabled());
                    } else if (action.equals("home")) { cancelLocation(); form = false; editing = null; addressManuallyEdited = false; screen = "home"; }
                    else if (action.equals("draft")) {
                        // `changed` is true when no record was being edited or the page sent a
                        // different id. In that case the manual-address flag is worked out again
                        // from the new address.
                        boolean changed = editing == null || !editing.optString("id").equals(data.optString("id"));
                        boolean addressChanged = editing != null && !editing.optString("address").equals(data.optString("address"));
                        // An address counts as typed by the user unless it is blank or is a "Lat
                        // …" coordinate placeholder written by `resolveAddress`. For example, "Lat
                        // -6.200000, Lng 106.816666" counts as not edited, while "Jl. Mawar 5"
                        // counts as edited.
                        if (changed) addressManuallyEdited = !data.optString("address").trim().isEmpty() && !data.optString("address").startsWith("Lat ");
                        else if (addressChanged) addressManuallyEdited = true;
                        // A changed address stops any pending address lookup. The location status
                        // is reset only when no GPS fix is still in progress, so an active search
                        // keeps its progress message.
                        if (addressChanged) { cancelAddress(); if (!locationPending) locationStatus("idle", ""); }
                        // When the user edits the location text, the running GPS search and
                        // address lookup are abandoned, so neither can overwrite the new value.
                        if (editing != null && !editing.optString("location").equals(data.optString("location"))) { cancelLocation(); locationStatus("idle", ""); }
                        // `validRecord` rejects an unknown id, an invalid or missing photo, or an
                        // unknown type or status. A failing draft therefore leaves `editing`
                        // unchanged.
                        editing = validRecord(data);
                        photos = editing.getJSONArray("photos");
                        // `persistDraft` stores the draft under "body" only when it holds
                        // something worth keeping.
                        form = true; screen = "form"; persistDraft();
                    }
                    else if (action.equals("delete-confirmed")) {
                        String id = data.getString("id");
                        String scope = data.getString("scope");
                        // The scope must be exactly "here" or "both". Any other value is rejected
                        // before the record is looked up.
                        if (!"here".equals(scope) && !"both".equals(scope)) throw new IOException("Pilihan penghapusan tidak valid.");
                        JSONObject record = record(data);
                        // This path is only for records already linked to Rennevel. An unsynced
                        // record is deleted through the plain "delete" action instead.
                        if (record.optString("rennevelRemoteId").isEmpty()) throw new IOException("Catatan ini tidak tersinkron ke Rennevel.");
                        store.markPendingDelete(id, scope);
                        // The saved draft is dropped when it belongs to the record being deleted,
                        // so it cannot be reopened later.
                        if (prefs.contains("body") && new JSONObject(prefs.getString("body", "{}")).optString("id").equals(id)) prefs.edit().remove("body").commit();
                        // The deletion is queued only for a logged-in account: as scheduled work
                        // when auto sync is on, otherwise as a manual run. With no login, the mark
                        // stays until sync is set up.
                        if (SyncCredentials.isLoggedIn(WebActivity.this)) {
                            setSyncStatus("queued", "");
                            if (SyncCredentials.autoEnabled(WebActivity.this)) SyncWork.enqueue(WebActivity.this);
                            else SyncWork.enqueueManual(WebActivity.this);
                        }
                        result = snapshot();
                    } else if (action.equals("delete-many") || action.equals("status-many")) {
                        JSONArray idsArray = data.getJSONArray("ids");
                        // Accepts between 1 and 500 ids. For example, an empty array or one with
                        // 501 entries is rejected before the database is touched.
                        if (idsArray.length() < 1 || idsArray.length() > 500) throw new IOException("Pilih 1 sampai 500 catatan.");
                        // The insertion-ordered set drops repeated ids, so each record is changed
                        // once. It is also reused below to decide whether the saved draft belongs
                        // to a deleted record.
                        Set<String> seen = new LinkedHashSet<>();
                        List<JSONObject> targets = new ArrayList<>();
                        String status = data.optString("status");
                        String scope = data.optString("scope");
                        boolean deleteMode = action.equals("delete-many");
                        // Status is checked only for "status-many" and scope only for
                        // "delete-many". Each mode ignores the other field.
                        if (!deleteMode && !Arrays.asList(STATUS).contains(status)) throw new IOException("Status tidak valid.");
                        if (deleteMode && !Arrays.asList("here", "both").contains(scope)) throw new IOException("Pilihan penghapusan tidak valid.");
                        SQLiteDatabase db = store.getWritableDatabase();
                        boolean pendingDelete = false;
                        // The first loop only looks records up. A missing record, or one already
                        // marked for deletion, throws before anything is written. The thrown
                        // exception skips `setTransactionSuccessful`, so the `finally` ends the
                        // transaction without committing.
                        db.beginTransaction();
                        try {
                            for (int i = 0; i < idsArray.length(); i++) {
                                String id = idsArray.getString(i);
                                if (seen.add(id)) {
                                    JSONObject record = store.find(id);
                                    if (record == null || !record.optString("rennevelPendingDelete").isEmpty()) throw new IOException("Ada catatan yang sudah tidak tersedia. Muat ulang daftar.");
                                    targets.add(record);
                                }
                            }
                            for (JSONObject record : targets) {
                                if (deleteMode) {
                                    // A record never sent to Rennevel is deleted at once. A
                                    // synced record is only marked, so the sync worker can carry
                                    // out the "here" or "both" scope.
                                    if (record.optString("rennevelRemoteId").isEmpty()) store.delete(record.getString("id"));
                                    else { store.markPendingDelete(record.getString("id"), scope); pendingDelete = true; }
                                } else {
                                    // A missing "reason" stores an empty reject reason, which
                                    // clears any earlier one.
                                    record.put("status", status).put("rejectReason", data.optString("reason"));
                                    store.save(record);
                                }
                            }
                            db.setTransactionSuccessful();
                        } finally { db.endTransaction(); }
                        if (deleteMode) {
                            // Runs only after the transaction, and drops the draft when its id was
                            // in the batch. `cleanupPhotos` then runs with the records already
                            // gone.
                            if (prefs.contains("body") && seen.contains(new JSONObject(prefs.getString("body", "{}")).optString("id"))) prefs.edit().remove("body").commit();
                            cleanupPhotos();
                        }
                        // Sync is queued for deletions only when at least one synced record was
                        // marked and an account is logged in. Status changes are queued only when
                        // auto sync is on. Deleting unsynced records queues nothing.
                        if (pendingDelete && SyncCredentials.isLoggedIn(WebActivity.this)) {
                            setSyncStatus("queued", "");
                            if (SyncCredentials.autoEnabled(WebActivity.this)) SyncWork.enqueue(WebActivity.this);
                            else SyncWork.enqueueManual(WebActivity.this);
                        } else if (!deleteMode && SyncCredentials.autoEnabled(WebActivity.this)) {
                            SyncWork.enqueue(WebActivity.this);
                        }
                        result = snapshot();
                    } else if (action.equals("save")) {
                        JSONObject rec = validRecord(data);
                        // The name must have at least 2 characters after trimming. For example, "
                        // A " is rejected.
                        if (rec.optString("name").trim().length() < 2) throw new IOException("Isi nama minimal 2 karakter");
                        JSONObject existing = store.find(rec.optString("id"));
                        // The favorite flag and the Rennevel sync fields always come from the
                        // stored record, never from the page payload. A key the stored record
                        // lacks is removed from the incoming one.
                        if (existing != null) {
                            if (existing.has("favorite")) rec.put("favorite", existing.get("favorite"));
                            else rec.remove("favorite");
                            for (String key : new String[]{"rennevelSyncedAt", "rennevelRemoteId", "rennevelRemoteUpdatedAt", "rennevelPhoneUpdatedAt", "rennevelDetached"}) {
                                if (existing.has(key)) rec.put(key, existing.get(key)); else rec.remove(key);
                            }
                        }
                        // The running location search is stopped before saving, so its callbacks
                        // cannot change the record after it has been written.
                        cancelLocation(); store.save(rec);
                        if (SyncCredentials.autoEnabled(WebActivity.this)) SyncWork.enqueue(WebActivity.this);
                        // After a save, the form closes, the draft is removed and `cleanupPhotos`
                        // runs, before the home snapshot is returned.
                        form = false; editing = null; addressManuallyEdited = false; prefs.edit().remove("body").commit(); cleanupPhotos(); screen = "home";
                        result = snapshot();
                    } else if (action.equals("discard")) { cancelLocation(); prefs.edit().remove("body").commit(); form = false; editing = null; addressManuallyEdited = false; cleanupPhotos(); }
                    else if (action.equals("favorite")) {
                        // Toggles the stored flag, treating a missing flag as false, and returns
                        // the new snapshot.
                        JSONObject rec = record(data); rec.put("favorite", !rec.optBoolean("favorite")); store.save(rec); result = snapshot();
                    } else if (action.equals("status")) {
                        // Works like "status-many" for one record: the status must be in STATUS,
                        // and a missing reason clears the reject reason.
                        JSONObject rec = record(data); String status = data.getString("status"); if (!Arrays.asList(STATUS).contains(status)) throw new IOException("Status tidak valid"); rec.put("status", status).put("rejectReason", data.optString("reason")); store.save(rec);
                        if (SyncCredentials.autoEnabled(WebActivity.this)) SyncWork.enqueue(WebActivity.this);
                        result = snapshot();
                    } else if (action.equals("delete")) {
                        JSONObject deleteRecord = record(data);
                        String id = deleteRecord.getString("id");
                        // A record with a Rennevel id needs a scope choice first, so a dialog is
                        // shown instead of deleting right away.
                        if (!deleteRecord.optString("rennevelRemoteId").isEmpty()) {
                            // The dialog answers the pending request itself once the user picks an option or cancels it.
                            String dialogToken = token;
                            new AlertDialog.Builder(WebActivity.this)
                                .setTitle("Hapus catatan tersinkron?")
                                .setMessage("Delete hanya menghapus dari Canvassing Go. Delete both menghapus dari Canvassing Go dan Rennevel; Team Sync dapat terdampak.")
                                .setItems(new String[]{"Delete", "Delete both"}, (dialog, which) -> {
                                    try {
                                        // Item 0 ("Delete") becomes scope "here" and item 1
                                        // ("Delete both") becomes "both". Picking an item closes
                                        // the dialog without firing the cancel listener, so one
                                        // reply is sent.
                                        store.markPendingDelete(id, which == 0 ? "here" : "both");
                                        if (prefs.contains("body") && new JSONObject(prefs.getString("body", "{}")).optString("id").equals(id)) prefs.edit().remove("body").commit();
                                        if (SyncCredentials.isLoggedIn(WebActivity.this)) {
                                            setSyncStatus("queued", "");
                                            if (SyncCredentials.autoEnabled(WebActivity.this)) SyncWork.enqueue(WebActivity.this);
                                            else SyncWork.enqueueManual(WebActivity.this);
                                        }
                                        emit("native-result", new JSONObject().put("token", dialogToken).put("result", snapshot()));
                                    } catch (Exception error) { error(error); try { emit("native-result", new JSONObject().put("token", dialogToken).put("error", error.getMessage())); } catch (Exception ignored) {} }
                                })
                                .setNegativeButton("Batal", (dialog, which) -> dialog.cancel())
                                .setOnCancelListener(dialog -> { try { emit("native-result", new JSONObject().put("token", dialogToken).put("result", snapshot())); } catch (Exception ignored) {} })
                                .show();
                            // The dialog sends the reply, so the shared reply at the end of this
                            // method is skipped.
                            return;
                        }
                        // An unsynced record is removed at once, together with its draft, and
                        // `cleanupPhotos` is called.
                        store.delete(id);
                        if (prefs.contains("body") && new JSONObject(prefs.getString("body", "{}")).optString("id").equals(id)) prefs.edit().remove("body").commit();
                        cleanupPhotos(); result = snapshot();
                    }
                    else if (action.equals("camera")) camera();
                    else if (action.equals("photos")) choosePhotos();
                    else if (action.equals("photo-export")) savePhotosToGallery(new JSONArray().put(data.getString("path")));
                    else if (action.equals("photos-export")) savePhotosToGallery(data.getJSONArray("photos"));
                    else if (action.equals("photos-export-folder")) savePhotosToFolder(data.getJSONArray("photos"));
                    else if (action.equals("location")) location();
                    else if (action.equals("export")) export();
                    else if (action.equals("restore")) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE), 13);
                    else if (action.equals("snapshot")) result = snapshot();
                    else if (action.equals("map")) map(record(data));
                    else if (action.equals("share")) shareRecord(record(data));
                    else if (action.equals("phone")) {
                        // "kind" selects copy, call or WhatsApp. Any other kind does nothing and
                        // still gets a reply with an empty result.
                        String phone = data.getString("number");
                        String phoneAction = data.getString("kind");
                        if (phoneAction.equals("copy")) ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Nomor telepon", phone));
                        else if (phoneAction.equals("call")) launchExternal(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
                        else if (phoneAction.equals("whatsapp")) launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + Records.whatsapp(phone))));
                    }
                    else if (action.equals("exit")) finish();
                    else throw new IOException("Tindakan tidak tersedia");
                    // The single reply for every synchronous action. `result` stays an empty
                    // object for actions that set nothing.
                    emit("native-result", new JSONObject().put("token", token).put("result", result));
                } catch (Exception error) {
                    // Any exception above, including a JSON parse failure, is answered with its
                    // message or a generic fallback.
                    try { emit("native-result", new JSONObject().put("token", token).put("error", error.getMessage() == null ? "Proses gagal" : error.getMessage())); } catch (Exception ignored) {}
                }
            });
        }
    }

    /**
     * `ready` becomes true only when index.html finishes loading, and `emit` does nothing until
     * then. The `captured*` fields carry a camera or gallery result from `onActivityResult` to
     * `renderPhotos`. `foreground` tracks the time between `onResume` and `onPause`.
     */
    WebView web; boolean ready = false; double[] capturedCoordinates; int addressGeneration; int locationGeneration; String screen = "home"; int capturedPhotoCount; boolean capturedPhoto; Double capturedHeading; String capturedSource; CameraFacing cameraFacing; boolean foreground; boolean startupCameraPending;
    /**
     * The lookup that turns coordinates into an address. The callback may be called off the main
     * thread, so `resolveAddress` posts it back to `locationHandler`.
     */
    interface AddressProvider { void request(double latitude, double longitude, Consumer<String> callback); }
    AddressProvider addressProvider = (latitude, longitude, callback) -> AddressLookup.request(this, latitude, longitude, callback);
    /**
     * Location timeouts, address timeouts and address callbacks all run on the main looper, the
     * same thread as the bridge, so the shared form fields are touched on one thread.
     */
    final Handler locationHandler = new Handler(Looper.getMainLooper());
    /**
     * `addressGeneration` and `locationGeneration` increase on each cancel, so callbacks holding
     * an older value are ignored. `locationPermissionGeneration` starts at -1, below any
     * generation, until a permission request records one.
     */
    Runnable addressTimeout; boolean addressManuallyEdited; LocationListener locationListener; Runnable locationTimeout; Location bestLocation; boolean locationPending; boolean coarseAddressRequested; int locationPermissionGeneration = -1; boolean photoExportBusy; boolean syncReceiverRegistered; boolean updateChecking;
    OnBackInvokedCallback systemBackCallback;

    /**
     * On API 33 and later, back is handled through the platform dispatcher at overlay priority.
     * Older versions use the androidx callback. Both paths go to `handleBack`.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 33) {
            systemBackCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, systemBackCallback);
        } else getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { handleBack(); } });
    }

    @Override void finishStartup(Bundle state) {
        // The startup camera is allowed only on a fresh launch, when there is no saved state and
        // no "mediaPending" flag. It is armed before the superclass startup so that
        // `maybeOpenStartupCamera` sees it.
        startupCameraPending = state == null && !prefs.getBoolean("mediaPending", false);
        super.finishStartup(state);
        maybeOpenStartupCamera();
    }
    boolean startupCameraEnabled() { return getSharedPreferences("ui", MODE_PRIVATE).getBoolean("startupCamera", false); }
    /**
     * Called from startup, `onResume` and `onPageFinished`. The call that finds all four
     * conditions met runs it. The pending flag is cleared before the setting is read, so a
     * disabled setting still uses up the one chance for this launch.
     */
    void maybeOpenStartupCamera() {
        if (!startupCameraPending || !startupReady || !ready || !foreground) return;
        startupCameraPending = false;
        if (!startupCameraEnabled()) return;
        // Opens the saved draft, or a blank record when there is none, before launching the
        // camera, so the captured photo has a form to join.
        try { edit(prefs.contains("body") ? new JSONObject(prefs.getString("body", "{}")) : new JSONObject()); camera(); }
        catch (Exception error) { error(error); }
    }
    /**
     * Reads the night-mode bits of the current configuration and reports "dark" only for
     * UI_MODE_NIGHT_YES.
     */
    String systemTheme() { return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light"; }
    void emitSystemTheme() { try { emit("native-system-theme", new JSONObject().put("mode", systemTheme())); } catch (JSONException ignored) {} }
    /**
     * A theme change while the page is loaded is pushed as "native-system-theme". Before the page
     * is ready, `snapshot` reports the theme instead.
     */
    @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); if (ready) emitSystemTheme(); }
    @Override void home() { form = false; editing = null; addressManuallyEdited = false; screen = "home"; shell(); refresh(); }
    /**
     * Uses the same manual-address rule as the "draft" action. A record with no photos gets an
     * empty array, so later code can call `photos.length()`.
     */
    @Override void edit(JSONObject record) { editing = record; addressManuallyEdited = !record.optString("address").trim().isEmpty() && !record.optString("address").startsWith("Lat "); photos = record.optJSONArray("photos"); if (photos == null) photos = new JSONArray(); form = true; screen = "form"; shell(); refresh(); }
    /**
     * The list is drawn by the page, so a list render only pushes fresh state.
     */
    @Override void renderList() { refresh(); }
    /**
     * A heading is applied only when the photo count has grown past the count recorded before the
     * import. For example, with 2 photos before capture and 3 after, the facing comes from EXIF or
     * the compass.
     */
    @Override void renderPhotos() {
        if (capturedHeading != null && photos.length() > capturedPhotoCount && editing != null) try { applyCameraFacing(capturedHeading, capturedSource); persistDraft(); } catch (Exception error) { error(error); }
        // Both flags are cleared whatever the outcome, so a later render cannot apply the same
        // capture again.
        boolean successful = capturedPhoto && photos.length() > capturedPhotoCount && editing != null; capturedPhoto = false; capturedHeading = null;
        boolean coordinatesCaptured = successful && capturedCoordinates != null; if (coordinatesCaptured) try { editing.put("location", capturedCoordinates[0] + ", " + capturedCoordinates[1]); persistDraft(); } catch (Exception error) { error(error); }
        // EXIF coordinates fill the location and go straight to address lookup. Any other
        // successful import, including gallery picks, which never carry coordinates here, starts a
        // live location search.
        capturedCoordinates = null; refresh(); if (coordinatesCaptured) resolveAddress(); else if (successful) location();
    }
    /**
     * Reports how many photos were added to the draft as a "native-success" message.
     */
    @Override void photosImported(int count) { try { emit("native-success", new JSONObject().put("message", count + " foto berhasil ditambahkan ke draf. Lengkapi data lalu tekan Simpan.")); } catch (Exception error) { error(error); } }
    void applyCameraFacing(double heading, String source) throws Exception {
        // The property's facing is stored as the opposite of the camera heading. `detectedFacing`
        // records the raw heading, its direction and whether it came from "exif" or "compass".
        editing.put("facing", CameraFacing.opposite(heading));
        editing.put("detectedFacing", new JSONObject().put("cameraHeading", heading).put("cameraDirection", CameraFacing.direction(heading)).put("facing", CameraFacing.opposite(heading)).put("source", source));
    }
    @Override protected void onResume() {
        // Also a trigger for the startup camera, because the activity may only become foreground
        // after the page and startup are ready.
        super.onResume(); foreground = true; maybeOpenStartupCamera();
        if (cameraFacing == null) cameraFacing = new CameraFacing(this);
        // The receiver is registered once per resume and, on API 33 and later, is not exported, so
        // only broadcasts from inside the app reach it.
        cameraFacing.start(); if (!syncReceiverRegistered) {
            IntentFilter syncFilter = new IntentFilter(RennevelSyncWorker.ACTION_UPDATED);
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(syncReceiver, syncFilter);
            syncReceiverRegistered = true;
        }
        // Re-enables scheduled sync on each resume while auto sync is on. The page is refreshed
        // only once it has loaded.
        if (SyncCredentials.autoEnabled(this)) { SyncWork.enable(this); if (ready) refresh(); }
        // Theme and the automatic update check are pushed only after the page is ready. Otherwise
        // `onPageFinished` does the check.
        if (ready) { emitSystemTheme(); checkUpdates(false); }
    }
    @Override protected void onPause() {
        // Compass updates stop and the sync receiver is removed while in the background.
        // `syncReceiverRegistered` keeps the register and unregister calls paired.
        foreground = false; if (cameraFacing != null) cameraFacing.stop();
        if (syncReceiverRegistered) { unregisterReceiver(syncReceiver); syncReceiverRegistered = false; }
        super.onPause();
    }
    final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        // Each sync broadcast pushes a new state once the page is loaded.
        @Override public void onReceive(Context context, Intent intent) { if (ready) { refresh(); emitSyncCompletion(); } }
    };
    void emitSyncCompletion() {
        // Only a "success" status is announced as "native-sync-complete". Other states reach the
        // page through the normal refresh.
        try { JSONObject status = syncSnapshot(); if ("success".equals(status.optString("status"))) emit("native-sync-complete", status); }
        catch (Exception ignored) {}
    }

    @Override void camera() {
        Double heading = cameraFacing == null ? null : cameraFacing.current();
        // The old heading is always removed first, so `onActivityResult` never falls back to a
        // heading from an earlier shot. The current compass reading is saved only when one exists.
        prefs.edit().remove("cameraHeading").commit(); if (heading != null) prefs.edit().putString("cameraHeading", heading.toString()).commit();
        if (heading == null) Toast.makeText(this, "Arahkan kamera ke depan properti. Jika arah foto tidak tersedia, isi arah hadap manual.", Toast.LENGTH_LONG).show();
        super.camera();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Until startup has finished, results go straight to the superclass without touching the
        // capture fields.
        if (!startupReady) { super.onActivityResult(request, result, data); return; }
        if (request == 10) {
            // Request 10 is the camera. The EXIF GPS and heading of capture.jpg are read here,
            // before `super.onActivityResult` at the end imports the photo, so
            // `capturedPhotoCount` is the count before the new photo.
            capturedHeading = null; capturedCoordinates = null; capturedPhoto = result == RESULT_OK;
            if (capturedPhoto) {
                try { capturedCoordinates = new ExifInterface(new File(getCacheDir(), "capture.jpg")).getLatLong(); }
                catch (IOException ignored) {}
                capturedPhotoCount = photos == null ? 0 : photos.length(); capturedHeading = CameraFacing.exif(new File(getCacheDir(), "capture.jpg")); capturedSource = "exif";
                // When EXIF has no heading, the compass reading saved by `camera()` is used and
                // the source becomes "compass". An unparsable value leaves no heading.
                if (capturedHeading == null && prefs.contains("cameraHeading")) try { capturedHeading = Double.valueOf(prefs.getString("cameraHeading", "")); capturedSource = "compass"; } catch (NumberFormatException ignored) {}
            }
            // Removed after every camera result, successful or not.
            prefs.edit().remove("cameraHeading").commit();
        }
        // Request 16 is the folder picker. The waiting batch is always removed, and a cancel or
        // missing folder ends the export as failed with count 0.
        if (request == 16) {
            try {
                String pending = prefs.getString("exportPhotoBatch", "[]");
                prefs.edit().remove("exportPhotoBatch").apply();
                if (result == RESULT_OK && data != null && data.getData() != null) exportPhotos(new JSONArray(pending), data.getData());
                else photoExportFinished(false, 0);
            } catch (Exception error) { photoExportFinished(false, 0); error(error); }
            // The folder result is fully handled here and is not passed to the superclass.
            return;
        }
        // Request 11 is a gallery pick: the count is recorded, but no coordinates or heading, so a
        // successful import leads `renderPhotos` to start a live location search.
        if (request == 11) { capturedPhoto = result == RESULT_OK; capturedPhotoCount = photos == null ? 0 : photos.length(); capturedCoordinates = null; capturedHeading = null; }
        super.onActivityResult(request, result, data);
    }
    @Override void persistDraft() {
        // Does nothing outside an open form. Otherwise the current photo list is copied into the
        // record before it is written.
        if (!form || editing == null) return;
        try { editing.put("photos", photos == null ? new JSONArray() : photos); writeDraft(editing); } catch (Exception error) { error(error); }
    }
    void writeDraft(JSONObject record) {
        // A draft is kept when it has an id, photos, any non-blank text field, a phone, or a type,
        // status or facing different from the default. For example, a fresh form with only the
        // default "Jual", STATUS[0] and FACING[0] removes "body" instead.
        boolean useful = record.has("id") || (record.optJSONArray("photos") != null && record.optJSONArray("photos").length() > 0);
        for (String k : new String[]{"name", "address", "vendor", "phone", "notes", "location"}) useful = useful || !record.optString(k).trim().isEmpty();
        useful = useful || !Records.phones(record).isEmpty() || !record.optString("type", "Jual").equals("Jual") || !record.optString("status", STATUS[0]).equals(STATUS[0]) || !record.optString("facing", FACING[0]).equals(FACING[0]);
        (useful ? prefs.edit().putString("body", record.toString()) : prefs.edit().remove("body")).commit();
    }

    JSONObject snapshot() throws Exception {
        // File sizes are reported only for draft photos whose paths match the stored-photo
        // pattern. Unreadable files are skipped.
        JSONObject sizes = new JSONObject(); if (photos != null) for (int i=0; i<photos.length(); i++) {
            String photo = photos.optString(i); if (photo.matches("photos/[a-zA-Z0-9-]+\\.jpg")) try { sizes.put(photo, PhotoStorage.read(this, photo).length()); } catch (IOException ignored) {}
        }
        List<JSONObject> visible = new ArrayList<>();
        // Records marked for deletion are hidden from the page until the sync worker finishes
        // them.
        for (JSONObject record : store.all()) if (record.optString("rennevelPendingDelete").isEmpty()) visible.add(record);
        // The full state the page renders from: theme, update info, records, the saved draft or
        // null, sync state, the startup-camera setting, the current screen and the type, status
        // and facing choices.
        return new JSONObject().put("systemTheme", systemTheme()).put("appUpdate", updateSnapshot()).put("photoSizes", sizes).put("records", new JSONArray(visible))
            .put("draft", prefs.contains("body") ? new JSONObject(prefs.getString("body", "{}")) : JSONObject.NULL)
            .put("sync", syncSnapshot()).put("startupCamera", startupCameraEnabled()).put("screen", screen).put("types", new JSONArray(Arrays.asList(TYPES))).put("statuses", new JSONArray(Arrays.asList(STATUS))).put("facings", new JSONArray(Arrays.asList(FACING)));
    }
    /**
     * Adds the live "checking" flag to the stored update info.
     */
    JSONObject updateSnapshot() { JSONObject update = AppUpdates.snapshot(this); try { update.put("checking", updateChecking); } catch (Exception ignored) {} return update; }
    void checkUpdates(boolean manual) {
        // Only one check runs at a time. Automatic checks also wait until `AppUpdates.shouldCheck`
        // says one is due, while a manual check skips that wait.
        if (updateChecking || (!manual && !AppUpdates.shouldCheck(this, System.currentTimeMillis()))) return;
        updateChecking = true; emitUpdateState(false, ""); new Thread(() -> {
            // The error text is cleared only when the check completes without throwing, so any
            // failure reports the generic connection message.
            String error = "Pembaruan belum dapat diperiksa. Periksa koneksi internet lalu coba lagi."; try { AppUpdates.check(this); error = ""; } catch (Exception ignored) {}
            // The flag is reset on the UI thread, and nothing is emitted once the activity is
            // destroyed.
            final String message = error; runOnUiThread(() -> { updateChecking = false; if (!isDestroyed()) emitUpdateState(manual, message); });
        }, "app-update-check").start();
    }
    void emitUpdateState(boolean manual, String error) { try { emit("native-app-update", updateSnapshot().put("manual", manual).put("error", error)); } catch (Exception ignored) {} }
    /**
     * Builds the sync panel state from stored credentials and the "rennevel_auto_sync_status"
     * preferences. "pendingDeletes" counts marked records that have no blocked origin.
     */
    JSONObject syncSnapshot() {
        try {
            SharedPreferences status = getSharedPreferences("rennevel_auto_sync_status", MODE_PRIVATE); JSONObject creds = SyncCredentials.read(this); JSONObject profile = creds == null ? null : creds.optJSONObject("profile");
            return new JSONObject().put("loggedIn", creds != null).put("enabled", SyncCredentials.autoEnabled(this)).put("username", creds == null ? "" : creds.optString("username")).put("account", profile == null ? JSONObject.NULL : new JSONObject().put("name", profile.optString("name")).put("email", profile.optString("email")).put("avatarData", profile.optString("avatarData")).put("profileFetched", profile.optBoolean("profileFetched")))
                .put("status", status.getString("status", "idle")).put("error", status.getString("error", "")).put("lastSuccess", status.getLong("lastSuccess", 0)).put("pendingDeletes", store.all().stream().filter(record -> !record.optString("rennevelPendingDelete").isEmpty() && record.optString("rennevelSyncBlockedOrigin").isEmpty()).count());
        } catch (Exception error) {
            // When credentials or records cannot be read, a minimal state with status "error" and
            // a message asking the user to re-enable auto sync is returned, keeping the last
            // success time.
            SharedPreferences status = getSharedPreferences("rennevel_auto_sync_status", MODE_PRIVATE); JSONObject reset = new JSONObject(); try { reset.put("loggedIn", SyncCredentials.isLoggedIn(this)).put("enabled", SyncCredentials.autoEnabled(this)).put("username", "").put("status", "error").put("error", "Kredensial tersimpan tidak dapat dibaca. Matikan lalu aktifkan kembali Sync otomatis.").put("lastSuccess", status.getLong("lastSuccess", 0)); } catch (JSONException ignored) {} return reset;
        }
    }
    void setSyncStatus(String status, String message) { SyncStatus.set(this, status, message); }

    /**
     * The WebView is captured at call time. The script runs only if the page is still ready and
     * the same WebView is still attached when the posted task runs, so events sent during teardown
     * are dropped.
     */
    void emit(String event, JSONObject detail) {
        WebView target = web;
        if (target == null) return;
        // The event name is JSON-quoted and the detail is added as a JSON object literal, so the
        // page receives it as `event.detail`.
        String script = "window.dispatchEvent(new CustomEvent("+JSONObject.quote(event)+",{detail:"+detail.toString()+"}));";
        target.post(() -> { if (ready && web == target) target.evaluateJavascript(script, null); });
    }
    /**
     * Any failure while building the snapshot is shown as an error instead of a state push.
     */
    void refresh() { try { emit("native-state", snapshot()); } catch (Exception error) { error(error); } }

    void shell() {
        // The shell is built only once. Later calls from `home` or `edit` reuse the existing
        // WebView.
        if (web != null) return;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        // Pads the root by the system window insets, so the page is not drawn under the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((v,insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        // Remote WebView debugging is enabled only for debuggable builds.
        web = new WebView(this); if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true); root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        setContentView(root);
        // JavaScript and DOM storage are on. File and content access, mixed content and new
        // windows are off, and network loads are blocked, so the page's resources come from
        // `shouldInterceptRequest` below.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setBlockNetworkLoads(true);
        web.addJavascriptInterface(new Bridge(), "CanvassingNative");
        web.setWebViewClient(new WebViewClient() {
            // Only the bundled assets and stored photos are served from the virtual origin; everything else is refused.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); try {
                    // A request for any other scheme or host gets a 403.
                    if (!"https".equals(uri.getScheme()) || !"app.canvassinggo.local".equals(uri.getHost())) return denied();
                    String path = uri.getPath();
                    // Maps "/media/<name>.jpg" to "photos/<name>.jpg" by dropping the 7-character
                    // "/media/" prefix. For example, "/media/ab-12.jpg" reads "photos/ab-12.jpg".
                    // The pattern allows only letters, digits and hyphens.
                    if (path != null && path.matches("/media/[a-zA-Z0-9-]+\\.jpg")) {
                        File photo = PhotoStorage.read(WebActivity.this, "photos/" + path.substring(7));
                        return new WebResourceResponse("image/jpeg", null, new FileInputStream(photo));
                    }
                    // "/" and a missing path both mean index.html. Only these five asset paths are
                    // served.
                    if (path == null || path.equals("/")) path = "/index.html"; if (!Arrays.asList("/index.html", "/app.js", "/rennevel.css", "/offline.css", "/logo.png").contains(path)) return denied();
                    // The MIME type comes from the extension, and anything not CSS, JS or PNG is
                    // served as HTML.
                    String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript" : path.endsWith(".png") ? "image/png" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open("web"+path));
                } catch (Exception ignored) { return denied(); }
            }
            // Only the main page marks the bridge ready. The first state push, the startup camera
            // and the automatic update check all wait for this.
            @Override public void onPageFinished(WebView view, String url) { if (url.equals(ORIGIN+"/index.html")) { ready = true; refresh(); maybeOpenStartupCamera(); checkUpdates(false); } }
            // Returning true cancels every navigation, so the WebView stays on the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        web.loadUrl(ORIGIN+"/index.html");
    }
    /**
     * An empty 403 response used for every refused request.
     */
    WebResourceResponse denied() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * Changes the given object in place: a missing photo list becomes an empty array. An id must
     * belong to a stored record, every photo must match the stored-photo pattern and exist as a
     * file, and type and status must be in TYPES and STATUS.
     */
    JSONObject validRecord(JSONObject record) throws Exception {
        if (record.has("id") && store.find(record.getString("id")) == null) throw new IOException("Catatan tidak ditemukan");
        JSONArray validPhotos = record.optJSONArray("photos"); if (validPhotos == null) validPhotos = new JSONArray();
        for (int i=0; i<validPhotos.length(); i++) {
            String photo = validPhotos.getString(i); if (!photo.matches("photos/[a-zA-Z0-9-]+\\.jpg") || !PhotoStorage.read(this, photo).isFile()) throw new IOException("Foto tidak tersedia");
        }
        record.put("photos", validPhotos);
        if (!Arrays.asList(TYPES).contains(record.optString("type")) || !Arrays.asList(STATUS).contains(record.optString("status"))) throw new IOException("Tipe atau status tidak valid");
        return record;
    }
    /**
     * Looks up the stored record by the payload's id and throws when it is gone.
     */
    JSONObject record(JSONObject data) throws Exception { JSONObject record = store.find(data.getString("id")); if (record == null) throw new IOException("Catatan tidak ditemukan"); return record; }
    /**
     * Before API 29, writing to shared Pictures needs WRITE_EXTERNAL_STORAGE. Without it, the
     * batch is saved under "pendingGalleryPhotos" and request 21 resumes it. The busy flag stays
     * set across the permission prompt.
     */
    void savePhotosToGallery(JSONArray paths) throws Exception {
        if (photoExportBusy) throw new IOException("Foto masih disimpan");
        validatePhotoPaths(paths); photoExportBusy = true;
        try {
            if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                prefs.edit().putString("pendingGalleryPhotos", paths.toString()).commit();
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
            } else exportPhotos(paths, null);
        } catch (Exception error) { photoExportFinished(false, 0); throw error; }
    }
    void savePhotosToFolder(JSONArray paths) throws Exception {
        // The batch waits in preferences for the folder picked with request 16.
        if (photoExportBusy) throw new IOException("Foto masih disimpan");
        validatePhotoPaths(paths); photoExportBusy = true;
        // If launching the picker fails, the busy flag is released and the failure is reported
        // before rethrowing.
        try { prefs.edit().putString("exportPhotoBatch", paths.toString()).commit(); startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 16); }
        catch (Exception error) { photoExportFinished(false, 0); throw error; }
    }
    void validatePhotoPaths(JSONArray paths) throws Exception {
        // A batch must hold 1–100 photos, each matching the stored-photo pattern and existing as a
        // file.
        if (paths.length() == 0 || paths.length() > 100) throw new IOException("Pilih 1–100 foto");
        for (int i = 0; i < paths.length(); i++) {
            String photo = paths.getString(i); if (!photo.matches("photos/[a-zA-Z0-9-]+\\.jpg") || !PhotoStorage.read(this, photo).isFile()) throw new IOException("Foto tidak tersedia");
        }
    }
    void photoExportFinished(boolean success, int count) {
        // Releases the busy flag and tells the page how many photos were saved, 0 on failure.
        photoExportBusy = false; try { emit("native-photo-export", new JSONObject().put("success", success).put("count", count)); } catch (Exception ignored) {}
    }
    /**
     * Paths are checked again because the batch may have waited in preferences while files were
     * deleted. Copying runs on a background thread and ends with one `photoExportFinished` on the
     * UI thread.
     */
    void exportPhotos(JSONArray paths, Uri destinationTree) throws Exception {
        validatePhotoPaths(paths); photoExportBusy = true; final List<String> queuedPhotos = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) queuedPhotos.add(paths.getString(i));
        new Thread(() -> {
            Exception failure = null; List<Uri> inserted = new ArrayList<>();
            try {
                for (int i = 0; i < queuedPhotos.size(); i++) {
                    // The MIME type comes from the content resolver for the photo's shared URI and
                    // defaults to image/jpeg. It chooses the file extension, and any unlisted type
                    // gets "jpg".
                    String photo = queuedPhotos.get(i); String sharedType = getContentResolver().getType(sharedPhoto(photo)); if (sharedType == null) sharedType = "image/jpeg";
                    String extension = sharedType.equals("image/png") ? "png" : sharedType.equals("image/webp") ? "webp" : sharedType.equals("image/heic") ? "heic" : sharedType.equals("image/heif") ? "heif" : "jpg";
                    // A random UUID in the name keeps repeated exports of the same photo from
                    // overwriting each other.
                    String name = "Canvasing-"+UUID.randomUUID()+"."+extension; Uri target;
                    // API 29 and later without a folder insert into MediaStore under
                    // Pictures/Canvassing Go, marked pending. Older versions write to a file path
                    // in the same folder. A picked folder creates a document in that tree.
                    if (Build.VERSION.SDK_INT >= 29 && destinationTree == null) {
                        ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, name); values.put(MediaStore.Images.Media.MIME_TYPE, sharedType); values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Canvassing Go"); values.put(MediaStore.Images.Media.IS_PENDING, 1);
                        target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else if (destinationTree == null) {
                        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Canvassing Go"); if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Folder Pictures/Canvassing Go tidak dapat dibuat");
                        ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, name); values.put(MediaStore.Images.Media.MIME_TYPE, sharedType); values.put(MediaStore.Images.Media.DATA, new File(folder, name).getAbsolutePath());
                        target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else target = DocumentsContract.createDocument(getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(destinationTree, DocumentsContract.getTreeDocumentId(destinationTree)), sharedType, name);
                    if (target == null) throw new IOException("Tidak dapat membuat foto di tujuan"); inserted.add(target);
                    // Copies in 64 KiB chunks. A null output stream counts as a failure for the
                    // whole batch.
                    try (InputStream stream = new FileInputStream(PhotoStorage.read(this, photo)); OutputStream output = getContentResolver().openOutputStream(target)) { if (output == null) throw new IOException("Tujuan penyimpanan tidak tersedia"); byte[] buffer = new byte[65536]; int read; while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read); }
                }
                // Pending MediaStore entries are published only after every photo has been copied,
                // so the gallery never shows a half-finished batch.
                if (Build.VERSION.SDK_INT >= 29 && destinationTree == null) for (Uri photo : inserted) { ContentValues finished = new ContentValues(); finished.put(MediaStore.Images.Media.IS_PENDING, 0); getContentResolver().update(photo, finished, null, null); }
            } catch (Exception error) { failure = error; for (Uri photo : inserted) try { if (destinationTree == null) getContentResolver().delete(photo, null, null); else DocumentsContract.deleteDocument(getContentResolver(), photo); } catch (Exception ignored) {} }
            final Exception finished = failure; runOnUiThread(() -> { photoExportFinished(finished == null, finished == null ? queuedPhotos.size() : 0); if (finished != null) error(new IOException("Foto belum berhasil disimpan ke galeri. Coba lagi.", finished)); });
        }, "photo-gallery-export").start();
    }
    void cancelAddress() {
        // Raising the generation makes any address callback or timeout already in flight do
        // nothing.
        addressGeneration++; if (addressTimeout != null) locationHandler.removeCallbacks(addressTimeout);
    }
    /**
     * Does nothing when the user typed the address, apart from a status message. Otherwise it
     * parses "lat, lng" from the record and writes a coordinate placeholder address at once. For
     * example, "-6.2, 106.8" becomes "Lat -6.200000, Lng 106.800000".
     */
    void resolveAddress() {
        if (!form || editing == null) return;
        if (addressManuallyEdited) { locationStatus("success", "Titik GPS tersimpan. Alamat yang Anda isi dipertahankan."); return; }
        cancelAddress(); int generation = addressGeneration; String location = editing.optString("location");
        try {
            String[] parts = location.split(","); double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            // Coordinates that are not finite or are outside ±90/±180 stop the lookup without a
            // message.
            if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return;
            String coordinateAddress = String.format(Locale.US, "Lat %.6f, Lng %.6f", lat, lng);
            applyAddress(coordinateAddress); SharedPreferences cache = getSharedPreferences("addresses", MODE_PRIVATE); String cachedAddress = cache.getString(location, "");
            // An address cached for this exact location string is used without calling the
            // provider.
            if (!cachedAddress.isEmpty()) { completeAddress(generation, location, coordinateAddress, cachedAddress); return; }
            // After 10 seconds without an answer, the lookup completes with an empty address, so
            // the placeholder stays and the user is told it is temporary.
            locationStatus("searching", "Titik GPS tersimpan. Mencari alamat…"); addressTimeout = () -> completeAddress(generation, location, coordinateAddress, ""); locationHandler.postDelayed(addressTimeout, 10_000);
            addressProvider.request(lat, lng, address -> locationHandler.post(() -> {
                if (generation != addressGeneration) return;
                // Only non-blank addresses are cached. When the cache already holds 100 entries,
                // all of them are cleared before the new one is added.
                if (address != null && !address.trim().isEmpty()) { SharedPreferences.Editor editor = cache.edit(); if (cache.getAll().size() >= 100) editor.clear(); editor.putString(location, address).apply(); }
                completeAddress(generation, location, coordinateAddress, address);
            }));
        } catch (Exception error) { locationStatus("error", "Alamat belum ditemukan. Isi alamat manual."); }
    }
    void completeAddress(int generation, String location, String coordinateAddress, String resolved) {
        // Whichever of the timeout or the provider answers first wins, because the `cancelAddress`
        // call below bumps the generation and makes the other one return here.
        if (generation != addressGeneration || !form || editing == null) return;
        // The result is applied only when the location and the placeholder address are both
        // unchanged, so an address typed during the lookup is never overwritten.
        boolean unchanged = location.equals(editing.optString("location")) && coordinateAddress.equals(editing.optString("address"));
        cancelAddress();
        if (unchanged && resolved != null && !resolved.trim().isEmpty()) applyAddress(resolved);
        if (unchanged) locationStatus("success", resolved != null && !resolved.trim().isEmpty() ? "Alamat dan titik lokasi tersimpan. Periksa alamat sebelum menyimpan." : "Titik GPS tersimpan. Alamat belum tersedia; koordinat dipakai sementara. Isi manual atau coba lagi saat online.");
    }
    void applyAddress(String address) {
        // The previous address is sent with the new one in "native-location", so the page can tell
        // what was replaced.
        try { String previous = editing.optString("address"); editing.put("address", address); persistDraft(); emit("native-location", new JSONObject().put("location", editing.optString("location")).put("address", address).put("previousAddress", previous)); }
        catch (Exception error) { error(error); }
    }
    void locationStatus(String status, String message) { try { emit("native-location-status", new JSONObject().put("status", status).put("message", message)); } catch (Exception ignored) {} }
    void cancelLocation() {
        // Stopping the location search also stops any address lookup. Bumping the generation makes
        // pending fixes, the 60-second timeout and permission results do nothing.
        cancelAddress(); locationGeneration++; locationPending = false;
        if (locationListener != null) { ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener); locationListener = null; }
        if (locationTimeout != null) locationHandler.removeCallbacks(locationTimeout);
    }
    void locationFailed(String message) { cancelLocation(); locationStatus("error", message); }
    void receiveLocation(int generation, Location location) {
        if (generation != locationGeneration || !locationPending || !form || editing == null || location == null) return;
        // A fix is ignored when it is older than 30 seconds, has a future timestamp, has no
        // positive finite accuracy, or has coordinates that are not finite or are out of range.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(); if (age < 0 || age > 30_000_000_000L || !location.hasAccuracy() || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() <= 0 || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude()) || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) return;
        // Only a fix more accurate than the best so far replaces it. For example, after a 120 m
        // fix, another 120 m fix is ignored and a 40 m fix is taken.
        if (bestLocation != null && bestLocation.getAccuracy() <= location.getAccuracy()) return;
        bestLocation = new Location(location);
        try {
            editing.put("location", location.getLatitude()+", "+location.getLongitude()); persistDraft();
            emit("native-location", new JSONObject().put("location", editing.getString("location")).put("accuracy", Math.round(location.getAccuracy())));
            // A fix within 50 m ends the search and resolves the address. A coarser fix keeps
            // searching, but asks for an address once per search so the form gets one early.
            if (location.getAccuracy() <= 50) { cancelLocation(); resolveAddress(); }
            else {
                locationStatus("searching", "Koordinat perkiraan terisi (±" + Math.round(location.getAccuracy()) + " m). Mencari alamat dan posisi lebih akurat…");
                if (!addressManuallyEdited && !coarseAddressRequested) { coarseAddressRequested = true; resolveAddress(); }
            }
        }
        catch (Exception error) { locationFailed("Lokasi tidak dapat disimpan. Coba lagi."); }
    }
    /**
     * Runs 60 seconds after the search started. The best fix found is kept with an accuracy
     * warning. When no fix arrived, the search ends with an error.
     */
    void locationExpired(int generation) {
        if (generation != locationGeneration || !locationPending) return;
        if (bestLocation != null) {
            String warning = "Koordinat terisi dengan akurasi ±"+Math.round(bestLocation.getAccuracy())+" m. Periksa titik lokasi sebelum menyimpan.";
            // Read before `cancelLocation`. If an address was already asked for from a coarse fix,
            // only the warning is shown; otherwise the address is resolved now.
            boolean alreadyHasAddress = coarseAddressRequested;
            cancelLocation();
            if (alreadyHasAddress) locationStatus("success", warning);
            else resolveAddress();
        }
        else locationFailed("Lokasi belum ditemukan. Coba di area terbuka, lalu tekan Gunakan Lokasi Saat Ini lagi.");
    }
    @Override void location() {
        if (!form || editing == null) return;
        // Every call starts a new search with a new generation and no best fix.
        cancelLocation(); bestLocation = null; coarseAddressRequested = false;
        boolean hasFine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) {
            // Remembers which search asked for permission, so `onRequestPermissionsResult` can
            // ignore an answer after that search was cancelled.
            locationPermissionGeneration = locationGeneration; locationStatus("searching", "Menunggu izin lokasi…");
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE); List<String> providers = new ArrayList<>();
        // Network and fused providers are used with either permission. GPS is used only with fine
        // location permission.
        for (String provider : manager.getProviders(true)) if (provider.equals(LocationManager.NETWORK_PROVIDER) || (hasFine && provider.equals(LocationManager.GPS_PROVIDER)) || provider.equals(LocationManager.FUSED_PROVIDER)) providers.add(provider);
        if (providers.isEmpty()) { locationFailed(hasFine ? "Aktifkan Lokasi/GPS di pengaturan HP, lalu coba lagi." : "Lokasi perkiraan belum tersedia. Izinkan Lokasi presisi di pengaturan aplikasi untuk memakai GPS offline."); return; }
        locationPending = true; int generation = locationGeneration; locationStatus("searching", hasFine ? "Mencari lokasi… Tunggu di area terbuka jika sinyal GPS lemah." : "Mencari lokasi perkiraan. Izinkan Lokasi presisi untuk titik properti yang lebih akurat.");
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { receiveLocation(generation, location); }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        boolean registered = false;
        // A provider that refuses registration is skipped. The search needs at least one provider
        // that accepts.
        for (String provider : providers) try { manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper()); registered = true; } catch (SecurityException | IllegalArgumentException ignored) {}
        if (!registered) { locationFailed("Sumber lokasi tidak dapat diakses. Periksa izin lokasi aplikasi."); return; }
        // The search times out after 60 seconds through `locationExpired`.
        locationTimeout = () -> locationExpired(generation); locationHandler.postDelayed(locationTimeout, 60_000);
        // Last known fixes are fed in at once, but still face the 30-second age limit and the
        // accuracy comparison in `receiveLocation`.
        for (String provider : providers) try { receiveLocation(generation, manager.getLastKnownLocation(provider)); } catch (SecurityException | IllegalArgumentException ignored) {}
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Request 21 resumes a gallery export waiting for storage permission. A denial ends the
        // export as failed and shows the error.
        if (request == 21) {
            String raw = prefs.getString("pendingGalleryPhotos", "[]"); prefs.edit().remove("pendingGalleryPhotos").commit();
            try {
                if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) throw new IOException("Izin penyimpanan diperlukan untuk menyimpan foto ke galeri.");
                exportPhotos(new JSONArray(raw), null);
            } catch (Exception error) { photoExportFinished(false, 0); error(error); }
            return;
        }
        if (request != 20) { super.onRequestPermissionsResult(request, permissions, results); return; }
        // Results for a search that was cancelled since the request are ignored.
        if (locationPermissionGeneration != locationGeneration) return;
        // With either location permission granted, `location()` runs again and now finds it.
        // Otherwise the search fails with instructions.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) locationFailed("Izin lokasi belum diberikan. Aktifkan izin Lokasi di pengaturan aplikasi atau isi koordinat manual.");
        else location();
    }
    private void handleBack() {
        // When the page is loaded, back is handed to the page's `window.goBack()`, which decides
        // whether to close anything. Otherwise the activity finishes.
        if (ready && web != null) web.post(() -> { if (ready && web != null) web.evaluateJavascript("window.goBack()", null); });
        else finish();
    }
    /**
     * Once the page is ready, errors appear in the page as "native-error". Before that, the
     * superclass shows them.
     */
    @Override void error(Exception error) { if (ready) try { emit("native-error", new JSONObject().put("message", error.getMessage()==null?"Proses gagal":error.getMessage())); } catch (Exception ignored) {} else super.error(error); }
    /**
     * Unregisters the API 33 back callback, stops location work and removes the bridge before
     * destroying the WebView.
     */
    @Override protected void onDestroy() { if (Build.VERSION.SDK_INT >= 33 && systemBackCallback != null) { getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackCallback); systemBackCallback = null; } cancelLocation(); if (web != null) { web.removeJavascriptInterface("CanvassingNative"); web.destroy(); } super.onDestroy(); }
}
