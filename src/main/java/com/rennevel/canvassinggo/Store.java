/*
 * Keeps records in one SQLite table as JSON text keyed by id, with the updated time in its own
 * column for ordering. User edits go through save, which preserves the stored sync-state keys and
 * lets Records.prepareSave stamp times and history; sync code instead uses the metadata, conflict,
 * detach and pending-delete methods, which rewrite only the body inside a transaction. Snapshot
 * and the IfUnchanged methods give compare-and-swap writes: a remote version or delete lands only
 * if the stored body text is still exactly what was read earlier.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Local record storage in SQLite, one JSON body per row. */
final class Store extends SQLiteOpenHelper {
    /**
     * Keys owned by sync: save copies them from the stored row, clearSyncState removes them all,
     * and changeSyncEnvironment resets them per record.
     */
    private static final String[] SYNC_STATE_KEYS = {"rennevelSyncBlockedOrigin", "rennevelSyncedAt", "rennevelRemoteId", "rennevelRemoteUpdatedAt", "rennevelPhoneUpdatedAt", "rennevelDetached", "rennevelPendingDelete", "rennevelConflict", "rennevelConflictRemote", "rennevelUseRemote", "rennevelForceUpload"};
    /**
     * Schema version 1; any version change makes onUpgrade throw instead of migrating.
     */
    Store(Context context) { super(context, "canvassing.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY, body TEXT NOT NULL, updated INTEGER NOT NULL)"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("Unsupported database upgrade"); }
    /**
     * Gives a new record a random UUID, then writes it inside a transaction unless the caller,
     * such as importAll, already holds one.
     */
    void save(JSONObject r) throws JSONException {
        if (!r.has("id")) r.put("id", UUID.randomUUID().toString());
        // When nested, the outer transaction decides commit or rollback, so this call neither
        // begins, marks successful nor ends one.
        SQLiteDatabase db = getWritableDatabase(); boolean nested = db.inTransaction(); if (!nested) db.beginTransaction(); try {
            JSONObject current = find(r.getString("id"));
            // The stored sync keys overwrite the incoming ones and keys the stored row lacks are
            // removed, so an edit cannot change sync state; a record not yet stored keeps what it
            // carries.
            if (current != null) for (String key : SYNC_STATE_KEYS) if (current.has(key)) r.put(key, current.get(key)); else r.remove(key);
            Records.prepareSave(r, current, System.currentTimeMillis());
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("id", r.getString("id")); values.put("body", r.toString()); values.put("updated", r.getLong("updated"));
            // A failed insert throws, which skips setTransactionSuccessful so the transaction
            // rolls back.
            if (db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) throw new SQLiteException("Penyimpanan gagal. Draf tetap tersedia.");
            if (!nested) db.setTransactionSuccessful();
        } finally { if (!nested) db.endTransaction(); }
    }
    /**
     * Returns null for an unknown id; a body that is not valid JSON throws IllegalStateException.
     */
    JSONObject find(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM records WHERE id=?", new String[] {id})) {
            if (!cursor.moveToFirst()) return null;
            try { return new JSONObject(cursor.getString(0)); } catch (JSONException error) { throw new IllegalStateException("Data tidak dapat dibaca", error); }
        }
    }
    /**
     * Keeps the raw body text next to the parsed object so later IfUnchanged writes can match the
     * row by exact text.
     */
    Snapshot snapshot(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM records WHERE id=?", new String[] {id})) {
            if (!cursor.moveToFirst()) return null;
            String body = cursor.getString(0);
            try { return new Snapshot(body, new JSONObject(body)); } catch (JSONException error) { throw new IllegalStateException("Data tidak dapat dibaca", error); }
        }
    }
    /**
     * Replaces the body only if the row still holds the snapshot text; true means exactly one row
     * changed, false means the record was edited or deleted meanwhile and nothing was written.
     */
    boolean saveRemoteIfUnchanged(Snapshot snapshot, JSONObject remote) throws JSONException {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("body", remote.toString()); values.put("updated", remote.optLong("updated", System.currentTimeMillis()));
        return getWritableDatabase().update("records", values, "id=? AND body=?", new String[] {remote.getString("id"), snapshot.body}) == 1;
    }
    /**
     * Same text match as saveRemoteIfUnchanged, for deleting the row.
     */
    boolean deleteIfUnchanged(Snapshot snapshot) throws JSONException { return getWritableDatabase().delete("records", "id=? AND body=?", new String[] {snapshot.record.getString("id"), snapshot.body}) == 1; }
    /**
     * Records a successful sync and clears every conflict and resolution flag; the updated column
     * and time are left as they were.
     */
    void updateSyncMetadata(String id, String syncedAt, String remoteId, String remoteUpdatedAt, long phoneUpdatedAt) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            // A missing record returns before setTransactionSuccessful, so the transaction ends
            // without writing.
            JSONObject record = find(id); if (record == null) return;
            record.put("rennevelSyncedAt", syncedAt).put("rennevelRemoteId", remoteId).put("rennevelRemoteUpdatedAt", remoteUpdatedAt).put("rennevelPhoneUpdatedAt", phoneUpdatedAt);
            record.remove("rennevelConflict");
            record.remove("rennevelUseRemote");
            record.remove("rennevelForceUpload");
            record.remove("rennevelConflictRemote");
            android.content.ContentValues values = new android.content.ContentValues(); values.put("body", record.toString());
            db.update("records", values, "id=?", new String[] {id}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Drops all remote linkage and conflict state and sets rennevelDetached, leaving the record
     * local only.
     */
    void markDetached(String id) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            JSONObject record = find(id); if (record == null) return;
            record.remove("rennevelRemoteId"); record.remove("rennevelRemoteUpdatedAt"); record.remove("rennevelPhoneUpdatedAt"); record.remove("rennevelSyncedAt");
            record.remove("rennevelConflict"); record.remove("rennevelConflictRemote"); record.remove("rennevelUseRemote"); record.remove("rennevelForceUpload"); record.put("rennevelDetached", true);
            android.content.ContentValues values = new android.content.ContentValues(); values.put("body", record.toString());
            db.update("records", values, "id=?", new String[] {id}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Writes the record as is, replacing any row with the same id, without prepareSave, so history
     * and times stay untouched; the updated column takes the record's "updated" or now, and the
     * insert result is not checked.
     */
    void saveRemote(JSONObject record) throws JSONException {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("id", record.getString("id")); values.put("body", record.toString()); values.put("updated", record.optLong("updated", System.currentTimeMillis()));
        getWritableDatabase().insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Applies the user's choice for an active conflict; source must be "phone" or "rennevel", and
     * previewedRemote must be the remote version that was shown.
     */
    void resolveSyncConflict(String id, String source, JSONObject previewedRemote) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            JSONObject record = find(id); if (record == null || !record.optBoolean("rennevelConflict")) throw new IOException("Konflik sudah tidak aktif.");
            JSONObject remote = record.optJSONObject("rennevelConflictRemote"); if (remote == null || previewedRemote == null) throw new IOException("Versi konflik belum tersedia. Sinkronkan kembali terlebih dahulu.");
            // The stored remote must match the previewed one on these keys and on the deleted and
            // detached flags, so a choice made on an outdated preview is refused.
            for (String key : new String[] {"localId", "remoteId", "remoteUpdatedAt"}) {
                if (!remote.optString(key).equals(previewedRemote.optString(key))) throw new IOException("Data Rennevel berubah saat konfirmasi. Periksa dan pilih versinya kembali.");
            }
            if (remote.optBoolean("deleted") != previewedRemote.optBoolean("deleted") || remote.optBoolean("detached") != previewedRemote.optBoolean("detached")) throw new IOException("Data Rennevel berubah saat konfirmasi. Periksa dan pilih versinya kembali.");
            // Keeping the phone version requires the remote to exist and be linked to this record,
            // and takes its remoteUpdatedAt so the forced upload is based on that version.
            if ("phone".equals(source)) {
                if (remote.optBoolean("deleted") || remote.optBoolean("detached")) throw new IOException("Catatan sudah dihapus atau dilepas di Rennevel. Pilih versi Rennevel untuk menyelesaikan konflik.");
                String remoteUpdatedAt = remote.optString("remoteUpdatedAt");
                if (!id.equals(remote.optString("localId")) || record.optString("rennevelRemoteId").isEmpty() || !record.optString("rennevelRemoteId").equals(remote.optString("remoteId"))) throw new IOException("Identitas catatan konflik tidak cocok. Sinkronkan kembali terlebih dahulu.");
                // remoteUpdatedAt must parse as an ISO-8601 instant, for example
                // 2000-01-01T00:00:00Z, or the choice is refused.
                try { Instant.parse(remoteUpdatedAt); } catch (Exception exception) { throw new IOException("Versi data Rennevel belum valid. Sinkronkan kembali terlebih dahulu."); }
                record.put("rennevelRemoteUpdatedAt", remoteUpdatedAt).put("rennevelForceUpload", true).put("rennevelUseRemote", false);
            } else if ("rennevel".equals(source)) record.put("rennevelUseRemote", true).put("rennevelForceUpload", false);
            else throw new IOException("Pilihan konflik tidak valid.");
            // saveRemote runs inside this transaction, so the flag change commits only when every
            // check above has passed.
            saveRemote(record); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Flags the record as conflicted, stores the remote version for later preview, and clears
     * earlier resolution flags so the user must choose again; a missing id writes nothing.
     */
    void markConflict(String id, JSONObject remote) throws JSONException {
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try { JSONObject record=find(id); if(record==null) return; record.put("rennevelConflict",true).put("rennevelConflictRemote",remote); record.remove("rennevelForceUpload"); record.remove("rennevelUseRemote"); android.content.ContentValues v=new android.content.ContentValues(); v.put("body",record.toString()); db.update("records",v,"id=?",new String[]{id}); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }
    static void clearSyncState(JSONObject record) {
        for (String key : SYNC_STATE_KEYS) record.remove(key);
    }
    /**
     * Runs when the sync target changes. Records waiting for deletion keep their sync state and
     * are tagged with the previous origin; every other record loses all sync keys except
     * rennevelDetached. All rows change in one transaction.
     */
    void changeSyncEnvironment(String previousOrigin) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            for (JSONObject record : all()) {
                if (!record.optString("rennevelPendingDelete").isEmpty()) record.put("rennevelSyncBlockedOrigin", previousOrigin);
                else {
                    boolean detached = record.optBoolean("rennevelDetached");
                    clearSyncState(record); if (detached) record.put("rennevelDetached", true);
                }
                android.content.ContentValues values = new android.content.ContentValues(); values.put("body", record.toString());
                // A row that does not update exactly once throws, rolling back the whole
                // migration.
                if (db.update("records", values, "id=?", new String[] {record.getString("id")}) != 1) throw new SQLiteException("Migrasi tautan Sync gagal.");
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Stores the origin the deletion is pending against; changeSyncEnvironment treats any
     * non-empty value as pending.
     */
    void markPendingDelete(String id, String origin) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            JSONObject record = find(id); if (record == null) return; record.put("rennevelPendingDelete", origin);
            android.content.ContentValues values = new android.content.ContentValues(); values.put("body", record.toString());
            db.update("records", values, "id=?", new String[] {id}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Newest updated first; one unreadable body makes the whole call throw.
     */
    List<JSONObject> all() {
        var result = new ArrayList<JSONObject>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM records ORDER BY updated DESC", null)) {
            while (cursor.moveToNext()) try { result.add(new JSONObject(cursor.getString(0))); } catch (JSONException error) { throw new IllegalStateException("Data lokal tidak dapat dibaca", error); }
        }
        return result;
    }
    /**
     * All records save in one transaction; save sees it as nested, so one failure rolls back the
     * entire import.
     */
    void importAll(List<JSONObject> incoming) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { for (JSONObject record : incoming) save(record); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }
    void delete(String id) { getWritableDatabase().delete("records", "id=?", new String[] {id}); }
    /**
     * Pairs the exact stored text with its parsed record; the text is what the IfUnchanged methods
     * compare against.
     */
    static final class Snapshot { final String body; final JSONObject record; Snapshot(String body, JSONObject record) { this.body = body; this.record = record; } }
}
