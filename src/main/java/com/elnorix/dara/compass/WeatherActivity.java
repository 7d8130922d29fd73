/*
 * Shows current weather for a location on a map screen. The location comes from the launching
 * intent or from a map event. The weather JSON is fetched on a background thread and rendered into
 * text fields on the main thread. The last response string is kept in weatherJson and saved in the
 * instance state, so a recreated activity redraws it without fetching again. Map-triggered fetches
 * are limited to seven, with the count and pause time stored in default shared preferences and
 * reset on resume after more than an hour. A single marker overlay tracks the most recently shown
 * point.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

public class WeatherActivity extends AppCompatActivity implements MapEventsReceiver
{
    // Weather
    private TextView cityField, detailsField, currentTemperatureField, weatherIcon, updatedField;

    /**
     * Applied every time a location is shown, so each update resets the zoom to this level.
     */
    private final float zoomLevel = 12.0f;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the fetch thread
     * update the views on the main thread.
     */
    private Handler handler;
    private Handler updateHandler;
    /**
     * Raw JSON of the last successful fetch; empty means there is nothing to redraw, and this is
     * what onSaveInstanceState stores under wData.
     */
    private String weatherJson = "";
    private MapView mapView = null;
    private Location lastLocation;
    /**
     * The marker added by the last successful showLocationOnMap call, removed before the next one
     * is added.
     */
    private Marker locationOverlay;

    private IMapController mapController;
    /**
     * Number of map-triggered fetches in the current window; fetching stops once it reaches 7.
     */
    private int clickCount = 0;
    /**
     * Time of the first fetch counted in the current one-hour window, kept in "oldTime".
     */
    private long clickWindowStart = 0;
    private AdView adView;

    /**
     * From API 23 on, asks for external storage write permission at runtime if it is not yet
     * granted; on older versions nothing is requested here.
     */
    private void requestStoragePermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }
    }

    /**
     * Takes seconds since the epoch, scales them to milliseconds, and formats the hour and
     * two-digit minutes in the device time zone.
     */
    private String formatTime(long unixTime)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime * 1000L);
        return DateFormat.format("k:mm", cal).toString();
    }

    private void updateWeatherIcon(int weatherId, long sunrise, long sunset)
    {
        // Weather ids are grouped by hundreds, e.g. 501 gives group 5 and the rainy glyph, and 803
        // gives group 8 and the cloudy glyph.
        int id = weatherId / 100;
        String icon = "";
        // Exactly 800 is handled first and picks a day or night glyph; sunrise and sunset arrive
        // here in milliseconds, so they compare directly with the current time.
        if(weatherId == 800)
        {
            long currentTime = new Date().getTime();
            if(currentTime>=sunrise && currentTime<sunset) {
                icon = this.getString(R.string.weather_sunny);
            } else {
                icon = this.getString(R.string.weather_clear_night);
            }
        } else
        {
            // Groups without a case, such as 4 or 9, leave icon empty, which clears the glyph
            // text.
            switch(id)
            {
                case 2 : icon = this.getString(R.string.weather_thunder);
                    break;
                case 3 : icon = this.getString(R.string.weather_drizzle);
                    break;
                case 5 : icon = this.getString(R.string.weather_rainy);
                    break;
                case 6 : icon = this.getString(R.string.weather_snowy);
                    break;
                case 7 : icon = this.getString(R.string.weather_foggy);
                    break;
                case 8 : icon = this.getString(R.string.weather_cloudy);
                    break;
            }
        }
        weatherIcon.setText(icon);
    }

    /**
     * Builds a marker at loc, swaps it in for the previous one, centres and zooms the map there
     * and redraws. Any exception is shown as a toast with its message, and locationOverlay then
     * keeps its old value.
     */
    private void showLocationOnMap(final Location loc)
    {
        try
        {
            GeoPoint myPoint1 = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            Drawable markerIcon = this.getResources().getDrawable(R.drawable.ic_my_loc);
            Marker newLocationOverlay = new Marker(mapView);
            newLocationOverlay.setPosition(myPoint1);
            newLocationOverlay.setIcon(markerIcon);

            // The old marker is removed before the new one is added, so repeated calls do not
            // stack markers.
            if (locationOverlay!=null) mapView.getOverlays().remove(locationOverlay);
            mapView.getOverlays().add(newLocationOverlay);
            mapController.setZoom(zoomLevel);
            mapController.setCenter(myPoint1);
            mapView.invalidate();
            // Recorded only after every step above has succeeded.
            locationOverlay = newLocationOverlay;
        } catch (Exception ex)
        {
            new ToastHelper(WeatherActivity.this, ex.getMessage()).show();
        }
    }



    /**
     * Runs the fetch off the main thread and posts the outcome back through handler; a null result
     * shows the place-not-found toast and keeps the previous weatherJson.
     */
    private void fetchWeather(final String lat,final String lng)
    {
        Thread td = new Thread()
        {
            public void run()
            {
                final JSONObject json = WeatherFetcher.fetch(WeatherActivity.this, lat,lng);
                if(json == null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            new ToastHelper(WeatherActivity.this, getString(R.string.place_not_found)).show();
                        }
                    });
                } else
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // Stored on the main thread before rendering, so a later
                            // onSaveInstanceState saves this response.
                            weatherJson = json.toString();
                            showWeather(json);
                        }
                    });
                }
            }
        };
        td.start();
    }

    /**
     * Reads name, sys, weather[0], main and wind from the response to fill the city, details,
     * temperature, update-time and icon fields. A missing required key throws, and the catch
     * leaves the fields set so far as they are.
     */
    private void showWeather(JSONObject json)
    {
        try
        {
            cityField.setText(json.getString("name").toUpperCase(Locale.US) + ", " + json.getJSONObject("sys").getString("country"));

            JSONObject details = json.getJSONArray("weather").getJSONObject(0);
            JSONObject main = json.getJSONObject("main");
            JSONObject wind = json.getJSONObject("wind");
            float wSpeed = Float.valueOf(wind.getString("speed"));
            float wDirect = 0;
            // deg is optional; without it the direction stays 0.
            if (wind.has("deg")) wDirect = Float.valueOf(wind.getString("deg"));
            String indicateDirect = "";
            // A direction of exactly 0 is treated like a missing one and adds no line; otherwise
            // it is rounded to whole degrees, e.g. 247.6 shows as 248.
            if (wDirect!=0) indicateDirect = "\n" + getString(R.string.wdirect) + ": " + String.format(Locale.US, "%.0f", wDirect) + " degrees";

            JSONObject sys = json.getJSONObject("sys");
            long sunrise = sys.getLong("sunrise");
            long sunset = sys.getLong("sunset");
            detailsField.setText(details.getString("description").toUpperCase(Locale.US) + "\n" + getString(R.string.humi)
                    + ": " + main.getString("humidity") + "%" + "\n" + getString(R.string.press)
                    + ": " + main.getString("pressure") + " hPa" + "\n"
                    + getString(R.string.mintemp) + ": "
                    +String.format(Locale.US, "%.2f", main.getDouble("temp_min")) + " ℃" + "\n"
                    + getString(R.string.maxtemp) + ": "
                    + String.format(Locale.US, "%.2f", main.getDouble("temp_max")) + " ℃" + "\n"
                    + getString(R.string.wspeed) + ": " + String.format(Locale.US, "%.2f", wSpeed)
                    + " meter/sec" + indicateDirect + "\n"
                    + getString(R.string.sunrise) + ": " + formatTime(sunrise) + "\n" + getString(R.string.sunset) + ": " + formatTime(sunset));

            currentTemperatureField.setText(String.format(Locale.US, "%.2f", main.getDouble("temp")) + " ℃");

            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
            // dt is in seconds, so it is scaled to milliseconds and formatted in the default
            // locale's date-time style.
            String updatedOn = df.format(new Date(json.getLong("dt") * 1000));
            updatedField.setText(getString(R.string.lastupd) + ": " + updatedOn);

            // Sunrise and sunset are converted from seconds to milliseconds here to match the
            // current time used in updateWeatherIcon.
            updateWeatherIcon(details.getInt("id"),sunrise * 1000, sunset * 1000);

        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestStoragePermission();

        // Restores the cached JSON on recreation; getString gives null when wData was never saved,
        // and the check further down handles that.
        if (savedInstanceState!=null)
        {
            weatherJson = savedInstanceState.getString("wData");
        }

        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_weather);

        handler = new Handler();
        updateHandler = new Handler();


        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        mapController = mapView.getController();


        // Registers this activity to receive map events through its MapEventsReceiver methods
        // below.
        MapEventsOverlay ovl = new MapEventsOverlay( this);
        mapView.getOverlays().add(ovl);


        handler = new Handler();
        try {
            // The weather glyphs are characters drawn by this bundled font, so weatherIcon needs
            // the typeface to show them.
            Typeface weatherFont = Typeface.createFromAsset(getAssets(), "weathericons-regular-webfont.ttf");

            cityField = (TextView) findViewById(R.id.city_field);
            updatedField = (TextView) findViewById(R.id.updated_field);
            detailsField = (TextView) findViewById(R.id.details_field);
            currentTemperatureField = (TextView) findViewById(R.id.current_temperature_field);
            weatherIcon = (TextView) findViewById(R.id.weather_icon);
            weatherIcon.setTypeface(weatherFont);
        } catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }

        Intent intent = getIntent();
        if (intent!=null){
            // The extra may be absent, leaving lastLocation null.
            lastLocation  = intent.getParcelableExtra("location");
        }

        // Cached JSON wins over a new fetch, so recreation does not repeat the request; without a
        // cache, the intent's location is fetched, and with neither a no-data toast is shown.
        if (weatherJson!=null && !weatherJson.equals(""))
        {
            try {
                JSONObject jsonData = new JSONObject(weatherJson);
                showWeather(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
        {
            if (lastLocation!=null)
            {
                new ToastHelper(WeatherActivity.this, getString(R.string.getweather)).show();
                try
                {
                    fetchWeather(String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else
            {
               new ToastHelper(WeatherActivity.this, getString(R.string.noweadata)).show();
            }
        }

        adView = (AdView)findViewById(R.id.adView);
        if (adView!=null)
        {
            // An ad is requested only when MainActivity.adsInitialized is set; otherwise the ad
            // view is hidden.
            if (MainActivity.adsInitialized) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called with a map point p: centres the map on it and, while fewer than 7 fetches have been
     * made, counts one, fetches weather for p's latitude and longitude, and moves
     * the marker there. Later calls only show the limit toast. It always returns true.
     */
    @Override
    public boolean singleTapConfirmedHelper( GeoPoint p) {
        mapController.setCenter(p);

        if ((System.currentTimeMillis() - clickWindowStart) / 1000 > 60 * 60) {
            clickCount = 0;
            clickWindowStart = System.currentTimeMillis();
        }
        if (clickCount < 7) {
            clickCount++;
            fetchWeather(String.valueOf(p.getLatitude()), String.valueOf(p.getLongitude()));
            new ToastHelper(WeatherActivity.this, getString(R.string.getweather)).show();
            final Location loc = new Location("l");
            loc.setLatitude(p.getLatitude());
            loc.setLongitude(p.getLongitude());
            showLocationOnMap(loc);
        }else
        {
          new ToastHelper(WeatherActivity.this, getString(R.string.toastclicklimit)).show();
        }
        return true;
    }
    /**
     * Returns false, so long presses are not consumed by this receiver.
     */
    @Override
    public boolean longPressHelper( GeoPoint p) {
        return false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (adView!=null) adView.destroy();
    }

    /**
     * Saves the fetch count together with the window's start; onResume compares against that time
     * to decide whether the count resets.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (adView!=null) adView.pause();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit()
                    .putInt("numClicks", clickCount)
                    .putLong("oldTime", clickWindowStart)
                    .apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when there is an active network that reports being connected; no active network
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mapView.onResume();
        // Posts a redraw of the marker for the intent's location on every resume, which replaces
        // any marker placed by an earlier map event; without a location there is none to draw.
        updateHandler.post(new Runnable()
        {
            public void run()
            {
                if (lastLocation != null) showLocationOnMap(lastLocation);
            }
        });

        try {
            if (adView!=null) adView.resume();


            // The ad view is shown only while a network connection exists and ads are enabled.
            if (isNetworkAvailable() && MainActivity.adsInitialized) {
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }

            // Reset the click limit once an hour has passed since the last pause
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Restores the count saved in onPause; with nothing saved both values default to 0,
            // and an oldTime of 0 makes the gap far more than an hour, so the count starts at 0.
            clickCount = prefs.getInt("numClicks", 0);
            long oldTime = clickWindowStart = prefs.getLong("oldTime", 0);

            long newTime = System.currentTimeMillis();
            long timeDiffInSeconds = (newTime - oldTime) / 1000;
            // More than 3600 seconds since the window's first fetch resets the limit: 7 fetches
            // 61 minutes after the first allow 7 new ones, while 30 minutes after keep the count at 7.
            if (timeDiffInSeconds > 60 * 60) {
                clickCount = 0;
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only a non-empty response is saved, so onCreate finds wData only when weather had been
        // loaded.
        if (weatherJson!=null && !weatherJson.equals("") && outState!=null)
        {
            outState.putString("wData", weatherJson);
        }
        super.onSaveInstanceState(outState);
    }

}
