/*
 * Callback contract through which compass readings and working-state changes are delivered.
 */
package com.elnorix.dara.compass.sensor;

public interface CompassListener {
    void onUpdate(ReadingData data, float azimuth, float pitch, float roll);

    void onStateChanged(boolean isWorking);
}
