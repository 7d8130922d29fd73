/*
 * Shows a speed gauge that starts from a speed and unit mode passed in the launching intent, then
 * follows GPS fixes while the screen is in the foreground. onCreate styles the SpeedView and draws
 * the passed speed. With fine-location permission it registers this activity as a GPS listener,
 * and it opens the system location settings if neither GPS nor network location is enabled. Each
 * fix reaches updateSpeed through onLocationChanged, which converts metres per second into the
 * unit chosen by unitMode. onPause unregisters the listener and onResume registers it again, so no
 * fixes arrive while the activity is paused.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.github.anastr.speedviewlib.SpeedView;

public class SpeedometerActivity extends AppCompatActivity implements LocationListener
{
    private SpeedView speedView;
    private LocationManager locationManager;

    /**
     * Read from the "unit" extra: 0 shows miles per hour, 1 shows kilometres per hour, and any
     * other value makes updateSpeed leave the gauge untouched.
     */
    private int unitMode = 0;
    /**
     * Set only in onCreate; if the provider check throws, both stay false and the location
     * settings screen is opened.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    private void openLocationSettings()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Converts 30 density-independent pixels to screen pixels for the current display, e.g. 30 dp
     * at a density factor of 2.0 gives 60; the int cast drops any fraction.
     */
    private int getTextSizePx()
    {
        int sizeDp = 30;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                displayMetrics));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedometer);
        float value = 0.0f;
        Intent dataPassed = getIntent();

        try
        {
            speedView = (SpeedView) findViewById(R.id.speedView);

            // Starts with the miles-per-hour label; updateSpeed replaces it when the unit mode is
            // metric.
            speedView.setUnit(" " + getResources().getString(R.string.mphshort));
            speedView.setMaxSpeed(270);
            speedView.setTextColor(Color.WHITE); // Set the color
            speedView.setSpeedTextColor(Color.WHITE);
            speedView.setUnitTextColor(Color.WHITE);
            speedView.setUnitTextSize(getTextSizePx());
            speedView.setSpeedTextSize(getTextSizePx());
            speedView.setSpeedTextPadding(20f);
        }catch (Exception e){e.printStackTrace();}

        // Missing extras fall back to speed 0 and unit mode 0, so the gauge then starts at zero in
        // miles per hour.
        if (dataPassed!=null)
        {
            //get variable data
            value = dataPassed.getFloatExtra("speed",0.0f);
            unitMode = dataPassed.getIntExtra("unit",0);

            updateSpeed(value);
        }


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            try {
               // Requests GPS fixes with a minimum interval of 3000 ms and a minimum distance of
               // 10 metres; the catch covers devices where the GPS provider is unavailable.
               locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, this);
            } catch (Exception e)
            {
               Log.i("SpeedometerActivity", "No GPS provider");
            }
        }
        // A null location returns at once in onLocationChanged, so this call leaves the gauge
        // showing the intent's speed.
        onLocationChanged((Location) null);


        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The user is sent to the location settings only when both providers are off; one enabled
        // provider is enough.
        if (!gpsEnabled && !networkEnabled)
        {
            openLocationSettings();
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Null fixes are ignored, so the last shown speed stays on the gauge.
        if (location==null) return;

        try {
            updateSpeed(location.getSpeed());
        }catch (Exception e){e.printStackTrace();}
    }

    private void updateSpeed(float speed)
    {
        try{
            // NaN or infinite speeds are shown as 0 instead of reaching the gauge.
            float metresPerSecond = Float.isNaN(speed) || Float.isInfinite(speed) ? 0f: speed;

            if (unitMode == 0) // Imperial mode (M/S to MPH)
            {
                // Location speeds are in metres per second; multiplying by 2.2369 gives mph, e.g.
                // 10 m/s becomes 22.369, and abs keeps the value passed to the gauge non-negative.
                float mph = Math.abs(metresPerSecond * 2.2369f);
                speedView.speedTo(mph);
                speedView.setUnit(" " + getResources().getString(R.string.mphshort));
            }else if (unitMode==1) // METRIC mode (M/S to KM/H)
            {
                // Multiplying by 3.6 gives km/h, e.g. 10 m/s becomes 36.
                float kph = Math.abs(metresPerSecond * 3.6f);
                speedView.speedTo(kph);
                speedView.setUnit(" " + getResources().getString(R.string.kphshort));
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onPause()
    {
        // Removal is only attempted with fine-location permission, the same condition under which
        // onCreate and onResume register the listener.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
           try {
                locationManager.removeUpdates(this);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registers again on every resume because onPause removed the listener; without permission
        // no fixes arrive and the gauge keeps its last value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, this);
            } catch (Exception e)
            {
               Log.i("SpeedometerActivity", "No GPS provider");
            }
        }
    }
}
