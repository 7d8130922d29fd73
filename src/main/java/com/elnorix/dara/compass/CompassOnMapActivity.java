/*
 * Shows a compass dial turned to the device heading above an osmdroid map that marks the device
 * position. Accelerometer and magnetometer readings are fused into a heading, corrected for
 * declination once a location is known, and the rotation vector sensor is registered only when the
 * magnetometer cannot be. With neither available, the heading falls back to the bearing between
 * the last two fixes. Fixes travel from the tracker through LocationListenerImpl and
 * handleLocation to LocationRunnable on the UI thread. azimuth is state shared by updateAzimuth,
 * updateHeadingDisplay and animateCompass, and onCreate must run before onResume because it
 * creates mapView, handler and the sensors.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Receives map gestures through the MapEventsOverlay added in onCreate, and sensor events through
 * the listeners registered in onResume.
 */
public class CompassOnMapActivity extends AppCompatActivity implements org.osmdroid.events.MapEventsReceiver,SensorEventListener{

    private TextView headingText;
    private ImageView compassImage;
    private SensorManager sensorManager;
    /**
     * Each field may be null when the device lacks that sensor type; rotationSensor is registered
     * only when magnetometer registration fails.
     */
    private Sensor accelerometer, magnetometer, rotationSensor;
    private Handler handler;
    /**
     * Taken from the launching intent's "location" extra, so it may be null.
     */
    Location launchLocation;
    Location currentLocation;
    /**
     * Only LocationRunnable writes these two, and targetLocation lags one fix behind, so it stays
     * null until the second fix arrives.
     */
    Location targetLocation;
    MapView mapView = null;
    /**
     * Holds the marker now on the map; it is null until the first fix, and LocationRunnable uses
     * that to zoom only once.
     */
    Marker overlay;
    IMapController mapController;
    /**
     * Latest raw readings. The flags below record whether each sensor has reported since the last
     * resume.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private boolean hasAccelerometerData = false;
    private boolean hasMagnetometerData = false;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    /**
     * Negated heading of the dial's last rotation in degrees, with 0 read as unset: heading 90 is
     * stored as -90.
     */
    private float azimuth = 0f;
    /**
     * True when the rotation vector sensor stands in for the magnetometer; it blocks the bearing
     * fallback in onSensorChanged.
     */
    private boolean usingFallbackSensor = false;
    private final LocationTracker tracker = new LocationTracker();

    /**
     * Tags the storage permission request made in requestStoragePermission.
     */
    private static final int REQUEST_CODE = 12;

    private void animateCompass(float heading, String headingLabel) {
        this.headingText.setText(headingLabel);
        // The image turns opposite to the heading so its north mark stays on north: heading 90
        // turns it to -90.
        float rotation = -heading;
        // Rotates about the image centre from the last stored rotation to the new one.
        // setFillAfter keeps the final angle once the 250 ms animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(this.azimuth, rotation,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        rotateAnimation.setFillAfter(true);
        this.compassImage.startAnimation(rotateAnimation);
        // Stored so the next animation starts where this one ends.
        this.azimuth = rotation;
    }

