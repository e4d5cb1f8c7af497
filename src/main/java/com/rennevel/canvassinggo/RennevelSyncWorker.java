/*
 * Background WorkManager job that exchanges record changes with a remote HTTP service using stored
 * credentials. doWork runs in a fixed order: log in, send pending deletions, upload up to 20
 * records that need sync, pull changes for every linked record in batches of 20, then store a
 * status and broadcast ACTION_UPDATED. After deletions and downloads, photo files no longer
 * referenced by any record or the saved draft are removed. A record with unsent local edits that
 * also changed remotely is marked as a conflict instead of being overwritten.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RennevelSyncWorker extends Worker {
  /**
   * Broadcast action sent, limited to this app's package, whenever the sync status changes.
   */
  static final String ACTION_UPDATED = "com.rennevel.canvassinggo.SYNC_UPDATED";

  public RennevelSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    boolean manual = getInputData().getBoolean("manual", false);
    // When auto sync is off, only runs queued with the manual flag continue; the rest end as
    // success so WorkManager does not retry them.
    if (!SyncCredentials.autoEnabled(context) && !manual) return Result.success();
    JSONObject credentials;
    try {
      credentials = SyncCredentials.read(context);
    } catch (Exception e) {
      SyncStatus.set(context, "error", "Tidak dapat membaca kredensial tersimpan. Matikan lalu aktifkan kembali Sync otomatis.");
      notifyUi(context);
      return Result.failure();
    }
    // No stored credentials means there is nothing to sync; this is reported as success and the
    // status is left unchanged.
    if (credentials == null) return Result.success();
    try {
      RennevelSync.login(context, credentials.getString("username"), credentials.getString("password"));
    } catch (Exception e) {
      SyncStatus.set(context, "error", e.getMessage() == null ? "Login Rennevel gagal. Periksa koneksi atau aktifkan endpoint Sync." : e.getMessage());
      notifyUi(context);
      // HTTP status 500 or above is retried; any other login failure, including non-HTTP
      // exceptions, fails the job.
      return e instanceof RennevelSync.HttpFailure && ((RennevelSync.HttpFailure) e).status >= 500 ? Result.retry() : Result.failure();
    }

    Store store = new Store(context);
    try {
      List<JSONObject> deleted = new ArrayList<>();
      // Deletions run before uploads. If RennevelSync.delete throws, store.delete is never
      // reached, so the local record stays for the next run.
      for (JSONObject record : store.all()) if (!record.optString("rennevelPendingDelete").isEmpty() && record.optString("rennevelSyncBlockedOrigin").isEmpty()) deleted.add(record);
      for (JSONObject record : deleted) {
        RennevelSync.delete(context, record.optString("id"), record.optString("rennevelRemoteId"), record.optString("rennevelPendingDelete"), credentials.getString("username"), credentials.getString("password"));
        store.delete(record.optString("id"));
      }
      if (!deleted.isEmpty()) cleanupPhotos(context, store);
      List<JSONObject> pending = new ArrayList<>();
      for (JSONObject record : store.all()) if (needsSync(record)) pending.add(record);
      // Sorting before truncating means the 20 oldest records go first; any remainder is queued
      // again through enqueueMore.
      sortPendingOldestFirst(pending);
      if (pending.size() > 20) pending = new ArrayList<>(pending.subList(0, 20));

      SyncStatus.set(context, "sending", "");
      notifyUi(context);
      boolean failed = false;
      boolean conflict = false;
      if (!pending.isEmpty()) {
        JSONArray results = RennevelSync.send(context, pending, credentials.getString("username"), credentials.getString("password")).optJSONArray("results");
        if (results != null) for (int i = 0; i < results.length(); i++) {
          JSONObject result = results.optJSONObject(i);
          // A result without success marks the run as partly failed, but the pull phase still
          // runs.
          if (result != null && !applyUploadResult(context, store, result)) failed = true;
        }
      }
      List<JSONObject> linked = new ArrayList<>();
      // Reads the store again after uploads, so linked records reflect whatever the upload results
      // saved.
      for (JSONObject record : store.all()) if (!record.optString("rennevelRemoteId").isEmpty() && record.optString("rennevelSyncBlockedOrigin").isEmpty()) linked.add(record);
      // Example: 45 linked records give the batches 0-19, 20-39 and 40-44.
      for (int start = 0; start < linked.size(); start += 20) {
        List<JSONObject> batch = linked.subList(start, Math.min(start + 20, linked.size()));
        JSONArray changes = RennevelSync.pull(context, batch, credentials.getString("username"), credentials.getString("password")).optJSONArray("changes");
        if (changes == null) continue;
        for (int i = 0; i < changes.length(); i++) {
          JSONObject change = changes.optJSONObject(i);
          if (change != null && applyRemoteChange(context, store, change)) conflict = true;
        }
      }
      if (failed || conflict) {
        SyncStatus.set(context, "error", conflict ? "Ada catatan yang diedit di HP dan Rennevel. Pilih versi yang ingin dipakai di halaman Sync." : "Sebagian catatan gagal disinkronkan. Periksa koneksi lalu coba lagi.");
        notifyUi(context);
        // Returns success so WorkManager does not retry; the stored error status carries the
        // message instead.
        return Result.success();
      }
      int remaining = 0;
      for (JSONObject record : store.all()) if (needsSync(record)) remaining++;
      SyncStatus.set(context, "success", "");
      notifyUi(context);
      // Records left beyond the 20-record cap trigger another run that keeps the manual flag.
      if (remaining > 0) SyncWork.enqueueMore(context, manual);
      return Result.success();
    } catch (RennevelSync.HttpFailure e) {
      SyncStatus.set(context, "error", e.getMessage());
      notifyUi(context);
      return e.status >= 500 ? Result.retry() : Result.failure();
    } catch (Exception e) {
      SyncStatus.set(context, "error", e.getMessage() == null ? "Sinkronisasi gagal. Periksa akun atau koneksi internet." : e.getMessage());
      notifyUi(context);
      // Any other failure, such as a JSON error or a photo download error, is retried.
      return Result.retry();
    } finally {
      store.close();
    }
  }

  /**
   * A record is skipped if it is blocked, pending delete, detached, or in conflict without forced
   * upload. Otherwise it needs upload if it was never linked, is forced, or was edited after its
   * last synced phone timestamp. Example: updated 1500 with rennevelPhoneUpdatedAt 1200 needs
   * sync; equal values do not.
   */
  static boolean needsSync(JSONObject local) {
    if (!local.optString("rennevelSyncBlockedOrigin").isEmpty() || !local.optString("rennevelPendingDelete").isEmpty()) return false;
    if (local.optBoolean("rennevelDetached")) return false;
    if (local.optBoolean("rennevelConflict") && !local.optBoolean("rennevelForceUpload")) return false;
    return local.optString("rennevelRemoteId").isEmpty() || local.optBoolean("rennevelForceUpload") || local.optLong("updated", 0) > local.optLong("rennevelPhoneUpdatedAt", 0);
  }

  static boolean applyRemoteChange(Context context, Store store, JSONObject change) throws Exception {
    return applyRemoteChange(context, store, store.snapshot(change.optString("localId")), change);
  }

  static boolean applyRemoteChange(Context context, Store store, Store.Snapshot snapshot, JSONObject change) throws Exception {
    String localId = change.optString("localId");
    // A change for a record the store no longer returns is ignored and does not count as a
    // conflict.
    if (snapshot == null) return false;
    JSONObject local = snapshot.record;
    // Remote data is refused while the local record is in conflict or has unsent edits, unless
    // rennevelUseRemote is set.
    if ((local.optBoolean("rennevelConflict") && !local.optBoolean("rennevelUseRemote")) || (needsSync(local) && !local.optBoolean("rennevelUseRemote"))) {
      store.markConflict(localId, change);
      return true;
    }
    if (change.optBoolean("deleted")) {
      // When a snapshot-based delete or save returns false, the change is stored with markConflict
      // and reported as a conflict.
      if (!store.deleteIfUnchanged(snapshot)) {
        store.markConflict(localId, change);
        return true;
      }
      cleanupPhotos(context, store);
      return false;
    }
    // A detached record loses its remote links and gets rennevelDetached, which makes needsSync
    // skip it from now on.
    if (change.optBoolean("detached")) {
      local.remove("rennevelRemoteId");
      local.remove("rennevelRemoteUpdatedAt");
      local.remove("rennevelPhoneUpdatedAt");
      local.remove("rennevelSyncedAt");
      local.put("rennevelDetached", true);
      if (!store.saveRemoteIfUnchanged(snapshot, local)) {
        store.markConflict(localId, change);
        return true;
      }
      return false;
    }
    JSONArray remotePhotos = change.optJSONArray("photos");
    JSONArray photos = new JSONArray();
    List<String> committedPhotos = new ArrayList<>();
    // All photos are downloaded before any field changes. On failure, unreferenced photos are
    // swept and the exception is rethrown.
    if (remotePhotos != null) try {
      for (int index = 0; index < remotePhotos.length(); index++) {
        JSONObject photo = remotePhotos.optJSONObject(index);
        // A photo entry without a URL aborts the whole change instead of saving a record with
        // missing images.
        if (photo == null || photo.optString("url").isEmpty()) throw new IOException("Foto Rennevel belum dapat diakses dengan aman.");
        committedPhotos.add(RennevelSync.downloadPhoto(context, photo.getString("url")));
      }
    } catch (Exception e) {
      cleanupPhotos(context, store);
      throw e;
    }
    // Status is applied first because it reads the old local status to build the history entry.
    applyRemoteStatusChange(local, change, System.currentTimeMillis());
    local.put("name", change.optString("name"));
    local.put("type", localType(change.optString("type")));
    local.put("address", change.optString("address"));
    String latitude = change.optString("latitude"), longitude = change.optString("longitude");
    // Location is stored as latitude, longitude only when both parts are present, e.g. 1.5, 2.5;
    // otherwise it is empty.
    local.put("location", !latitude.isEmpty() && !longitude.isEmpty() ? latitude + ", " + longitude : "");
    local.put("vendor", change.optString("vendorName"));
    local.put("facing", change.optString("facing", "Belum diketahui"));
    JSONArray phones = change.optJSONArray("phones");
    local.put("phones", phones == null ? new JSONArray() : phones);
    local.put("phone", phones == null || phones.length() == 0 ? "" : phones.optString(0));
    for (String photo : committedPhotos) photos.put(photo);
    local.put("photos", photos);
    long now = System.currentTimeMillis();
    // Setting rennevelPhoneUpdatedAt equal to updated makes needsSync false for the freshly
    // pulled record.
    local.put("updated", now).put("rennevelRemoteId", change.optString("remoteId")).put("rennevelRemoteUpdatedAt", change.optString("remoteUpdatedAt")).put("rennevelPhoneUpdatedAt", now).put("rennevelSyncedAt", Long.toString(now));
    // Clears conflict and override flags so the record takes part in normal sync afterwards.
    local.remove("rennevelConflict");
    local.remove("rennevelConflictRemote");
    local.remove("rennevelUseRemote");
    local.remove("rennevelForceUpload");
    local.remove("rennevelDetached");
    if (!store.saveRemoteIfUnchanged(snapshot, local)) {
      store.markConflict(localId, change);
      // Photos downloaded for the rejected write are swept unless another record or the draft
      // references them.
      cleanupPhotos(context, store);
      return true;
    }
    cleanupPhotos(context, store);
    return false;
  }

  /**
   * Sorts by creation time, oldest first; on equal creation times the larger id comes first.
   * Example: ids a and b both created at 100 sort as b, a.
   */
  static void sortPendingOldestFirst(List<JSONObject> records) {
    records.sort((left, right) -> {
      int byCreated = Long.compare(Records.created(left), Records.created(right));
      return byCreated != 0 ? byCreated : right.optString("id").compareTo(left.optString("id"));
    });
  }

  static void appendRemoteStatusHistory(JSONObject local, JSONObject change, String oldStatus, String newStatus, long now) throws Exception {
    if (oldStatus.equals(newStatus)) return;
    JSONObject activity = change.optJSONObject("statusActivity");
    long changedAt = now;
    // Uses the remote changedAt ISO-8601 instant when it parses; otherwise it uses now.
    if (activity != null) try { changedAt = Instant.parse(activity.optString("changedAt")).toEpochMilli(); } catch (Exception ignored) {}
    JSONArray source = local.optJSONArray("history");
    // Copies the existing history through its string form, so the new entry goes into a fresh
    // array.
    JSONArray history = source == null ? new JSONArray() : new JSONArray(source.toString());
    history.put(new JSONObject()
        .put("from", oldStatus)
        .put("to", newStatus)
        .put("time", changedAt)
        .put("reason", activity == null ? "" : activity.optString("reason"))
        .put("actor", activity == null ? "Rennevel" : activity.optString("actorName", "Rennevel"))
        .put("source", "Rennevel"));
    local.put("history", history);
  }

  static void applyRemoteStatusChange(JSONObject local, JSONObject change, long now) throws Exception {
    String oldStatus = local.optString("status", "Belum dihubungi");
    String newStatus = localStatus(change.optString("status"));
    appendRemoteStatusHistory(local, change, oldStatus, newStatus, now);
    JSONObject activity = change.optJSONObject("statusActivity");
    // For a rejection, an explicit remote reason wins. A new rejection without a reason clears the
    // old one, and an unchanged rejection keeps it. Every other status clears the reason.
    if (newStatus.equals("Ditolak")) {
      if (activity != null && activity.has("reason")) local.put("rejectReason", activity.optString("reason"));
      else if (!oldStatus.equals(newStatus)) local.put("rejectReason", "");
    } else local.put("rejectReason", "");
    local.put("status", newStatus);
  }

  static boolean applyUploadResult(Context context, Store store, JSONObject result) throws Exception {
    // An unsuccessful result changes nothing and reports failure to the caller.
    if (!result.optBoolean("success")) return false;
    String localId = result.optString("localId");
    if (result.optBoolean("deleted")) {
      store.delete(localId);
      cleanupPhotos(context, store);
    } else if (result.optBoolean("detached")) store.markDetached(localId);
    else store.updateSyncMetadata(localId, result.optString("syncedAt"), result.optString("remoteId"), result.optString("remoteUpdatedAt"), result.optLong("phoneUpdatedAt"));
    return true;
  }

  /**
   * Deletes the record locally and sweeps photos that nothing else references.
   */
  static void applyRemoteDeletion(Context context, Store store, String localId) {
    store.delete(localId);
    cleanupPhotos(context, store);
  }

  private static String localType(String type) {
    switch (type) {
      case "SEWA": return "Sewa";
      case "JUAL_SEWA": return "Jual / Sewa";
      case "BELI": return "Beli";
      default: return "Jual";
    }
  }

  /**
   * Unknown or empty statuses map to Belum dihubungi, the same default used when the local record
   * has no status.
   */
  private static String localStatus(String status) {
    switch (status) {
      case "CONTACTED": return "Sudah dihubungi";
      case "REJECT": return "Ditolak";
      case "BY_AGENT": return "Melalui agen";
      case "APPROVED": return "Disetujui";
      default: return "Belum dihubungi";
    }
  }

  /**
   * Collects the photo paths referenced by every stored record and by the saved draft, then
   * deletes every other photo file. If the draft cannot be parsed, nothing is deleted, because its
   * photos could not be kept.
   */
  private static void cleanupPhotos(Context context, Store store) {
    Set<String> active = new HashSet<>();
    for (JSONObject record : store.all()) {
      JSONArray photos = record.optJSONArray("photos");
      if (photos != null) for (int i = 0; i < photos.length(); i++) active.add(photos.optString(i));
    }
    SharedPreferences draft = context.getSharedPreferences("draft", Context.MODE_PRIVATE);
    if (draft.contains("body")) try {
      JSONArray photos = new JSONObject(draft.getString("body", "{}")).optJSONArray("photos");
      if (photos != null) for (int i = 0; i < photos.length(); i++) active.add(photos.optString(i));
    } catch (Exception ignored) {
      return;
    }
    PhotoStorage.cleanup(context, active);
  }

  private static void notifyUi(Context context) {
    context.sendBroadcast(new Intent(ACTION_UPDATED).setPackage(context.getPackageName()));
  }
}
