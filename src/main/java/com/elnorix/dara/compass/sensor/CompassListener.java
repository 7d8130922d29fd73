package com.elnorix.dara.compass.sensor;

/**
 * Receives compass readings and changes in whether the sensors work.
 */
public interface CompassListener {
    void onUpdate(ReadingData data, float azimuthDirection, float magnetDirection, float baseDirection);

    void onStateChanged(boolean isWorking);
}
