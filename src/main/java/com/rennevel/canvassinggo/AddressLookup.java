/*
 * Turns a latitude and longitude into one address string and hands it to a Consumer instead of
 * returning it. request chooses between the platform's GeocodeListener and a shared one-thread
 * executor that runs the blocking lookup, and each failure path, including a device with no
 * geocoder, delivers an empty string. format reduces the first result to one line for both paths.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class AddressLookup {
    // API 33+ menggunakan callback Android. Versi lebih lama menjalankan geocoder
    // sinkron pada satu worker dengan satu slot antrean; permintaan yang ditolak
    // menghasilkan alamat kosong.
    private static final ThreadPoolExecutor LEGACY = new ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "address-lookup");
            thread.setDaemon(true);
            return thread;
        }
    );

    /**
     * The callback may run on the calling thread (no geocoder or a synchronous failure), on the
     * legacy worker, or wherever the platform delivers GeocodeListener results, so callers must
     * not assume the UI thread.
     */
    static void request(Context context, double latitude, double longitude, Consumer<String> callback) {
        if (!Geocoder.isPresent()) {
            callback.accept("");
            return;
        }
        // The application context keeps an Activity out of a geocoder that the worker may outlive,
        // and the Indonesian locale asks for Indonesian address text.
        Geocoder geocoder = new Geocoder(context.getApplicationContext(), new Locale("id", "ID"));
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // Only one result is requested because format reads just the first address.
                geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> addresses) {
                        callback.accept(format(addresses));
                    }

                    @Override public void onError(String errorMessage) {
                        callback.accept("");
                    }
                });
                return;
            }
            LEGACY.execute(() -> {
                try {
                    @SuppressWarnings("deprecation")
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    callback.accept(format(addresses));
                } catch (Exception ignored) {
                    callback.accept("");
                }
            });
        } catch (Exception ignored) {
            // Reached when the API 33 call throws, or when LEGACY.execute rejects the task because
            // the worker is busy and its single queue slot is taken.
            callback.accept("");
        }
    }

    /**
     * A ready-made first address line wins. Otherwise the non-blank components are trimmed and
     * joined from street to country with ", ". A null or empty list gives an empty string.
     */
    static String format(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) return "";
        Address address = addresses.get(0);
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0).trim();
        }
        // The insertion-ordered set drops repeats, so a city name returned as both locality and
        // sub-admin area appears once, at the locality position.
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        String[] candidates = {
            address.getThoroughfare(), address.getSubThoroughfare(),
            address.getSubLocality(), address.getLocality(),
            address.getSubAdminArea(), address.getAdminArea(),
            address.getPostalCode(), address.getCountryName()
        };
        for (String part : candidates) {
            if (part != null && !part.trim().isEmpty()) parts.add(part.trim());
        }
        return String.join(", ", parts);
    }
}
