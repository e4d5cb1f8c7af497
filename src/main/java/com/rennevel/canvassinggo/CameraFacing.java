/*
 * Estimates the compass bearing the rear camera faces from the rotation-vector sensor, and turns
 * bearings into eight-point compass labels. start registers for updates, onSensorChanged stores
 * the latest heading with its timestamp, and current returns it only while it is fresh; stop
 * unregisters and clears it. Static helpers also read a saved bearing from a photo's EXIF GPS
 * image direction.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

final class CameraFacing implements SensorEventListener {
    private final SensorManager manager;
    /**
     * Null means there is no usable reading yet, or the last one was unreliable or pointed near
     * vertical.
     */
    private Double heading;
    private long measuredAt;

    CameraFacing(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void start() {
        heading = null;
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Falls back to the geomagnetic variant when no rotation vector sensor exists. With
        // neither sensor, no heading is ever produced.
        if (sensor == null) sensor = manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        if (sensor != null) manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    void stop() {
        manager.unregisterListener(this);
        heading = null;
    }

    Double current() {
        // Readings older than 2000 ms count as stale. measuredAt starts at 0, but heading stays
        // null until the first reading.
        return SystemClock.elapsedRealtime() - measuredAt <= 2000 ? heading : null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Discard the heading while Android reports unreliable readings.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            heading = null;
            return;
        }
        float[] matrix = new float[9];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        heading = fromRotation(matrix);
        measuredAt = SystemClock.elapsedRealtime();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) heading = null;
    }

    static Double fromRotation(float[] matrix) {
        // The camera axis is the phone's negative Z axis. If that axis is close to the
        // local vertical, its pointing direction is undefined, so direction is withheld.
        double east = -matrix[2];
        // matrix[2] and matrix[5] are the east and north parts of the device Z axis, negated to
        // get the camera axis.
        double north = -matrix[5];
        // A horizontal length of 0.20 means within about 11.5 degrees of vertical.
        if (Math.hypot(east, north) < 0.20) return null;
        // atan2(east, north) runs clockwise from north: east 1 and north 0 give 90.
        return normalize(Math.toDegrees(Math.atan2(east, north)));
    }

    static String direction(double degrees) {
        String[] labels = {"Utara", "Timur Laut", "Timur", "Tenggara", "Selatan", "Barat Daya", "Barat", "Barat Laut"};
        // Adding 22.5 centers each 45-degree sector on its label: 350 becomes 12.5, index 0
        // (Utara); 100 becomes 122.5, index 2 (Timur).
        int index = (int) Math.floor(((normalize(degrees) + 22.5) % 360) / 45);
        return labels[index];
    }

    static String opposite(double degrees) { return direction(degrees + 180); }

    static Double exif(File file) {
        try {
            ExifInterface exif = new ExifInterface(file);
            double value = exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, Double.NaN);
            // NaN marks a missing tag, and a value of 360 normalizes to 0.
            return Double.isFinite(value) && value >= 0 && value <= 360 ? normalize(value) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * Java's % keeps the sign, so -30 % 360 is -30; adding 360 and reducing again gives 330.
     */
    static double normalize(double value) { return (value % 360 + 360) % 360; }
}
