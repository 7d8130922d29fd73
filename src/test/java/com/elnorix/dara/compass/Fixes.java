/*
 * Builds GPS-provider locations for the tests and gives the declination the platform's geomagnetic
 * model reports at such a point.
 */
package com.elnorix.dara.compass;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;

/** Location fixes shared by the screen tests. */
final class Fixes {
    private Fixes() {
    }

    static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Uses the current time and the location's altitude, so the value drifts with the date and has
     * to be computed rather than written in.
     */
    static float declination(Location l) {
        return new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(),
                (float) l.getAltitude(), System.currentTimeMillis()).getDeclination();
    }
}
