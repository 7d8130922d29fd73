package com.elnorix.dara.compass.sensor;

import android.hardware.SensorManager;

/**
 * What comes with each orientation update besides the angles: how far the accelerometer reading
 * behind it can be trusted.
 */
public class ReadingData {
    private final int accuracy;

    public ReadingData(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * A reading reported as SENSOR_STATUS_UNRELIABLE (or with no contact) is not to be trusted.
     */
    public boolean isReliable() {
        return accuracy > SensorManager.SENSOR_STATUS_UNRELIABLE;
    }
}
