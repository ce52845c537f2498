/*
 * Tests MotionTracker under Robolectric. A rotation-vector sensor is added to the shadow
 * SensorManager, readings are pushed to its registered listeners, and the messages Unity received
 * are counted and parsed through Unity.received(). setUp shares one activity, clears the message
 * log and adds the sensor, and tearDown stops the tracker. The tests check the quaternion fields,
 * that Stop ends delivery, and that short readings and other sensor types produce nothing.
 */
package com.solmenex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * MotionTracker is a singleton that keeps the sensor manager and sensor it first found, so every
 * test of this class (a JVM of its own) runs on that one activity and sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionTrackerTest {
    /**
     * Static and built only once, so the tracker always works with the activity it first found.
     */
    private static Activity activity;
    /**
     * A single static Sensor object, since the tracker keeps the sensor it first found.
     */
    private static final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ShadowSensorManager sensorManager;

    @Before
    public void setUp() {
        if (activity == null) activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        sensorManager = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Added before any Start so that the tracker can find a rotation-vector sensor.
        sensorManager.addSensor(rotation);
    }

    @After
    public void tearDown() {
        MotionTracker.Stop();
    }

    /**
     * Events reach listeners at once, so the count is taken right away with no looper idling;
     * returns 1 when the reading was forwarded and 0 when it was dropped.
     */
    private int send(Sensor sensor, float... values) throws Exception {
        int before = Unity.received().size();
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        return Unity.received().size() - before;
    }

    @Test
    public void readingsReachUnityUntilStop() throws Exception {
        MotionTracker.Start(20);
        // The values map in order to x, y, z and w. They are exact in binary (halves, quarters,
        // eighths), so widening float to double keeps them and the zero-delta asserts hold.
        assertEquals(1, send(rotation, 0.5f, 0.25f, 0.125f, 0.75f));
        JSONObject envelope = Unity.received().get(0);
        assertEquals("[MotionTracker]", envelope.getString("key"));
        assertEquals("rotation", envelope.getString("code"));
        JSONObject arg = envelope.getJSONObject("arg");
        assertEquals(0.5, arg.getDouble("x"), 0);
        assertEquals(0.25, arg.getDouble("y"), 0);
        assertEquals(0.125, arg.getDouble("z"), 0);
        assertEquals(0.75, arg.getDouble("w"), 0);

        MotionTracker.Stop();
        assertEquals(0, send(rotation, 0.5f, 0.25f, 0.125f, 0.75f));
    }

    @Test
    public void shortReadingsAndOtherSensorsAreDropped() throws Exception {
        MotionTracker.Start(20);
        // Three values are one short of x, y, z and w, so nothing is sent.
        assertEquals(0, send(rotation, 0.5f, 0.25f, 0.125f));
        Sensor other = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensorManager.addSensor(other);
        // A game rotation vector reading with all four values still produces no message.
        assertEquals(0, send(other, 0.5f, 0.25f, 0.125f, 0.75f));
    }
}