    private float applyDeclination(float heading) {
        // Adds the local declination to turn a magnetic heading into a true one. currentLocation
        // must be non-null. For example, 90 with a declination of -3 gives 87, and 1 gives 358.
        return (heading + new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(),
                (float) currentLocation.getAltitude(),
                System.currentTimeMillis()).getDeclination() + 360) % 360;
    }

    private void handleLocation(Location location) {
        // LocationRunnable changes views, so the work is posted to the UI thread; a null location
        // is passed on and dropped there.
        runOnUiThread(new LocationRunnable(this,location));
    }

    // resets the stored rotation when it is unset or the heading wraps around north
    private void updateAzimuth(float newVal){
        // For example, azimuth -2 with newVal 358 becomes -358. Because callers pass the same
        // value next to updateHeadingDisplay, its difference is then 0 and no animation runs for
        // that reading, which also holds for the very first reading.
        if (azimuth == 0 || ((Math.abs(azimuth) < 5 && newVal > 355)|| (Math.abs(azimuth) > 355 && newVal < 5))){
            azimuth = (-1F) * newVal;
        }
    }

    private void updateHeadingDisplay(float heading) {
        // azimuth * -1 recovers the last shown heading. If that was 10 (azimuth -10), a new 10.5
        // gives 0.5 and is skipped, while 12 gives 2 and animates.
        float diff = Math.abs(heading - (azimuth * -1f));
        if (diff > 1 && diff != 360) {
            // Rounding 359.6 gives 360, which formatBearing shows without a sector.
            animateCompass(heading, formatBearing(Math.round(Math.abs(heading))));
        }
    }

    private void initSensors(){
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    // map event callbacks: the first is left unhandled, the second is consumed
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint point) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint point) {
        return true;
    }

    /**
     * The osmdroid user agent is set to the package name before the layout inflates the MapView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        this.setContentView(R.layout.activity_compassmap);
        this.handler = new Handler();
        this.compassImage = (ImageView) this.findViewById(R.id.imageViewCompass);
        this.headingText = (TextView) this.findViewById(R.id.tvHeading);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();

        // The overlay forwards map taps to singleTapConfirmedHelper and longPressHelper on this
        // activity.
        org.osmdroid.views.overlay.MapEventsOverlay mapOverlay = new org.osmdroid.views.overlay.MapEventsOverlay(this);
        mapView.getOverlays().add(mapOverlay);

        Intent intent = getIntent();
        if (intent!=null) {
            // When the extra is absent this stays null, and PostHeadingTask then hands null on,
            // which LocationRunnable ignores.
            launchLocation = intent.getParcelableExtra("location");
        }

        initSensors();


    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // While paused, the tracker restarts with 60 s and 1000 m, which stops its updates; onResume
        // asks again for 5 s or 30 m.
        requestLocationIfPermitted(60000, 1000f);
        try {
            if (this.sensorManager != null) {
                // Stops sensor events while paused; onResume registers them again.
                this.sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();
        // While visible, updates are asked for every 5 s or 30 m.
        requestLocationIfPermitted(5000,30f);
        // The flags are cleared so fusion waits for a fresh reading from both sensors after each
        // resume.
        this.hasAccelerometerData = false;
        this.hasMagnetometerData = false;
        if (this.sensorManager != null) {
            this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // The accelerometer is registered either way. Only when the magnetometer cannot be
            // registered is the rotation vector tried, and the flag records whether that worked.
            if (!this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_NORMAL)) {
                this.usingFallbackSensor = this.sensorManager.registerListener(this, this.rotationSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        mapView.onResume();
        // Posted to the main looper, so it runs after onResume returns.
        this.handler.post(new PostHeadingTask(this));
    }

    /**
     * Needs both locations non-null, which the only caller checks.
     */
    private float computeBearingToTarget(){
        float bearing;
        // bearingTo returns -180..180 from true north, the previous fix to the current one. A
        // negative value is wrapped, so -168 becomes 192.
        bearing = targetLocation.bearingTo(currentLocation);
        if (bearing<0) {
            bearing = bearing + 360;
        }
        return bearing;
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        float heading = 0;
        try {
            if (Sensor.TYPE_ACCELEROMETER == sensorEvent.sensor.getType()) {
                // Values are copied because the framework may reuse SensorEvent objects.
                System.arraycopy(sensorEvent.values, 0, this.accelerometerValues, 0, sensorEvent.values.length);
                this.hasAccelerometerData = true;
            } else if (Sensor.TYPE_MAGNETIC_FIELD == sensorEvent.sensor.getType()) {
                System.arraycopy(sensorEvent.values, 0, this.magnetometerValues, 0, sensorEvent.values.length);
                this.hasMagnetometerData = true;
            } else if (Sensor.TYPE_ROTATION_VECTOR == sensorEvent.sensor.getType()) {
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, sensorEvent.values);
                // Device X and Y are swapped before the azimuth is read.
                SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X,
                        this.rotationMatrix);
                SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
                // The azimuth comes in radians from -π to π; adding 360 and taking the remainder
                // maps -90 degrees to 270.
                float degrees = ((float) (Math.toDegrees(this.orientationAngles[0]) + 360.0)) % 360.0f;
                updateAzimuth(degrees);
                updateHeadingDisplay(degrees);
            }

            // Once both flags are set, this runs on every event, including rotation vector events.
            if (hasAccelerometerData && hasMagnetometerData) {
                SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelerometerValues, this.magnetometerValues);
                SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
                heading = ((float) (Math.toDegrees(this.orientationAngles[0]) + 360.0)) % 360.0f;
                // Only this fused path is corrected for declination; the rotation vector path
                // above is not.
                if (this.currentLocation!=null) {
                    heading = applyDeclination(heading);
                }
                updateAzimuth(heading);
            } else if (this.currentLocation!=null && this.targetLocation!=null && !this.usingFallbackSensor) {
                // no sensor fusion available: point towards the target instead
                heading = computeBearingToTarget();
            } else {
                // Nothing to show, so the display is left unchanged.
                return;
            }
            updateHeadingDisplay(heading);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void requestStoragePermission() {
        // Runtime permission requests exist only from API 23 (M) on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }
    }

    private void requestLocationIfPermitted(int minTime, float minDistance) {
        // Without fine location permission no updates are started, so fixes can then come only
        // from launchLocation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates(minTime,minDistance);
        }
    }

    private void startLocationUpdates(int minTime, float minDistance) {
        try {

            LocationListenerImpl locationListener  = new LocationListenerImpl(this);
            tracker.start(this,locationListener,minTime,minDistance);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps whole degrees to compass sectors, with N covering both 0..22 and 339..359. A value
     * matching no range, such as 360, is shown as degrees only.
     */
    private String formatBearing(int degrees){
        // The label starts as degrees only, and each matching range replaces it.
        String cardinalDirection = degrees + "°";
        // The ranges do not overlap, so at most one applies: 45 gives "45° " plus the NE string,
        // and 247 falls in SW, not W.
        if (degrees >= 23&&degrees <=67) {
            cardinalDirection = degrees + "° " + getString(R.string.ne);
        }
        if (degrees > 67&&degrees <=112) {
            cardinalDirection = degrees + "° "+ getString(R.string.e);
        }
        if (degrees > 112&&degrees <158) {
            cardinalDirection = degrees + "° "+ getString(R.string.se);
        }
        if (degrees >= 158&&degrees <=202) {
            cardinalDirection = degrees + "° "+ getString(R.string.s);
        }

        if (degrees > 202&&degrees <248) {
            cardinalDirection = degrees + "° "+ getString(R.string.sw);
        }
        if (degrees > 247&&degrees <=292) {
            cardinalDirection = degrees + "° "+ getString(R.string.w);
        }
        if (degrees > 292&&degrees <=338) {
            cardinalDirection = degrees + "° "+ getString(R.string.nw);
        }
        if (degrees > 338&&degrees <360) {
            cardinalDirection = degrees + "° "+ getString(R.string.n);
        }
        if (degrees >=0&&degrees <23) {
            cardinalDirection = degrees + "° "+ getString(R.string.n);
        }
        return cardinalDirection;
    }

    /**
     * Takes the tracker's fixes, which may come from a timer thread, to handleLocation. The tracker
     * hands a null location when no provider had a fix yet.
     */
    static class LocationListenerImpl extends LocationTracker.LocationCallback {
        private final CompassOnMapActivity activity;

        LocationListenerImpl(CompassOnMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLocationUpdate(Location location, float speed, Location lastLocation) {
            // Speed and lastLocation are ignored; only the new fix is passed on.
            activity.handleLocation(location);
        }
    }

    /**
     * Runs on the UI thread: the fix becomes currentLocation and the one before it targetLocation,
     * the position marker moves there and the map centres on it (zooming in on the first fix).
     */
    static class LocationRunnable implements Runnable {
        private final CompassOnMapActivity activity;
        private final Location location;

        LocationRunnable(CompassOnMapActivity activity, Location location) {
            this.activity = activity;
            this.location = location;
        }

        @Override
        public void run() {
            // A null fix leaves both locations and the marker untouched.
            if (location == null) return;
            activity.targetLocation = activity.currentLocation;
            activity.currentLocation = location;
            GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
            Marker marker = new Marker(activity.mapView);
            marker.setPosition(point);
            // A new marker is built for each fix, and the old one is removed before it is added,
            // so the map shows one marker.
            marker.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_my_loc));
            if (activity.overlay != null) {
                activity.mapView.getOverlays().remove(activity.overlay);
            } else {
                // Zoom is set only on the first fix, so later fixes keep the user's zoom.
                activity.mapController.setZoom(12.0);
            }
            activity.mapView.getOverlays().add(marker);
            activity.overlay = marker;
            activity.mapController.setCenter(point);
            // Redraws the map with the moved marker.
            activity.mapView.invalidate();
        }
    }

    /**
     * Posted on each resume: until the tracker gives a fix, the location the screen was launched
     * with is shown, and it also corrects the heading for declination.
     */
    static class PostHeadingTask implements Runnable {
        private final CompassOnMapActivity activity;

        PostHeadingTask(CompassOnMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Once a real fix has arrived, the launch location is skipped, so a resume never
            // replaces a newer position.
            if (activity.currentLocation == null) {
                activity.handleLocation(activity.launchLocation);
            }
        }
    }

}
