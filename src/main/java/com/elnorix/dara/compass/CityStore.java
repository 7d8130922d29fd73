/*
 * Wraps the default shared preferences of the given activity and stores a city name under the key
 * city, writing with apply so the caller does not wait for the disk.
 */
package com.elnorix.dara.compass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class CityStore {

    private final SharedPreferences preferences;

    public CityStore(Activity activity) {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    void saveCity(String city) {
        preferences.edit().putString("city", city).apply();

    }
}
