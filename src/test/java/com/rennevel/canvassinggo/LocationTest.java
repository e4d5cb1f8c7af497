/*
 * Tests the location action on both screens with the shadow LocationManager. Each test grants or
 * withholds fine location, enables GPS alone, opens the page with a draft and sends location. It
 * then feeds simulated locations and reads the native-location-status and native-location events
 * and the stored draft. addressProvider is replaced by a lambda, so no real geocoder runs.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** GPS fixes into the location field and reverse geocoding into the address. */
public class LocationTest extends Hosted {
    /**
     * A GPS Location with the given position and accuracy in metres. It is stamped with the wall
     * clock and the shadow elapsed clock, so it reads as current.
     */
    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Only GPS can be on, so the search never gets a location from the network or fused providers.
     */
    LocationManager gps(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        return manager;
    }

    /**
     * Sends a draft with the given address, so each test starts from a form whose address is
     * either empty or typed.
     */
    WebActivity form(String address) throws Exception {
        WebActivity activity = page();
        call(activity, "draft", new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", "Rumah Melati").put("address", address));
        return activity;
    }

    /**
     * Reads a field of the latest native-location-status event; it throws if none has come yet.
     */
    static String status(String value) throws Exception { return Host.last("native-location-status").getString(value); }

    @Test public void aGpsFixFillsTheLocationAndTheGeocoderTheAddress() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        // Locality and sub-admin area are both Bandung, yet the expected text has Bandung once, so
        // AddressLookup.format drops the repeat.
        Address address = new Address(new Locale("id", "ID"));
        address.setThoroughfare("Jl. Braga");
        address.setLocality("Bandung");
        address.setSubAdminArea("Bandung");
        address.setAdminArea("Jawa Barat");
        WebActivity activity = form("");
        // The provider calls back at once with AddressLookup.format applied to this single
        // address.
        activity.addressProvider = (latitude, longitude, callback) -> callback.accept(AddressLookup.format(Collections.singletonList(address)));
        call(activity, "location");
        // Right after the request, before any location arrives, the status is searching.
        assertEquals("searching", status("status"));
        shadowOf(manager).simulateLocation(fix(-6.9175, 107.6191, 120));
        Host.idle();
        // The coordinates are written as latitude, a comma and a space, then longitude, exactly as
        // the numbers came in.
        assertEquals("-6.9175, 107.6191", Host.last("native-location").getString("location"));
        // A coarser fix than the best one is ignored; a fix of 50 m or better ends the search.
        // Updates come at most once a second, as requested.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 300 m this is coarser than the 120 m already held, so the location stays -6.9175,
        // 107.6191.
        shadowOf(manager).simulateLocation(fix(-6.1, 106.1, 300));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 12 m this is within 50 m, so the search ends and the address provider is asked for
        // this point.
        shadowOf(manager).simulateLocation(fix(-6.91751, 107.61911, 12));
        // Waits until the stored draft body holds both the new location and the looked-up address.
        JSONObject draft = waitFor(() -> { JSONObject d = new JSONObject(activity.prefs.getString("body", "{}")); return d.optString("location").equals("-6.91751, 107.61911") && d.optString("address").equals("Jl. Braga, Bandung, Jawa Barat") ? d : null; });
        assertEquals("success", status("status"));
        // Lookups are cached in the addresses preferences, keyed by the coordinate text.
        assertEquals("Jl. Braga, Bandung, Jawa Barat", context.getSharedPreferences("addresses", 0).getString("-6.91751, 107.61911", ""));
    }

    @Test public void noFixEndsWithAMessageAndATypedAddressIsKept() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        WebActivity activity = form("Jl. Dago 5");
        call(activity, "location");
        // Moving the main looper's clock 61 s on, with no location sent, ends the search with the
        // message below.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("Lokasi belum ditemukan. Coba di area terbuka, lalu tekan Gunakan Lokasi Saat Ini lagi.", status("message"));
        call(activity, "location");
        // A second search that gets an 8 m location saves the point but keeps the typed Jl. Dago 5
        // as the address.
        shadowOf(manager).simulateLocation(fix(-6.88, 107.61, 8));
        Host.idle();
        assertEquals("Titik GPS tersimpan. Alamat yang Anda isi dipertahankan.", status("message"));
        assertEquals("Jl. Dago 5", new JSONObject(activity.prefs.getString("body", "{}")).getString("address"));
    }

    @Test public void theNextNewRecordAfterASaveGetsItsAddressFromTheGeocoder() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        WebActivity activity = form("Jl. Dago 5");
        // The save ends the first form. The next draft has an empty address, so the lookup fills
        // it even though the earlier form had a typed one.
        call(activity, "save", new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", "Rumah Melati").put("address", "Jl. Dago 5"));
        call(activity, "draft", new JSONObject().put("type", "Jual").put("status", "Belum dihubungi").put("name", "Rumah Kenanga").put("address", ""));
        activity.addressProvider = (latitude, longitude, callback) -> callback.accept("Jl. Riau, Bandung");
        call(activity, "location");
        shadowOf(manager).simulateLocation(fix(-6.9, 107.6, 10));
        Host.idle();
        assertEquals("Jl. Riau, Bandung", new JSONObject(activity.prefs.getString("body", "{}")).getString("address"));
    }

    @Test public void noPermissionOrNoProviderIsToldToTheUser() throws Exception {
        gps(false);
        WebActivity activity = form("");
        call(activity, "location");
        // Without the permission, the request stops at waiting for permission.
        assertEquals("Menunggu izin lokasi…", status("message"));
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with request code 20; in the array, 0 is
        // PackageManager.PERMISSION_GRANTED. With GPS still off, the disabled provider then gets
        // its own message.
        activity.onRequestPermissionsResult(20, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        Host.idle();
        assertEquals("Aktifkan Lokasi/GPS di pengaturan HP, lalu coba lagi.", status("message"));
    }

    @Test public void mainActivityWritesAFixIntoItsLocationField() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        MainActivity activity = Host.launch(MainActivity.class);
        // Clicking these two texts opens the native form and starts the location search.
        click(activity, "+ Tambah");
        click(activity, "Ambil lokasi saat ini");
        shadowOf(manager).simulateLocation(fix(-6.2, 106.8, 10));
        Host.idle();
        // fields maps field names to the form's views; the location shows as latitude, longitude.
        assertEquals("-6.2, 106.8", activity.fields.get("location").getText().toString());
    }
}
