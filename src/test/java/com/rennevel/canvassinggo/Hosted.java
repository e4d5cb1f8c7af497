/*
 * Base class for the app tests. Before each test, startProcess gives a fresh process and the test
 * keeps the application context. Tests reach the app the way the page does, by calling the
 * CanvassingNative bridge and reading native-result events by token, or the way a user does, by
 * clicking views by their text. waitFor idles the main looper between checks. photo and record put
 * a JPEG and a stored record in place beforehand.
 */
package com.rennevel.canvassinggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app started as a fresh install in the host, with the page's and the user's ways in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
public abstract class Hosted {
    Context context;
    /**
     * Static, so tokens stay unique across tests and activities in the JVM, and an answer from an
     * earlier request never matches a new token.
     */
    private static int tokens;

    @Before public void startApp() throws Exception {
        Host.startProcess();
        context = RuntimeEnvironment.getApplication();
    }

    WebActivity page() throws Exception {
        WebActivity activity = Host.launch(WebActivity.class);
        Host.loadPage(activity);
        return activity;
    }

    /** A request as app.js makes it; returns its token. */
    static String send(WebActivity activity, String action, JSONObject data) throws Exception {
        // Tokens run t1, t2 and so on, in the order requests are sent.
        String token = "t" + (++tokens);
        ((WebActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("CanvassingNative")).request(new JSONObject().put("token", token).put("action", action).put("data", data).toString());
        return token;
    }

    /** The native-result that answers the token, once it came. */
    static JSONObject answer(String token) throws Exception {
        return waitFor(() -> {
            // Scans all native-result events, so an answer that came before this call is found
            // too; the first event with this token wins.
            for (JSONObject event : Host.events("native-result")) if (token.equals(event.optString("token"))) return event;
            return null;
        });
    }

    static JSONObject call(WebActivity activity, String action, JSONObject data) throws Exception { return answer(send(activity, action, data)); }

    static JSONObject call(WebActivity activity, String action) throws Exception { return call(activity, action, new JSONObject()); }

    /** Idles the main thread until check gives a value other than null or false. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 600 rounds 20 ms apart, about 12 s plus idle time, before failing with "timed
        // out".
        for (int i = 0; i < 600; i++) {
            Host.idle();
            T value = check.call();
            // Boolean false means not yet, like null. Any other value ends the wait and is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The view showing exactly this text, searched depth-first. */
    static View find(View view, String text) {
        // contentEquals compares the text as a CharSequence, so spans do not matter. Hidden views
        // are searched too, unlike in Host.shown.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The error message lists the visible texts next to the one that was searched for.
        if (view == null) throw new AssertionError("no view shows " + text + " in " + Host.shown(activity));
        // performClick runs the listener at once; idle then runs what the listener posted.
        view.performClick();
        Host.idle();
    }

    /** A real JPEG in the app's photo storage; returns its relative path. */
    String photo() throws Exception {
        // A 40×30 solid blue bitmap compressed at quality 90, so decoders read a real JPEG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        String relative = "photos/" + UUID.randomUUID() + ".jpg";
        // PhotoStorage.destination turns the relative path into the file to write.
        try (FileOutputStream out = new FileOutputStream(PhotoStorage.destination(context, relative))) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return relative;
    }

    /** A stored record, as a save from either screen leaves it. */
    JSONObject record(String name, String... photos) throws Exception {
        // No id is put here; Store.save adds one to this same object, which BackupTest reads back
        // from the returned record.
        JSONObject record = new JSONObject().put("name", name).put("type", "Jual").put("status", "Belum dihubungi").put("photos", new JSONArray(photos));
        Store store = new Store(context);
        store.save(record);
        store.close();
        return record;
    }
}
