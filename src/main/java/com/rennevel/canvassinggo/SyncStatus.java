/*
 * Records the last sync result in the rennevel_auto_sync_status preferences. status and error are
 * rewritten on every call, but lastSuccess only on success, so it keeps the time of the last
 * successful run across later failures.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.content.SharedPreferences;

/** The last sync state that WebActivity.syncSnapshot shows to the page. */
final class SyncStatus {
    private SyncStatus() {}

    /** message is stored as "error"; a "success" also stamps lastSuccess with the current time. */
    static void set(Context context, String status, String message) {
        SharedPreferences.Editor editor = context.getSharedPreferences("rennevel_auto_sync_status", Context.MODE_PRIVATE).edit().putString("status", status).putString("error", message);
        if ("success".equals(status)) editor.putLong("lastSuccess", System.currentTimeMillis());
        editor.commit();
    }
}
