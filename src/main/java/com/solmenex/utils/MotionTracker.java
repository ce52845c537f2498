/*
 * Streams rotation-vector sensor readings to Unity as "rotation" JSON messages under the
 * "[MotionTracker]" key. The single shared instance looks up the default rotation vector sensor at
 * construction; Start re-registers this listener at the given period and Stop unregisters it.
 */
package com.solmenex.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionTracker implements SensorEventListener {

    private static MotionTracker _instance = null;
    public static MotionTracker GetInstance() {
        if(_instance == null) _instance = new MotionTracker();
        return _instance;
    }

    private SensorManager sensorManager;
    private Sensor sensor;
    private MotionTracker() {
        sensorManager = (SensorManager) Utility.getLauncherActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }
    public static void Start(int samplingPeriodMs) { GetInstance()._Start(samplingPeriodMs); }
    public static void Stop() { GetInstance()._Stop(); }

    private void _Start(int samplingPeriodMs) {
        // Unregistering first means repeated Start calls leave only one registration, at the
        // newest period.
        _Stop();
        // The period arrives in milliseconds but registerListener takes microseconds, so 20
        // becomes 20000.
        sensorManager.registerListener(this, sensor, samplingPeriodMs * 1000);
    }
    private void _Stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor != sensor) return;
        // Events with fewer than four values are skipped because w is read from index 3.
        if(event.values.length < 4) return;

        JSONObject json = new JSONObject();
        try {
            json.put("x", event.values[0]);
            json.put("y", event.values[1]);
            json.put("z", event.values[2]);
            json.put("w", event.values[3]);
        }
        catch (JSONException e)
        {
            json = null;
        }
        if(json!=null) Utility.UnitySendJson("[MotionTracker]", "rotation", json);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
