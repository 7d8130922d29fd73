/*
 * Rotates a compass image with the device heading and turns a second arrow toward the Kaaba, and
 * shows the distance to it. Heading comes from onSensorChanged in one of three ways. It combines
 * accelerometer and magnetometer once both have reported, uses the rotation vector sensor when the
 * magnetometer could not be registered, and otherwise takes the bearing between the two locations
 * from the tracker. Every accepted heading goes to animateCompass, which spins the compass and
 * recomputes the arrow; currentRotation and lastDisplayedDegree carry the previous angles between
 * calls. Location comes from the launching Intent and then from LocationTracker callbacks started
 * after the permission check.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class QiblaActivity extends AppCompatActivity implements SensorEventListener {
    // Sensors
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationSensor;

    /**
     * Latest raw accelerometer and magnetometer readings, copied in by onSensorChanged. They are
     * combined only once hasGravity and hasGeomagnetic are both true.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];

    /**
     * Reset on every resume, so a reading from before the pause is never paired with a fresh one.
     */
    private boolean hasGravity = false, hasGeomagnetic = false;
    
    /**
     * Reused buffers for the 3x3 rotation matrix and the azimuth/pitch/roll result, so sensor
     * events allocate no arrays.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private ImageButton qiblaImage;
    private ImageView compassImage;
    private TextView distanceText, degreeText;

    /**
     * Rotation currently applied to the compass image, always the negative of the last animated
     * heading; e.g. a heading of 90 leaves -90.
     */
    private float currentRotation = 0f;
    /**
     * Start angle for the next Qibla arrow animation, i.e. the end angle of the previous one.
     */
    private float lastDisplayedDegree = 0f;
    /**
     * userLocation is the latest fix from the Intent or the tracker; lastLocation is the last
     * known location the tracker reports with it, used by the movement-bearing fallback.
     */
    private Location userLocation, lastLocation;

    /**
     * Replaced only when the field strength differs from it by more than 1; nothing in this class
     * reads it besides that comparison.
     */
    private double lastMagnitude = 0.0;
    // Settings
    private boolean useTrueNorth = true;
    /**
     * Set only when the magnetometer registration failed and the rotation vector one succeeded. It
     * then stops the movement-bearing branch from replacing that heading.
     */
    private boolean hasRotationSensor = false;
    private final LocationTracker tracker = new LocationTracker();

    private AdView adView;

    /**
     * Sets currentRotation straight to -degree, without animation, on the first reading (still 0)
     * or when the heading crosses north between the 355-360 and 0-5 bands. E.g. currentRotation
     * -358 and a new degree of 2 pass the third test, so currentRotation becomes -2. The following
     * diff is then 0, and no animation plays.
     */
    private void setInitialRotation(float degree) {
        if (currentRotation == 0 ||
                (Math.abs(currentRotation) < 5 && degree > 355) ||
                (Math.abs(currentRotation) > 355 && degree < 5)) {
            currentRotation = -degree;
        }
    }
    
    /**
     * Each call restarts the one tracker with the given arguments, and the callback stores both
     * locations and refreshes the distance label. onResume and onPause each call this path, with
     * (5000, 30f) and (60000, 1000f); the tracker takes a distance of 500 or more as "stop updates".
     */
    private void requestLocationUpdates(int interval, float distance) {
        try {
            LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
                @Override
                public void onLocationUpdate(Location currentLocation, float speed, Location lastKnownLocation) {
                    try {
                        userLocation = currentLocation;
                        lastLocation = lastKnownLocation;
                        showDistance(getKaabaLocation());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            tracker.start(this, callback, interval, distance);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread lets the tracker callback update the label from any thread. The distance is
     * rounded to whole kilometres, e.g. 1,234,567 m gives 1235 km. A null userLocation throws
     * inside the try and is only printed.
     */
    private void showDistance(final Location to) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    float distanceMeters = userLocation.distanceTo(to);
                    float distanceKm = distanceMeters / 1000f;
                    distanceText.setText(getString(R.string.qibladis) + " " + Math.round(distanceKm) + " km");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Large and xlarge screen sizes count as tablets.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Turns the compass image about its centre from currentRotation to minus the heading over 400
     * ms, keeping the end pose, then moves the Qibla arrow. currentRotation is stored first, so
     * computeQiblaBearing turns the arrow with the new compass rotation, and it is kept even when
     * no location is known yet; animateQiblaArrow reads lastDisplayedDegree before it is replaced.
     */
    private void animateCompass(float currentDegree) {
        float targetRotation = -currentDegree;

        RotateAnimation ra = new RotateAnimation(
                currentRotation,
                targetRotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(400);
        ra.setFillAfter(true);
        ra.setRepeatCount(0);
        compassImage.startAnimation(ra);
        currentRotation = targetRotation;

        float qiblaBearing = computeQiblaBearing();
        animateQiblaArrow(qiblaBearing);

        lastDisplayedDegree = qiblaBearing;
    }

    /**
     * Without fine location permission it only asks for it (request code 2) and starts no updates
     * in this call; with permission, updates start at once.
     */
    private void checkLocationPermission(int timeInterval, float distance) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(QiblaActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        else requestLocationUpdates(timeInterval, distance);
    }

    /**
     * Adds the declination for the user's position, altitude and the current time to a magnetic
     * azimuth; e.g. 100 with a declination of 3 gives 103. The sum is not wrapped, so 359 plus 3
     * gives 362. Callers must ensure userLocation is non-null.
     */
    private float applyDeclination(float azimuth) {
        GeomagneticField geomagneticField = new GeomagneticField(
                (float) userLocation.getLatitude(),
                (float) userLocation.getLongitude(),
                (float) userLocation.getAltitude(),
                System.currentTimeMillis());
        return azimuth + geomagneticField.getDeclination();
    }

    /**
     * Rotates the arrow about its centre from lastDisplayedDegree to the target over 400 ms and
     * keeps the final angle.
     */
    private void animateQiblaArrow(float targetDegree) {
        RotateAnimation ra = new RotateAnimation(
                lastDisplayedDegree,
                targetDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(400);
        ra.setFillAfter(true);
        qiblaImage.startAnimation(ra);
    }

    /**
     * A NullPointerException from a missing view ends this setup early and is only printed,
     * leaving the listener and the ad view after that point unset.
     */
    private void initViews() {
        try {
            distanceText = (TextView) findViewById(R.id.txtQiblaDistance);
            degreeText = (TextView) findViewById(R.id.txtQiblaDegree);
            qiblaImage = (ImageButton) findViewById(R.id.imageQibla);
            compassImage = (ImageView) findViewById(R.id.imageViewCompass);

            ImageButton btn = (ImageButton) findViewById(R.id.btShowQiblaOnMap);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QiblaActivity.this, QiblaMapsActivity.class);
                    // userLocation may still be null here; QiblaMapsActivity then draws only the
                    // Kaaba marker.
                    intent.putExtra("location", userLocation);
                    startActivity(intent);
                }
            });

            adView = (AdView) findViewById(R.id.adView);
            if (adView != null) {
                if (MainActivity.adsInitialized) {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Start loading the ad for the first time.
                    adView.loadAd(adRequest);
                } else {
                    adView.setVisibility(View.GONE);
                }
            }

        }catch (NullPointerException e){e.printStackTrace();}
    }

    /**
     * getDefaultSensor returns null for a sensor type the device lacks, so any of these three
     * fields can be null.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }


    // Bearing: angle between north and current position measured clockwise with north as zero
    private float bearingFromLastLocation() {
        // Fallback heading from movement: the bearing from lastLocation to userLocation, already
        // measured from true north, shifted into 0-360 when negative. E.g. -90 gives 270.
        float bearing = lastLocation.bearingTo(userLocation);
        if (bearing < 0) bearing += 360;
        return bearing;
    }

    /**
     * A new Location is built on every call, so callers can change it without affecting others.
     */
    private Location getKaabaLocation() {
        Location kaaba = new Location("Kaaba");
        {
            kaaba.setLatitude(21.422487);
            kaaba.setLongitude(39.826206);
        }
        return kaaba;
    }

    // Calculate Qibla direction directly and return the rotation angle for the Qibla arrow
    private float computeQiblaBearing() {
        // Adds the true bearing to the Kaaba to currentRotation, so the arrow points there
        // relative to the rotated compass face. E.g. currentRotation -30 and a bearing of 270 give
        // an arrow rotation of 240. userLocation must be non-null; otherwise the exception reaches
        // onSensorChanged's catch.
        Location Kaabah = getKaabaLocation();

        // Bearing: clockwise from true north (0-360), as the compass face turns with the true
        // heading by default
        float bearing = userLocation.bearingTo(Kaabah);
        if (bearing < 0) bearing += 360;

        // The label shows the rounded bearing itself, while the returned value is the arrow
        // rotation.
        if (lastDisplayedDegree != bearing) {
            degreeText.setText(getString(R.string.qibladeg) + " " + Math.round(bearing) + "° ");
        }

        return currentRotation + bearing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qibla);

        // Phones are locked to portrait; only large and xlarge screens may rotate.
        if (!isTablet(getApplicationContext())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();
        initSensors();

        Intent intent = this.getIntent();

        // The Intent's location stands in as userLocation until the tracker reports a fix.
        if (intent != null)
            this.userLocation = intent.getParcelableExtra("location");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }


    @Override
    protected void onPause() {
        // The permission check runs again on pause, with (60000, 1000f), which stops the
        // tracker's updates when permission is held.
        checkLocationPermission(60000, 1000f);
        if (adView != null) {
            adView.pause();
        }

        try {
            // Listeners are dropped on pause; onResume registers them again.
            if (sensorManager != null)
                sensorManager.unregisterListener(this);
        }catch (Exception e){e.printStackTrace();}

        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        try{
            // Read after every resume, so a change made in the settings screen takes effect on
            // return.
            useTrueNorth = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_true_north", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkLocationPermission(5000, 30f);

        hasGravity = false;
        hasGeomagnetic = false;

        if(sensorManager != null) {
            // The accelerometer is always registered. Only when the magnetometer registration
            // returns false is the rotation vector sensor tried.
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            // Fall back to TYPE_ROTATION_VECTOR when the magnetometer cannot be registered
            if(!sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_NORMAL))
            {
                hasRotationSensor = sensorManager.registerListener(this, rotationSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each event first stores its raw values; the combined computation below then runs for every
     * event type, so an accelerometer event also uses the last magnetometer reading. Any exception
     * is printed, so one bad step does not reach the sensor framework.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float currentDegree;
        try {
            // Collect sensor data
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Copies the values, since the framework may reuse the event's array for later
                // events.
                System.arraycopy(event.values, 0, gravity, 0, event.values.length);
                hasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, geomagnetic, 0, event.values.length);
                hasGeomagnetic = true;

                // Magnitude of the geomagnetic field
                double magnitude = Math.sqrt(event.values[0] * event.values[0] +
                        event.values[1] * event.values[1] +
                        event.values[2] * event.values[2]);
                if (Math.abs(magnitude - lastMagnitude) > 1.0) {
                    lastMagnitude = magnitude;
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Rotation Vector: accurate compass
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                // AXIS_Y, AXIS_X remaps the device axes before the azimuth is read; this path adds
                // no declination.
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_X, rotationMatrix);
                SensorManager.getOrientation(rotationMatrix, orientation);

                // getOrientation gives azimuth in -180..180, and adding 360 before % 360 maps it
                // to 0..360, e.g. -90 becomes 270.
                currentDegree = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
                setInitialRotation(currentDegree);

                // Animates only when the heading moved more than 1 degree from the one on display,
                // which is -currentRotation.
                if (Math.abs(currentDegree - (-currentRotation)) > 1) {
                    animateCompass(currentDegree);
                }
            }

            if (hasGravity && hasGeomagnetic) {
                // The inclination matrix is not needed, hence null.
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                SensorManager.getOrientation(rotationMatrix, orientation);

                // Azimuth around the z-axis
                currentDegree = (float) (Math.toDegrees(orientation[0]) + 360) % 360;

                if (useTrueNorth && userLocation != null) {
                    currentDegree = applyDeclination(currentDegree);
                }

                setInitialRotation(currentDegree);

                // We have to use 1 degree resolution
                float diff = Math.abs(currentDegree - (-currentRotation));

                // A diff of exactly 360 is the same direction on either side of north, e.g. a
                // heading of 360 against a displayed 0, so it is not animated.
                if (diff > 1 && diff != 360) {
                    animateCompass(currentDegree);
                }
            } else if (userLocation != null && lastLocation != null) {
                // While the rotation vector sensor is in use, the movement-based bearing is
                // skipped so it does not replace that heading.
                if (hasRotationSensor) return;

                currentDegree = bearingFromLastLocation();
                // We have to use 1 degree resolution
                float diff = Math.abs(currentDegree - (-currentRotation));

                if (diff > 1 && diff != 360) {
                    animateCompass(currentDegree);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onStart()
    {

        super.onStart();
    }

}
