/*
 * Tracks whether the update server publishes a newer release of the app, and builds its download
 * URL. check fetches the release JSON over HTTPS no more often than shouldCheck allows, validates
 * it with parse and stores the raw JSON in shared preferences. snapshot re-parses that stored JSON
 * on each call against the installed version code and SDK level, so availability is recomputed
 * rather than cached. downloadUrl relies on snapshot, so it only succeeds after a check has stored
 * a newer, compatible release.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    static final String PREFS = "app_updates";
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    static final String PACKAGE_NAME = "com.rennevel.canvassinggo";

    private AppUpdates() {}

    /**
     * Throws on any missing field or out-of-shape value, so callers treat an exception as no
     * usable release. The result adds two flags. With installedCode 54, versionCode 55,
     * minSdkVersion 26 and sdkInt 30, both available and compatible are true. With sdkInt 25, both
     * are false.
     */
    static JSONObject parse(JSONObject json, int installedCode, int sdkInt) throws Exception {
        String versionName = json.getString("versionName");
        String apkPath = json.getString("apkPath");
        String sha256 = json.getString("sha256");
        long versionCode = json.getLong("versionCode");
        long sizeBytes = json.getLong("sizeBytes");
        long minSdkVersion = json.getLong("minSdkVersion");
        // apkPath must match the name derived from versionName exactly, so 1.2.3 allows only
        // "/canvassing-go-v1.2.3.apk". sizeBytes is capped at 100 MiB, and versionCode must fit an
        // int to be compared with the installed code.
        if (!PACKAGE_NAME.equals(json.getString("packageName"))
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !apkPath.equals("/canvassing-go-v" + versionName + ".apk")
                || !sha256.matches("[a-f0-9]{64}")
                || versionCode < 1 || versionCode > Integer.MAX_VALUE
                || sizeBytes < 1L || sizeBytes > 104857600L
                || minSdkVersion < 26L || minSdkVersion > 100L) {
            throw new IOException("Informasi pembaruan tidak valid.");
        }
        return new JSONObject()
            .put("versionName", versionName)
            .put("versionCode", versionCode)
            .put("apkPath", apkPath)
            .put("sha256", sha256)
            .put("sizeBytes", sizeBytes)
            .put("minSdkVersion", minSdkVersion)
            .put("available", versionCode > installedCode && sdkInt >= minSdkVersion)
            .put("compatible", sdkInt >= minSdkVersion);
    }

    /**
     * Always returns an object. Defaults are written first, and release fields are added only when
     * the stored JSON still parses, so any failure leaves known and available false. sha256 and
     * minSdkVersion are not copied out.
     */
    static JSONObject snapshot(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("installedVersion", BuildConfig.VERSION_NAME)
                .put("installedCode", BuildConfig.VERSION_CODE)
                .put("available", false).put("known", false)
                .put("releaseBuild", !BuildConfig.DEBUG);
            String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("release", "");
            if (!saved.isEmpty()) {
                JSONObject release = parse(new JSONObject(saved),
                    BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
                for (String field : new String[] {
                    "available", "versionName", "versionCode",
                    "apkPath", "compatible", "sizeBytes"
                }) result.put(field, release.get(field));
                result.put("known", true);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * lastAttempt defaults to 0, so the first call sees a huge elapsed time and checks. A negative
     * elapsed value, as after the wall clock moves backwards, also forces a check rather than
     * waiting.
     */
    static boolean shouldCheck(Context context, long now) {
        long elapsed = now - context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("lastAttempt", 0L);
        return elapsed < 0L || elapsed >= CHECK_INTERVAL_MS;
    }

    static void check(Context context) throws Exception {
        // The attempt time is written before any network work, so a failed or offline check still
        // delays the next one by CHECK_INTERVAL_MS.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        URL url = new URL(BuildConfig.RENNEVEL_ORIGIN
            + "/api/public/canvassing-go-release");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx answer fails the status test below instead of
            // loading another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // Reading a header makes the connection send the request, so every request setting
            // above must come before this line.
            String contentType = connection.getContentType();
            if (connection.getResponseCode() != 200 || contentType == null
                    || !contentType.toLowerCase(Locale.ROOT)
                        .startsWith("application/json")) {
                throw new IOException(
                    "Informasi pembaruan belum dapat diakses. Coba lagi saat online.");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 32 KiB. The check runs before writing, so a chunk that
                    // would cross the limit is rejected whole.
                    if (output.size() + read > 32768) {
                        throw new IOException("Informasi pembaruan terlalu besar.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(output.toString("UTF-8"));
            // Used only to validate. The raw JSON is stored and re-evaluated later by snapshot,
            // and commit writes synchronously, so the release is saved before check returns.
            parse(json, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("release", json.toString()).commit();
        } finally {
            connection.disconnect();
        }
    }

    static String downloadUrl(Context context) throws Exception {
        // A build running under another package name cannot be replaced by the release APK, so it
        // is refused before any lookup.
        if (!PACKAGE_NAME.equals(context.getPackageName())) {
            throw new IOException(
                "APK uji tidak memperbarui aplikasi utama. Gunakan APK release untuk update.");
        }
        JSONObject snapshot = snapshot(context);
        if (!snapshot.optBoolean("available")) {
            throw new IOException("Belum ada pembaruan yang sesuai untuk aplikasi ini.");
        }
        // apkPath passed parse's exact-name check, so it starts with "/" and joins directly onto
        // the origin.
        return BuildConfig.RENNEVEL_ORIGIN + snapshot.getString("apkPath");
    }
}
