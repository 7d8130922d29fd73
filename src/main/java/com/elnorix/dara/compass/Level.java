/*
 * Turns a compass image toward north using accelerometer and magnetometer readings, and passes
 * readings from the separate compass sensor manager to a level view. onResume registers the two
 * sensors, restarts location updates and starts the compass listener, and onPause unregisters the
 * sensors, stops the compass listener and restarts location updates with long intervals. Each
 * sensor event updates a heading, which is corrected for magnetic declination once a location is
 * known. Until both sensors have reported, the bearing between the last two location fixes is used
 * instead. The azimuth field holds the negated angle the image was last turned to, and both the
 * smoothing and the animation steps rely on it.
 */
package com.elnorix.dara.compass;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elnorix.dara.compass.sensor.CompassListener;
import com.elnorix.dara.compass.sensor.CompassSensorManager;
import com.elnorix.dara.compass.sensor.ReadingData;
import com.elnorix.dara.compass.view.LevelView;

public class Level extends Activity implements SensorEventListener, CompassListener {

    private LevelView levelView; //draw level chart
    private ImageView image;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Latest raw readings; the flags below record whether each sensor has reported at least once,
     * since the rotation matrix needs both.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];

    private boolean hasAccelerometer = false;
    private boolean hasMagnetometer = false;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Holds the negative of the last angle shown, matching the sign used by RotateAnimation, so
     * -azimuth is the current heading in degrees.
     */
    private float azimuth = 0;

    private CompassSensorManager compassSensors;

    private Location currentLocation;
    private Location previousLocation;

    private AdView adView;
    /**
     * A single tracker is reused: onResume and onPause both restart it with different intervals
     * through requestLocation.
     */
    private final LocationTracker tracker = new LocationTracker();

    /**
     * Static reference to the most recent instance, cleared when that activity is destroyed.
     */
    private static Level instance;

    /**
     * Returns null before any instance has been created and after the last created one has been
     * destroyed.
     */
    public static Level getInstance(){
        return instance;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.level);
        instance = this;

		levelView = (LevelView) findViewById(R.id.levelview);
		image = (ImageView) findViewById(R.id.imageCompass);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Accelerometer and magnetometer
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
    }

    @Override
    public void onDestroy(){
        currentLocation = null;
        previousLocation = null;
        // Clears the static reference only if no newer instance has already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
	protected void onPause(){
        super.onPause();
		// Any Throwable is logged, and the steps after the one that failed are skipped.
		try {
			// Stop listening to sensor
			unregisterSensors();
            // On pause, the tracker is restarted with a one-hour interval and a 1000 m minimum
            // distance, which it takes as "stop updates".
            requestLocation(60 * 60 * 1000, 1000);

            //stop compass
            if (compassSensors.isListening()) {
                compassSensors.stopListening();
            }

            if(adView != null) {
                adView.pause();
            }
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Listening uses SENSOR_DELAY_NORMAL for both sensors; each event then arrives in
            // onSensorChanged.
            registerSensors();//listen sensor movement to build level graph
            // Asks for updates at least every 6 s or 30 m while visible, from the same tracker.
            requestLocation(1000 * 6, 30);//listen gps to find azimuth

            //activate compass service
            compassSensors = CompassSensorManager.getInstance();
            // The compass manager is a shared instance fetched on each resume, with this activity
            // as its listener; its readings arrive in onUpdate.
            if (compassSensors.isSupported()) {
                compassSensors.startListening(this);
            } else {
                Toast.makeText(
                        this, this.getText(R.string.not_supported), Toast.LENGTH_SHORT
                ).show();//not support compass for this device
            }

            if (adView != null) {
                adView.resume();
            }

            // The ad is shown only when there is an active network connection and MainActivity has
            // set up ads.
            if (isNetworkAvailable() && MainActivity.adsInitialized) {
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // on sensor value change
	@Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The readings are copied because the system may reuse the event's value array
                // after this call returns.
                System.arraycopy(event.values, 0, accelerometerValues, 0, event.values.length);
                hasAccelerometer = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetometerValues, 0, event.values.length);
                hasMagnetometer = true;
            }

            if (hasAccelerometer && hasMagnetometer) {
                // A null inclination matrix is passed because only the rotation is needed.
                SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues,
                        magnetometerValues);

                SensorManager.getOrientation(rotationMatrix, orientation);

                // orientation[0] is the azimuth in radians from -π to π; adding 360 before the
                // modulo maps -90° to 270° and leaves 45° at 45°.
                float azimuth = (float) (360 + Math.toDegrees(orientation[0])) % 360;

                if(currentLocation != null)
                    azimuth = adjustForDeclination(azimuth);

                // When the stored angle is 0, or the heading crosses the 0/360 seam (for example
                // from 3° to 358°), smoothing sets the stored angle straight to the new one. The
                // check below then sees no difference, so no animation runs for that event.
                smoothAzimuth(azimuth);

                // Turns the image only when the new heading differs from the last one shown by
                // more than 1 degree, which filters out small jitter.
                if(Math.abs(azimuth - this.azimuth*-1) > 1.0f) {
                    rotateCompass(azimuth);
                }

            }
            else{
                // Until both sensors have reported, the heading comes from the movement between
                // two location fixes.
                if(currentLocation != null && previousLocation != null){
                    float bearing = computeBearing();
                    if(Math.abs(bearing - this.azimuth*-1) > 1.0f) {
                        rotateCompass(bearing);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
	}

    @Override
    public void onUpdate(ReadingData data, float azimuth, float pitch, float roll) {
        levelView.updateOrientation(data, azimuth, pitch, roll);
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not needed
	}

    @Override
    public void onStateChanged(boolean running){
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void registerSensors(){
        if (sensorManager == null) {
            return;
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensors(){
        try {
            if (sensorManager != null) {
                if (accelerometer != null) {
                    sensorManager.unregisterListener(this, accelerometer);
                }
                if (magnetometer != null) {
                    sensorManager.unregisterListener(this, magnetometer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAds() {
        adView = (AdView)findViewById(R.id.adView);
        if (adView != null) {
            if (MainActivity.adsInitialized) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    private void smoothAzimuth(float angle){
        if (azimuth == 0.0f || (Math.abs(azimuth) < 5.0f && angle > 355f) ||
                (Math.abs(azimuth) > 355f && angle < 5f)) {
            azimuth = -angle;
        }
    }

    /**
     * Each call creates a new callback; it only records the latest fix and the one before it,
     * which onSensorChanged reads.
     */
    private void requestLocation(int minTime, float minDistance) {
		try {
            LocationTracker.LocationCallback locCallback =  new LocationTracker.LocationCallback() {
                @Override
                public void onLocationUpdate(Location location, float speed, Location lastLocation) {
                    try {
                        currentLocation = location;
                        previousLocation = lastLocation;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            tracker.start(this, locCallback, minTime, minDistance);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private float adjustForDeclination(float azimuth){
        GeomagneticField geomagneticField = new GeomagneticField(
                (float)currentLocation.getLatitude(),
                (float)currentLocation.getLongitude(),
                (float)currentLocation.getAltitude(),
                System.currentTimeMillis()
        );
        // Adding the declination turns the magnetic heading into a true-north heading; the sum is
        // not reduced modulo 360, so 350° plus 12° gives 362°.
        return azimuth + geomagneticField.getDeclination();
    }

    private float computeBearing(){
        //to use for non-compass device or where there is no connector for compass
        // Bearing from the previous fix to the current one, already measured from true north like
        // the declination-adjusted sensor heading.
        float bearing = previousLocation.bearingTo(currentLocation);
        return bearing;
    }

    /**
     * Animates around the image centre from the angle last shown (stored negated in azimuth) to
     * -angle, so the image turns opposite to the heading.
     */
    private void rotateCompass(float angle){
        //do rotation animation for compass
        RotateAnimation raO = new RotateAnimation(
                azimuth, -angle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        raO.setDuration(250);
        // fillAfter keeps the image at the end angle once the 250 ms animation finishes; without
        // it the image would jump back.
        raO.setFillAfter(true);

        image.startAnimation(raO);//rotate image
        azimuth = -angle;//for flipping
    }
}
