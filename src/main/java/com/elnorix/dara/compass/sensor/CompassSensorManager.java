/*
 * Keeps one shared registration on the accelerometer and magnetometer, copies the latest three
 * values of each into fixed buffers, and once both have reported runs them through a rotation
 * matrix to produce azimuth, pitch and roll in degrees for the one CompassListener given to
 * startListening. stopListening uses the SensorManager and listener that startListening stored, so
 * a start must come first. Each start clears both has-reading flags, so values from an earlier
 * session are never combined with new ones. The accuracy passed on with each update comes from the
 * last accelerometer event.
 */
package com.elnorix.dara.compass.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elnorix.dara.compass.Level;

/**
 * One orientation source for the whole app: turns accelerometer and magnetometer readings into
 * azimuth (0 to 360), pitch and roll, all in degrees, and hands them to a single listener. The
 * sensors are reached through the running Level.
 */
public class CompassSensorManager implements SensorEventListener {

    /**
     * Created on the first getInstance call without any locking; every caller then shares the same
     * listener slot and sensor buffers.
     */
    private static CompassSensorManager instance;

    /**
     * Stored by startListening and reused by stopListening, which needs a prior start.
     */
    private SensorManager sensorManager;
    /**
     * Only one listener is kept: a second startListening replaces the first without telling it.
     */
    private CompassListener listener;
    /**
     * Set true by startListening even when registration failed; only stopListening clears it.
     */
    private boolean listening = false;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Both flags must be true before any orientation is computed, so no update goes out until each
     * sensor has reported at least once.
     */
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;
    /**
     * Taken from accelerometer events only; the magnetometer's accuracy is never passed on.
     */
    private int accuracy;

    /**
     * Reused on every event; nine elements is the 3x3 form that getRotationMatrix fills.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * getOrientation writes azimuth, pitch and roll here, in radians and in that order.
     */
    private final float[] orientation = new float[3];

    private CompassSensorManager() {
    }

    public static CompassSensorManager getInstance() {
        if (instance == null) {
            instance = new CompassSensorManager();
        }
        return instance;
    }

    /**
     * Every sensor lookup goes through the Context that Level.getInstance() returns, so these
     * calls need that to be non-null.
     */
    private static SensorManager levelSensorManager() {
        return (SensorManager) Level.getInstance().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Azimuth, pitch and roll need both an accelerometer and a magnetometer.
     */
    public boolean isSupported() {
        SensorManager manager = levelSensorManager();
        return manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    public void startListening(CompassListener listener) {
        this.listener = listener;
        sensorManager = levelSensorManager();
        // Cleared so that readings taken before an earlier stop are not mixed with the new
        // session's.
        hasGravity = false;
        hasGeomagnetic = false;
        // The non-short-circuit & registers the magnetometer even when the accelerometer
        // registration fails; working is true only when both succeed.
        boolean working = sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
                & sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        // Marked as listening whatever the outcome; the listener learns the outcome through
        // onStateChanged.
        listening = true;
        listener.onStateChanged(working);
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
        listening = false;
        listener.onStateChanged(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            accuracy = event.accuracy;
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }

        // getRotationMatrix fails in free fall or near a strong magnet; such readings are skipped.
        if (hasGravity && hasGeomagnetic
                && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Adding 360 before the remainder maps the -180..180 output onto 0..360: -90 gives
            // (-90 + 360) % 360 = 270, while 45 stays 45.
            float azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
            float pitch = (float) Math.toDegrees(orientation[1]);
            float roll = (float) Math.toDegrees(orientation[2]);
            // A new ReadingData is built for each update and carries the latest accelerometer
            // accuracy.
            listener.onUpdate(new ReadingData(accuracy), azimuth, pitch, roll);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // each reading carries its own accuracy
    }
}
