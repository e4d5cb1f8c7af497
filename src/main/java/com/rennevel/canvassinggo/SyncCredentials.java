/*
 * Keeps the Rennevel login as one JSON string under "credentials" in the rennevel_sync
 * preferences, tagged with the sync origin at save time, with the autoEnabled boolean beside it.
 * save writes it and throws when the commit fails. read compares the origin and, on a mismatch,
 * has Store unlink records and then clears everything. updateProfile rewrites only the profile and
 * origin of a login that read accepts.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The stored Rennevel login: username, password, the account profile shown on the Sync page, and
 * the sync origin it was saved for. The auto-sync switch is kept beside it.
 */
final class SyncCredentials {
    static final String PREFS = "rennevel_sync";

    private SyncCredentials() {}

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static void save(Context context, String username, String password, JSONObject account) throws Exception {
        JSONObject credentials = new JSONObject().put("username", username).put("password", password).put("origin", RennevelSync.origin(context)).put("profile", profile(account));
        // commit rather than apply, so a failed write is known at once and turned into an
        // exception.
        if (!prefs(context).edit().putString("credentials", credentials.toString()).commit()) throw new IOException("Login belum tersimpan. Coba lagi.");
    }

    static void updateProfile(Context context, JSONObject account) throws Exception {
        JSONObject credentials = read(context);
        // Nothing to update without a stored login; read may also have just cleared a login saved
        // for another origin.
        if (credentials == null) return;
        // The origin is refreshed as well; this commit's result is not checked.
        credentials.put("profile", profile(account)).put("origin", RennevelSync.origin(context));
        prefs(context).edit().putString("credentials", credentials.toString()).commit();
    }

    private static JSONObject profile(JSONObject account) throws Exception {
        if (account == null) account = new JSONObject();
        // optString turns missing fields into empty strings, and a null account gives three empty
        // fields. profileFetched is always true.
        return new JSONObject().put("name", account.optString("name")).put("email", account.optString("email")).put("avatarData", account.optString("avatarData")).put("profileFetched", true);
    }

    /**
     * Returns {username, password, profile}, or null when logged out. A login saved for another
     * sync origin is dropped here, once, after Store.changeSyncEnvironment has unlinked the records
     * from that origin. Stored data that does not parse throws.
     */
    static JSONObject read(Context context) throws Exception {
        String stored = prefs(context).getString("credentials", null);
        if (stored == null) return null;
        JSONObject credentials = new JSONObject(stored);
        String origin = credentials.optString("origin");
        if (!origin.equals(RennevelSync.origin(context))) {
            Store store = new Store(context);
            // The Store is closed even when changeSyncEnvironment throws. The exception then
            // leaves read before clear, so the login stays stored and the next read tries again.
            try { store.changeSyncEnvironment(origin); } finally { store.close(); }
            clear(context);
            return null;
        }
        // getString throws if username or password is missing. The stored origin is not included
        // in the result.
        return new JSONObject().put("username", credentials.getString("username")).put("password", credentials.getString("password")).put("profile", credentials.optJSONObject("profile"));
    }

    static boolean isLoggedIn(Context context) {
        // Stored data that does not parse still counts as logged in as long as the key exists.
        try { return read(context) != null; } catch (Exception unreadable) { return prefs(context).contains("credentials"); }
    }

    static boolean autoEnabled(Context context) { return prefs(context).getBoolean("autoEnabled", false); }

    static void setAutoEnabled(Context context, boolean enabled) { prefs(context).edit().putBoolean("autoEnabled", enabled).commit(); }

    /** Logs out and turns auto sync off. */
    static void clear(Context context) { prefs(context).edit().remove("credentials").putBoolean("autoEnabled", false).commit(); }
}
