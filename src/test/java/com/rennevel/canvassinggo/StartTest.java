/*
 * Robolectric tests that start the app's two launcher activities and check what each one shows or
 * sends to its page: the records and sync state WebActivity passes in, system back and night-mode
 * handling, MainActivity's list and photo gallery, and a one-off SyncWork run. The helpers touch,
 * matrix and find let the gesture and gallery tests drive a ZoomPhoto with synthetic multi-pointer
 * events, read its 3×3 image matrix and locate it in a dialog's view tree. Records, pages and
 * waiting come from the inherited Hosted base. The tests read named JSON payloads back through
 * Host.last.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
        // Only activities of this package that answer MAIN with the LAUNCHER category are listed,
        // so both assertions need the manifest to give each activity its own launcher filter.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) launchers.add(info.activityInfo.name);
        assertTrue(launchers.contains(WebActivity.class.getName()));
        assertTrue(launchers.contains(MainActivity.class.getName()));
    }

    @Test public void webActivityLoadsItsPageAndSendsTheState() throws Exception {
        record("Rumah Melati");
        page();
        // record() stored exactly one record, so it must be the first entry of records, and with
        // no credentials stored the sync block reports loggedIn false.
        JSONObject state = Host.last("native-state");
        assertEquals("home", state.getString("screen"));
        assertEquals("Rumah Melati", state.getJSONArray("records").getJSONObject(0).getString("name"));
        assertFalse(state.getJSONObject("sync").getBoolean("loggedIn"));
    }

    @Test public void systemBackGoesToThePage() throws Exception {
        WebActivity activity = page();
        // This is the dispatcher the window's root view uses for system back; it is enabled only
        // once the activity has registered a callback, and invoking its top callback acts as a
        // system back.
        WindowOnBackInvokedDispatcher dispatcher = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        assertTrue(dispatcher.isOnBackInvokedCallbackEnabled());
        dispatcher.getTopCallback().onBackInvoked();
        Host.idle();
        // Back is handed to the page as the script window.goBack() instead of finishing the
        // activity.
        assertTrue(Host.PageWebView.scripts.contains("window.goBack()"));
        assertFalse(activity.isFinishing());
    }

    @Test public void theSystemThemeReachesThePageWithoutARestart() throws Exception {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        Host.loadPage(controller.get());
        // "+night" adds night mode to the current qualifiers; configurationChange then passes the
        // new configuration to the running activity, and Robolectric recreates the activity
        // instead when its manifest entry does not list the change as handled.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(context.getResources().getConfiguration());
        Host.idle();
        assertEquals("dark", Host.last("native-system-theme").getString("mode"));
    }

    @Test public void mainActivityShowsItsHomeScreen() {
        // With nothing stored, the home screen shows its title and the empty-list hint.
        List<String> shown = Host.shown(Host.launch(MainActivity.class));
        assertTrue(shown.contains("Daftar Target Canvasing"));
        assertTrue(shown.contains("Belum ada canvasing. Ketuk + Tambah untuk mencatat properti pertama."));
    }

    @Test public void galleryShowsAStoredPhotoFullScreen() throws Exception {
        record("Rumah Melati", photo(), photo());
        MainActivity activity = Host.launch(MainActivity.class);
        // The card is found by fixed nesting, child 0 three levels below the list's first row, so
        // any change to MainActivity's row layout breaks these casts.
        ViewGroup card = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.list.getChildAt(0)).getChildAt(0)).getChildAt(0);
        ImageView thumbnail = (ImageView) card.getChildAt(0);
        assertEquals("Foto properti", thumbnail.getContentDescription());
        assertNotNull(thumbnail.getDrawable());
        // Tapping the card opens the gallery as a Dialog, which ShadowDialog reports as the latest
        // one shown.
        card.performClick();
        Dialog gallery = ShadowDialog.getLatestDialog();
        List<ZoomPhoto> views = new ArrayList<>();
        find(gallery.getWindow().getDecorView(), views);
        // find walks the dialog's whole view tree, and the first ZoomPhoto in that order holds the
        // photo shown first.
        BitmapDrawable shown = (BitmapDrawable) views.get(0).getDrawable();
        assertEquals(40, shown.getBitmap().getWidth());
        List<String> texts = new ArrayList<>();
        Host.texts(gallery.getWindow().getDecorView(), texts);
        // The caption counts from 1 over the two stored photos.
        assertTrue(texts.contains("Foto 1 dari 2 · Cubit untuk zoom"));
        gallery.dismiss();
        Host.idle();
        // The test kept the drawable across dismiss, so this checks that closing the gallery
        // recycles the bitmap it showed.
        assertTrue(shown.getBitmap().isRecycled());
    }

    /**
     * Builds one event with one pointer per x,y pair, ids 0, 1, … in order; an odd trailing value
     * is dropped by the halving. For example touch(ACTION_MOVE, 100, 150, 300, 150) gives two
     * pointers at x 100 and 300. Down time 0, precision 1 and a touchscreen source are fixed, and
     * any pointer-index bits must already be in action, as at the POINTER_DOWN call below.
     */
    static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * getValues fills the 3×3 matrix row by row, so Matrix.MSCALE_X and MTRANS_X index the
     * horizontal scale and translation.
     */
    static float[] matrix(ZoomPhoto photo) { float[] values = new float[9]; photo.getImageMatrix().getValues(values); return values; }

    @Test public void aPinchZoomsThePhotoAndADragPansItOnlyWhileZoomed() {
        ZoomPhoto photo = new ZoomPhoto(context);
        // Laid out at 400×300, a 40×30 bitmap fits exactly at scale 10 (400 / 40 = 300 / 30 = 10),
        // leaving no offset.
        photo.layout(0, 0, 400, 300);
        photo.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(10, matrix(photo)[Matrix.MSCALE_X], 0.01);
        // At the fitted scale a one-finger drag of 60 px must not pan, so the translation stays 0.
        photo.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 260, 150));
        assertEquals(0, matrix(photo)[Matrix.MTRANS_X], 0.01);
        // The second pointer's index, 1, goes in the bits above ACTION_POINTER_INDEX_SHIFT; the
        // two fingers start 100 px apart.
        photo.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150, 300, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 150, 350, 150));
        // The first finger lifts; the second, held still, moves nothing.
        photo.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 50, 150, 350, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 350, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_UP, 350, 150));
        // The spread from 200 to 300 px after the gesture began: 1.5× around the fingers' centre.
        assertEquals(15, matrix(photo)[Matrix.MSCALE_X], 0.01);
        // Scaling 1.5× about x 200 moves the left edge from 0 to 200 − 200 × 1.5 = −100.
        assertEquals(-100, matrix(photo)[Matrix.MTRANS_X], 0.01);
        float before = matrix(photo)[Matrix.MTRANS_X];
        // Now zoomed, a 40 px drag shifts the translation by exactly 40.
        photo.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
        photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 150));
        assertEquals(before + 40, matrix(photo)[Matrix.MTRANS_X], 0.01);
        // Setting a new photo drops the zoom and refits at scale 10.
        photo.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(10, matrix(photo)[Matrix.MSCALE_X], 0.01);
    }

    /**
     * Depth-first, parent before children, collecting every ZoomPhoto, including ones nested
     * inside further ViewGroups.
     */
    static void find(View view, List<ZoomPhoto> out) {
        if (view instanceof ZoomPhoto) out.add((ZoomPhoto) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), out);
    }

    @Test public void theWorkerRunsThroughWorkManagerAndEndsWithoutCredentials() throws Exception {
        SyncWork.enqueueManual(context);
        // waitFor is given a lambda that yields null until the single entry under SyncWork.ONCE
        // has reached a finished state.
        WorkInfo info = waitFor(() -> {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncWork.ONCE).get();
            return infos.size() == 1 && infos.get(0).getState().isFinished() ? infos.get(0) : null;
        });
        // With no stored login the run still ends as SUCCEEDED, not FAILED.
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
    }
}
