/*
 * Asks the current-weather service for a point and hands back its JSON answer. The address is the
 * "weather_url" default shared preference, falling back to R.string.weather_url: a format taking the
 * latitude, the longitude and R.string.weather_api_key as its three arguments.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class WeatherFetcher {

    /**
     * Blocks on the network, so callers run it off the main thread. Any failure, such as an HTTP
     * error status or an answer that is not JSON, gives null.
     */
    public static JSONObject fetch(Context context, String lat, String lng) {
        try {
            String address = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("weather_url", context.getString(R.string.weather_url));
            String key = context.getString(R.string.weather_api_key);
            HttpURLConnection connection = (HttpURLConnection) new URL(String.format(address, lat, lng, key)).openConnection();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
            return new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
