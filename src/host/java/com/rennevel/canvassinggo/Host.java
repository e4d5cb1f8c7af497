/*
 * Runs the app's activities inside Robolectric as a device would. startProcess resets the androidx
 * statics, sets up mounted storage and a validated network, applies the manifest's back-callback
 * flag and runs the startup provider. launch and idle drive the main looper, while fetch and
 * loadPage push requests through the activity's WebViewClient. PageWebView records every evaluated
 * script in one shared list that startProcess clears, and events and last parse page events back
 * out of it. The two tests start a local RennevelSite, start the process, launch an activity and
 * print what its screen or its page received.
 */
package com.rennevel.canvassinggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.okhttp.HttpsHandler;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import rennevel.RennevelSite;

/**
 * Robolectric as the Android host: it does what the device does for the app (process start,
 * the WebView's page load) and nothing of the app's own jobs. Run one activity with
 * `mvn -q test -Dtest=Host#webActivity` or `-Dtest=Host#mainActivity`; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
public class Host {
    /** The host's WebView keeps every script the app runs in the page, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView in the JVM and keeps scripts across activities
         * until startProcess clears it. The copy-on-write list lets events iterate a snapshot even
         * if a script is added meanwhile.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            // Recorded before handing on to ShadowWebView, so the list's order is the order of the
            // calls.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call. This flag, together with the catch below, makes later runs skip it.
     */
    private static boolean androidHttps;

    /**
     * What process start does: androidx.startup's InitializationProvider, which initializes
     * WorkManager. androidx keeps its singletons in statics, so those of an earlier run are dropped.
     */
    static void startProcess() throws Exception {
        // As on a device, https:// URLs open through Android's own HttpURLConnection (okhttp in
        // android-all), not the JDK's; it reads a 401's body in streaming mode, as Android does.
        if (!androidHttps) try { URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null); androidHttps = true; } catch (Error alreadySet) { androidHttps = true; }
        // Clearing AppInitializer's sInstance makes this run's InitializationProvider initialize
        // again instead of reusing the previous test's components.
        Field instance = AppInitializer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both WorkManagerImpl singletons are cleared, so WorkManager.getInstance afterwards
        // returns the instance created by this run's provider for this run's application.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // A device with its shared storage mounted and a validated internet connection.
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Marked mounted for this directory as well as globally, so code that checks the state of
        // the app's external files directory also sees it mounted.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the active network, so code that reads getActiveNetwork's capabilities sees
        // INTERNET and VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The manifest's android:enableOnBackInvokedCallback is beyond aapt's framework (API 29), so
        // the host applies it as the device's package manager does: system back goes to the
        // activity's OnBackInvokedCallback.
        if (new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8).contains("android:enableOnBackInvokedCallback=\"true\"")) {
            // Set both on the application's live ApplicationInfo and on the package manager's
            // stored PackageInfo, so readers of either copy see the flag.
            context.getApplicationInfo().setEnableOnBackInvokedCallback(true);
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.setEnableOnBackInvokedCallback(true);
        }
        // Runs last, after the statics are cleared and the device state is set, so the
        // initializers see this run's state. The authority is the package name plus
        // .androidx-startup.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.rennevel.canvassinggo.androidx-startup");
        // Cleared after the provider has run, so events never returns scripts from an earlier
        // test.
        PageWebView.scripts.clear();
    }

    static <T extends Activity> T launch(Class<T> type) {
        // setup drives create, start, postCreate, resume and visible. idle then runs whatever
        // those steps posted to the main looper.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task already due on the paused main looper. Delayed tasks stay queued until the
     * clock moves, as LocationTest does with idleMainLooper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A request to the WebView's client, as the WebView makes it for the page. */
    static WebResourceResponse fetch(WebActivity activity, String url) {
        // The client is the one the activity set on its WebView. The anonymous request answers
        // only what a plain page GET needs.
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        return client.shouldInterceptRequest(activity.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Only an .html URL counts as the main frame, e.g. index.html but not app.js.
            @Override public boolean isForMainFrame() { return url.endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** The WebView's page load: index.html through the client, then onPageFinished. */
    static void loadPage(WebActivity activity) throws Exception {
        // The URL the activity last passed to loadUrl, which ShadowWebView records without loading
        // anything.
        String url = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse page = fetch(activity, url);
        // Served assets carry no status code (0); a refusal is 403.
        if (page.getStatusCode() == 403 || page.getData().readAllBytes().length == 0) throw new IllegalStateException("index.html was not served");
        // Called by hand because the shadow never finishes a load; idle then runs what
        // onPageFinished posted.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, url);
        idle();
    }

    /**
     * Group 1 is the event name and group 2 the detail JSON. DOTALL lets the detail span lines,
     * and the greedy group 2 runs to the final }) of the script.
     */
    private static final Pattern EVENT = Pattern.compile("window\\.dispatchEvent\\(new CustomEvent\\(\"([^\"]+)\",\\{detail:(.*)\\}\\)\\);", Pattern.DOTALL);

    /** The details of every page event of this name, oldest first. */
    static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            Matcher matcher = EVENT.matcher(script);
            // matches needs the whole script to be one dispatch, so scripts with other code around
            // it are skipped. A detail that is not a JSON object throws.
            if (matcher.matches() && matcher.group(1).equals(name)) found.add(new JSONObject(matcher.group(2)));
        }
        return found;
    }

    static JSONObject last(String name) throws Exception {
        List<JSONObject> found = events(name);
        // Null when no event of that name came yet, which the wait loop in webActivity relies on.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The texts that the activity's screen shows, in view order. */
    static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped with all its children, so GONE and INVISIBLE
        // subtrees add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out. Buttons and EditTexts are TextViews, so their labels and
        // typed contents count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The Rennevel stand-in as the launcher runs it: account demo / demo, and a release 2.8.12
     * whose APK file is the resource package that the build made.
     */
    static RennevelSite demoSite() throws Exception {
        RennevelSite site = RennevelSite.start().account("demo", "demo", "Demo Canvasser", "demo@rennevel.example", null);
        // The APK file is the build's target/resources.ap_, so the build must have run before this
        // test.
        site.release(Paths.get("target/resources.ap_"), "2.8.12", 55);
        return site;
    }

    @Test public void mainActivity() throws Exception {
        // try-with-resources closes the site after the test, including when a step throws.
        try (RennevelSite site = demoSite()) {
            startProcess();
            System.out.println("MainActivity shows:\n  " + String.join("\n  ", shown(launch(MainActivity.class))));
        }
    }

    @Test public void webActivity() throws Exception {
        try (RennevelSite site = demoSite()) {
            startProcess();
            WebActivity activity = launch(WebActivity.class);
            loadPage(activity);
            // The page load starts the update check; its answer comes back on the main thread.
            for (int i = 0; i < 200 && (last("native-app-update") == null || last("native-app-update").optBoolean("checking", true)); i++) { Thread.sleep(50); idle(); }
            // toString(2) pretty-prints the JSON with an indent of two spaces.
            System.out.println("WebActivity page received native-state:\n" + last("native-state").toString(2));
            System.out.println("and native-app-update:\n" + last("native-app-update").toString(2));
        }
    }
}
