/*
 * Helpers of LocationUpdatesService: whether location updates are requested, kept in the default
 * shared preferences so that it outlives the service, and the title and text of its notification.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Date;

class LocationUtils {

    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    static boolean isRequestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }

    /**
     * "(latitude, longitude)" of the fix, or "Unknown location" before the first one.
     */
    static String getLocationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /**
     * Date and time of the update in the user's date and time formats.
     */
    static String getLocationTitle(Context context) {
        Date now = new Date();
        return "Location updated: " + DateFormat.getDateFormat(context).format(now)
                + " " + DateFormat.getTimeFormat(context).format(now);
    }
}
