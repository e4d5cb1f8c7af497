/*
 * Tests photo capture, import, viewing, saving and sharing on both the WebActivity page and
 * MainActivity's native screens. cameraWrites plays the camera app's part: it writes a green JPEG
 * through the capture intent's output URI, then adds EXIF heading and coordinates to the cache
 * file that URI is checked to point at. image makes files to pick from a gallery, either a real
 * PNG or text under an image name. Each test hands the result back with receiveResult and waits
 * for the photo to reach the stored draft under the body preference, activity.photos or the chosen
 * file, since that work finishes asynchronously.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Camera, gallery import, showing and saving photos, on both screens. */
public class PhotosTest extends Hosted {
    /** What the camera app does with the capture request: writes a JPEG through PhotoProvider's URI. */
    void cameraWrites(Intent capture, Double heading, double[] coordinates) throws Exception {
        // The output must be this fixed capture URI, because the EXIF step below opens
        // cache/capture.jpg directly and must edit the same file the URI wrote.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.rennevel.canvassinggo.photos/capture.jpg", output.toString());
        // Any decodable image will do; a 64 by 48 green JPEG at quality 90 keeps the file small.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // The stream is closed by try-with-resources before ExifInterface reads the file, so the
        // whole JPEG is on disk first.
        try (OutputStream out = context.getContentResolver().openOutputStream(output, "w")) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(new File(context.getCacheDir(), "capture.jpg"));
        // The heading is rounded and written as a rational, e.g. 90.0 becomes "90/1"; a null
        // heading leaves the tag out so the compass must decide.
        if (heading != null) exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, Math.round(heading) + "/1");
        if (coordinates != null) exif.setLatLong(coordinates[0], coordinates[1]);
        // saveAttributes rewrites the JPEG with the new tags in place.
        exif.saveAttributes();
    }

    /**
     * With real false the file holds plain text under the given name, so import must reject it by
     * content, not by name.
     */
    File image(String name, boolean real) throws Exception {
        File file = new File(context.getCacheDir(), name);
        if (real) { Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888); try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); } }
        else Files.write(file.toPath(), "bukan foto".getBytes());
        return file;
    }

    @Test public void aCameraPhotoIsStoredStampedAndOnThePageSetsFacingLocationAndAddress() throws Exception {
        WebActivity activity = page();
        // The address provider answers at once with a fixed string, so the test can wait for that
        // exact text in the stored draft.
        activity.addressProvider = (latitude, longitude, callback) -> callback.accept("Jl. Asia Afrika No. 8, Bandung");
        // A draft exists before the camera opens, so the captured photo is added to it.
        call(activity, "draft", new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", "Rumah Melati"));
        call(activity, "camera");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A heading of 90 with coordinates near -6.92 should lead to the facing, source and
        // location asserted below.
        cameraWrites(capture, 90.0, new double[] {-6.9215, 107.6071});
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The lambda returns null until the draft event lists one photo, so waitFor keeps polling
        // and then returns that draft.
        JSONObject draft = waitFor(() -> { JSONObject state = Host.last("native-state"); return state.optJSONObject("draft") != null && state.getJSONObject("draft").getJSONArray("photos").length() == 1 ? state.getJSONObject("draft") : null; });
        // The address arrives after the photo is stored, so the test waits for it in the stored
        // body before reading the other fields.
        waitFor(() -> "Jl. Asia Afrika No. 8, Bandung".equals(new JSONObject(activity.prefs.getString("body", "{}")).optString("address")));
        JSONObject stored = new JSONObject(activity.prefs.getString("body", "{}"));
        // An EXIF heading of 90 yields the facing Barat, and the source records that it came from
        // EXIF.
        assertEquals("Barat", stored.getString("facing"));
        assertEquals("exif", stored.getJSONObject("detectedFacing").getString("source"));
        assertTrue(stored.getString("location").startsWith("-6.92"));
        File photo = PhotoStorage.read(context, draft.getJSONArray("photos").getString(0));
        // The stored copy is stamped with the app's software tag, showing it was rewritten rather
        // than moved as is.
        assertEquals("Rennevel Canvassing Go", new ExifInterface(photo).getAttribute(ExifInterface.TAG_SOFTWARE));
    }

    @Test public void withoutAnExifHeadingTheCompassSetsTheFacing() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation-vector sensor is added before the page opens, so the activity can find it
        // and register its listener.
        shadowOf(sensors).addSensor(rotation);
        WebActivity activity = page();
        activity.addressProvider = (latitude, longitude, callback) -> callback.accept("");
        // Held upright, the camera looking north.
        float half = (float) Math.sqrt(0.5);
        // The vector {h, 0, 0, h} with h = √0.5 ≈ 0.7071 is a 90-degree turn about the device's x
        // axis, since sin 45° = cos 45° = h; high accuracy lets the reading be used.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {half, 0, 0, half}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        call(activity, "draft", new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", "Rumah Melati"));
        call(activity, "camera");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No heading and no coordinates in EXIF, so the compass reading is the only source of
        // direction.
        cameraWrites(capture, null, null);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        JSONObject facing = waitFor(() -> new JSONObject(activity.prefs.getString("body", "{}")).optJSONObject("detectedFacing"));
        assertEquals("compass", facing.getString("source"));
        // The camera direction is the compass reading and the facing is its opposite.
        assertEquals("Utara", facing.getString("cameraDirection"));
        assertEquals("Selatan", facing.getString("facing"));
    }

    @Test public void aCameraPhotoForAnEmptyNewRecordLandsInItsFormAfterARecreatedActivity() throws Exception {
        // The controller is kept so the activity can be recreated between starting the capture and
        // getting its result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), "+ Tambah");
        click(controller.get(), "Kamera");
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        cameraWrites(capture, null, null);
        // The result reaches the recreated instance, so the pending capture must survive
        // recreation for the photo to land in the new form.
        MainActivity activity = controller.recreate().get();
        Host.idle();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> activity.photos != null && activity.photos.length() == 1);
        // The photo is both in the form and in the stored draft under body.
        assertEquals(1, new JSONObject(activity.prefs.getString("body", "{}")).getJSONArray("photos").length());
    }

    @Test public void galleryImportTakesSeveralPhotosAndRefusesANonImage() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "+ Tambah");
        click(activity, "Galeri");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Two picks are returned as ClipData items, the form used when several images are chosen
        // at once.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(image("a.png", true)));
        chosen.addItem(new ClipData.Item(Uri.fromFile(image("b.png", true))));
        Intent result = new Intent();
        result.setClipData(chosen);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor(() -> activity.photos.length() == 2);
        assertEquals(2, new JSONObject(activity.prefs.getString("body", "{}")).getJSONArray("photos").length());
        click(activity, "Galeri");
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single pick comes back as the intent's data instead of ClipData; this one is the text
        // file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("c.txt", false))));
        // The error dialog appears asynchronously, so the test waits until the latest alert dialog
        // has the failure title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Belum berhasil".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Format foto tidak dapat dibaca di HP ini", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused file adds nothing; the two earlier photos remain.
        assertEquals(2, activity.photos.length());
    }

    @Test public void theGallerySavesThePhotoShownToAChosenDocument() throws Exception {
        String photo = photo();
        record("Rumah Melati", photo);
        MainActivity activity = Host.launch(MainActivity.class);
        // Opens the photo viewer on the first photo of the list; the viewer is the latest dialog.
        activity.gallery(new JSONArray().put(photo), 0);
        Dialog gallery = ShadowDialog.getLatestDialog();
        find(gallery.getWindow().getDecorView(), "Simpan foto").performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The save offers a new JPEG document, and the file URI handed back stands for the
        // document the user chose.
        assertEquals("image/jpeg", create.getType());
        File chosen = new File(context.getCacheDir(), "chosen.jpg");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The copy is written asynchronously, so the test waits for full length before comparing
        // bytes.
        waitFor(() -> chosen.length() == PhotoStorage.read(context, photo).length());
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, photo).toPath()), Files.readAllBytes(chosen.toPath()));
    }

    @Test public void sharedPhotosOpenReadOnlyAndOnlyUnderPhotos() throws Exception {
        String photo = photo();
        JSONObject record = record("Rumah Melati", photo);
        WebActivity activity = page();
        call(activity, "share", new JSONObject().put("id", record.getString("id")));
        // The started activity is a chooser; the send intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The text starts with the record's name, then its type and status on the next line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Rumah Melati\nJual · Belum dihubungi"));
        Uri uri = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, photo).toPath()), context.getContentResolver().openInputStream(uri).readAllBytes());
        // Shared URIs open only for reading; asking for an output stream throws.
        assertThrows(java.io.FileNotFoundException.class, () -> context.getContentResolver().openOutputStream(uri));
        // A path that climbs out of photos with .. is refused even under the shared authority.
        assertThrows(java.io.FileNotFoundException.class, () -> context.getContentResolver().openInputStream(Uri.parse("content://com.rennevel.canvassinggo.sharedphotos/photos/../canvassing.db")));
    }
}
