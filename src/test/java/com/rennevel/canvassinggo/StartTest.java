package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Hosted {
    @Test public void bothActivitiesAreLauncherEntries() {
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) launchers.add(info.activityInfo.name);
        assertTrue(launchers.contains(WebActivity.class.getName()));
        assertTrue(launchers.contains(MainActivity.class.getName()));
    }

    @Test public void webActivityLoadsItsPageAndSendsTheState() throws Exception {
        record("Rumah Melati");
        page();
        JSONObject state = Host.last("native-state");
        assertEquals("home", state.getString("screen"));
        assertEquals("Rumah Melati", state.getJSONArray("records").getJSONObject(0).getString("name"));
        assertFalse(state.getJSONObject("sync").getBoolean("loggedIn"));
    }

    @Test public void systemBackGoesToThePage() throws Exception {
        WebActivity activity = page();
        WindowOnBackInvokedDispatcher dispatcher = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        assertTrue(dispatcher.isOnBackInvokedCallbackEnabled());
        dispatcher.getTopCallback().onBackInvoked();
        Host.idle();
        assertEquals("window.goBack()", shadowOf(activity.web).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test public void theSystemThemeReachesThePageWithoutARestart() throws Exception {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        Host.loadPage(controller.get());
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(context.getResources().getConfiguration());
        Host.idle();
        assertEquals("dark", Host.last("native-system-theme").getString("mode"));
    }

    @Test public void mainActivityShowsItsHomeScreen() {
        MainActivity activity = Host.launch(MainActivity.class);
        List<String> shown = new ArrayList<>();
        Host.texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.contains("Daftar Target Canvasing"));
        assertTrue(shown.contains("Belum ada canvasing. Ketuk + Tambah untuk mencatat properti pertama."));
    }

    @Test public void galleryShowsAStoredPhotoFullScreen() throws Exception {
        record("Rumah Melati", photo(), photo());
        MainActivity activity = Host.launch(MainActivity.class);
        View card = ((ViewGroup) ((ViewGroup) activity.list.getChildAt(0)).getChildAt(0)).getChildAt(0);
        card.performClick();
        Dialog gallery = ShadowDialog.getLatestDialog();
        List<ZoomPhoto> views = new ArrayList<>();
        find(gallery.getWindow().getDecorView(), views);
        BitmapDrawable shown = (BitmapDrawable) views.get(0).getDrawable();
        assertEquals(40, shown.getBitmap().getWidth());
        List<String> texts = new ArrayList<>();
        Host.texts(gallery.getWindow().getDecorView(), texts);
        assertTrue(texts.contains("Foto 1 dari 2 · Cubit untuk zoom"));
        gallery.dismiss();
        Host.idle();
        assertTrue(shown.getBitmap().isRecycled());
    }

    static void find(View view, List<ZoomPhoto> out) {
        if (view instanceof ZoomPhoto) out.add((ZoomPhoto) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), out);
    }

    @Test public void theWorkerRunsThroughWorkManagerAndEndsWithoutCredentials() throws Exception {
        SyncWork.enqueueManual(context);
        WorkInfo info = waitFor(() -> {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncWork.ONCE).get();
            return infos.size() == 1 && infos.get(0).getState().isFinished() ? infos.get(0) : null;
        });
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
    }
}
