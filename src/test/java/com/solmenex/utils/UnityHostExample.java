/*
 * Runs the whole plugin once, the way a host would. GPSTracker is started without the permission,
 * the grant is passed on as a launcher would, two GPS fixes are sent, and the tracker is stopped.
 * MotionTracker is then fed two rotation readings and stopped. Nothing is asserted; the output is
 * the line UnityPlayer prints for each message.
 */
package com.solmenex.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: plays Unity's and the device's part under Robolectric, the Android host. What Unity
 * receives is printed by the UnityPlayer stand-in. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // The permission is not granted yet, so this Start only asks for it, with request code
        // 1234.
        GPSTracker.Start(1000);
        // The launcher activity hands the permission answer on to the tracker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This answer, with the same code 1234, is what starts updates; no second Start is needed.
        GPSTracker.GetInstance().onRequestPermissionsResult(1234,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes with different values, so two distinct location messages are printed.
        sendFix(locationManager, 48.8584, 2.2945, 35.0, 4.5f, 1.25f, 1700000000000L);
        sendFix(locationManager, 40.6892, -74.0445, 12.0, 8.0f, 0.5f, 1700000001000L);
        GPSTracker.Stop();

        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        // The rotation sensor is added before Start so that the tracker finds one.
        MotionTracker.Start(20);
        // Four values, x, y, z and w; a reading with fewer is dropped, as MotionTrackerTest
        // checks.
        sendReading(sensorManager, rotation, 0.1f, 0.2f, 0.3f, 0.927f);
        sendReading(sensorManager, rotation, 0f, 0.7071f, 0f, 0.7071f);
        MotionTracker.Stop();
    }

    private static void sendFix(LocationManager locationManager, double latitude, double longitude,
                                double altitude, float accuracy, float speed, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // The device's fixes come a second apart, the interval asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void sendReading(SensorManager sensorManager, Sensor sensor, float... values) {
        // Listeners get the event at once, so unlike sendFix no looper idling is needed.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }
}
