/*
 * Drives the main compass screen. It turns accelerometer and magnetometer readings into a heading,
 * or uses the rotation vector sensor when no magnetometer registers, and rotates a compass image
 * with a short animation beside heading, field strength, date and clock text. Location fixes
 * arrive through a LocationTracker callback. The callback stores the current and previous fix,
 * starts a reverse-geocoding service whose answer returns through AddressResultReceiver, and
 * refreshes the speed button. onCreate finds views and sensors and asks for ad consent; onResume
 * registers sensors and location; onPostResume reapplies preferences; onPause unregisters sensors
 * and stops location updates. currentRotation is state shared by sensor handling and the animation
 * code.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Filled by initSensors from getDefaultSensor, so either may be null on a device without that
     * sensor; onResume detects this through the result of registerListener.
     */
    private Sensor accelerometer;
    private Sensor magnetometer;

    private ImageView compassImage;
    private TextView headingText;
    private TextView magStrengthText;
    private RelativeLayout backgroundLayout;
    private TextView dayNameText;
    private TextView fullDateText;
    private DigitalClock digitalClock;
    private Button speedButton;
    private Button qiblaButton;
    private Toolbar toolbar;
    private CustomAnalogClock analogClock;
    private TextView instructionText;

    /**
     * Static so the static loadAdRequest, reached from MobileAdsInitTask through onAdsReady, can
     * use it without an activity instance; it stays null until initializeAds looks it up.
     */
    private static AdView adView;
    private ConsentInformation consentInformation;
    /**
     * Static consent flags written by the consent callback and the dialog buttons and read in
     * onResume; adsInitialized is set from the background thread of MobileAdsInitTask.
     */
    static boolean nonPersonalizedAds;
    static boolean inEeaRegion;
    static boolean adsInitialized;

    private SensorManager sensorManager;
    private Button mapButton;
    private String addressDetail = "";

    private String address = "";
    /**
     * Public and static, so it outlives this instance; null until the first location callback,
     * which also moves the previous fix into lastLocation.
     */
    public static Location currentLocation;
    private Location lastLocation;
    private AddressResultReceiver addressReceiver;

    /**
     * Latest raw readings copied in by onSensorChanged; the matching has-flags say whether each
     * array has been filled since onResume last cleared them, and a heading is computed only when
     * both are set.
     */
    private final float[] accelValues = new float[3];
    private final float[] magValues = new float[3];
    private boolean hasAccelValues = false;
    private boolean hasMagValues = false;
    /**
     * Scratch buffers reused for every sensor event so each reading does not allocate new arrays.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationValues = new float[3];
    private Sensor rotationSensor;
    /**
     * Angle in degrees the compass image was last animated to, stored negated: a heading of 90 is
     * kept as -90. A value of exactly 0 is treated by updateBaseRotation as not yet set.
     */
    private float currentRotation = 0f;
    /**
     * Field magnitude in microtesla; lastMagneticStrength is the value at the last text refresh,
     * so the label only changes when the field moves by more than 1.
     */
    private double magneticStrength = 0;
    private double lastMagneticStrength = 0;
    private int magAccuracy = 0;
    private int accelAccuracy = 0;
    /**
     * When true and a location is known, magnetic declination is added to the sensor heading; read
     * from "checkbox_true_north" in onPostResume.
     */
    private boolean trueNorth = true;
    private float speed = 0.0f;
    /**
     * 0 shows miles per hour and 1 shows kilometres per hour, parsed from the "list_unit"
     * preference.
     */
    private int speedUnit = 0;
    private Camera camera;
    private final LocationTracker tracker = new LocationTracker();
    private Camera.Parameters cameraParameters;
    private boolean flashOn = false;
    /**
     * sensorDialogShown prevents a second no-sensor dialog while one is open; noSensorDialogShown
     * mirrors the persisted flag, so the dialog appears at most once across launches.
     */
    private boolean sensorDialogShown = false;
    private boolean noSensorDialogShown = false;
    /**
     * While true, onSensorChanged ignores every event and the compass image is not animated.
     */
    private boolean compassMode = false;
    private boolean smallScreen = false;
    /**
     * True only when the magnetometer failed to register and the rotation vector sensor registered
     * in its place; it also disables the GPS bearing fallback.
     */
    private boolean usingRotationVector = false;

    /**
     * On API 23 and later without overlay permission, opens the system settings screen and waits
     * for onActivityResult with request code 1234; otherwise the service starts at once.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(MainActivity.this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1234);
        } else {
            startCompassService();
        }
    }

    private void startCompassService() {
        startService(new Intent(MainActivity.this, MyService.class));
    }

    /**
     * Persisted under "nosensordialogshowed" in the default preferences, so once either dialog
     * button is tapped the warning does not return on later launches.
     */
    private boolean isNoSensorDialogShown() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nosensordialogshowed", false);
    }

    private void setNoSensorDialogShown() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("nosensordialogshowed", true).apply();
        noSensorDialogShown = true;
    }

    /**
     * Runs from onPostResume, so a change to "checkbox_screenon" made in the preferences screen
     * takes effect on return.
     */
    private void applyKeepScreenOn() {
        boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_screenon", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            clearKeepScreenOn();
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyAutoDim() {
        boolean autoDim = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_autodim", false);
        // When "checkbox_autodim" is on and no service is running, the overlay permission path
        // runs first; when it is off, a running service is stopped.
        if (autoDim) {
            // Restart a running service so it picks up the current settings
            if (MyService.isRunning()) {
                stopCompassService();
                startCompassService();
            } else {
                requestOverlayPermission();
            }
        } else {
            if (MyService.isRunning()) {
                stopCompassService();
            }
        }
    }

    private void stopCompassService() {
        stopService(new Intent(MainActivity.this, MyService.class));
    }

    /**
     * instructionText and analogClock are used without null checks; onPostResume calls
     * findInstructionViews first, and any exception is caught and printed.
     */
    private void showCompassModeViews() {
        try {
            if (magStrengthText != null) {
                magStrengthText.setVisibility(View.GONE);
            }

            if (headingText != null) {
                headingText.setVisibility(View.GONE);
            }

            if (dayNameText != null) {
                dayNameText.setVisibility(View.GONE);
            }

            if (digitalClock != null) {
                digitalClock.setVisibility(View.GONE);
            }

            if (compassImage != null) {
                compassImage.setImageDrawable(null);
            }

            if (fullDateText != null) {
                fullDateText.setVisibility(View.GONE);
            }

            instructionText.setVisibility(View.VISIBLE);
            // The instruction depends on the hemisphere of currentLocation, so it is refreshed as
            // soon as the view becomes visible rather than waiting for the next fix.
            updateDirectionInstruction();

            analogClock.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In rotation vector mode the strength text becomes INVISIBLE rather than GONE, so it keeps
     * its layout space; that path never computes a field strength.
     */
    private void showRegularViews() {
        try {
            if (usingRotationVector) {
                if (magStrengthText != null) magStrengthText.setVisibility(View.INVISIBLE);
            } else {
                if (magStrengthText != null) magStrengthText.setVisibility(View.VISIBLE);
            }

            headingText.setVisibility(View.VISIBLE);
            compassImage.setVisibility(View.VISIBLE);
            compassImage.setImageResource(R.drawable.mycompass);
            // Must run before the date views are touched, because it is what assigns dayNameText,
            // fullDateText and digitalClock.
            initClockViews();

            // On screens that checkScreenSize marked as small, the day, date and digital clock
            // stay hidden.
            if (!smallScreen) {
                dayNameText.setVisibility(View.VISIBLE);
                digitalClock.setVisibility(View.VISIBLE);
                fullDateText.setVisibility(View.VISIBLE);
                updateDateText();
            } else {
                dayNameText.setVisibility(View.GONE);
                digitalClock.setVisibility(View.GONE);
                fullDateText.setVisibility(View.GONE);
            }

            if (instructionText != null) instructionText.setVisibility(View.GONE);

            if (analogClock != null) analogClock.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because it is reached from onAdsReady. A non-personalized request carries an "npa"
     * extra set to "1" in the AdMob adapter's network extras bundle. Nothing happens while adView
     * is still null.
     */
    private static void loadAdRequest() {
        if (adView != null) {

            AdRequest adRequest;
            if (nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder()
                        .build();
            }

            adView.loadAd(adRequest);
        }
    }

    private void openPreferences() {
        Intent preferenceIntent = new Intent(this, MyPreferenceActivity.class);
        startActivity(preferenceIntent);
    }

    /**
     * Presence is tested by looking up the maps package's application info; NameNotFoundException
     * means it is not installed.
     */
    private boolean isGoogleMapsInstalled() {
        boolean installed;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Any earlier handle is released first so that only one Camera is held at a time. Opening
     * needs CAMERA permission. If it fails, for example because the camera is busy, camera stays
     * null and the message is shown in a toast.
     */
    private void openCamera() {
        if (camera != null) camera.release();
        camera = null;

        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED && camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (RuntimeException ex) {
                ToastHelper toast = new ToastHelper(this, "Error: " + ex.getMessage());
                toast.show();
            }
        }
    }

    /**
     * Turns the torch off and stops the preview but keeps the camera open; it is released in
     * onPause, onDestroy or by the next openCamera.
     */
    private void turnFlashOff() {
        try {
            if (camera != null) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
                flashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets torch mode and starts the preview. flashOn becomes true only if every step succeeds,
     * because an exception, such as a null camera after a failed open, skips the assignment and is
     * only logged.
     */
    private void turnFlashOn() {
        try {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            camera.startPreview();
            flashOn = true;
        } catch (Exception ex) {
            Log.e("MainActivity", "Error: " + ex.getMessage());
        }
    }

    /**
     * Does nothing when the platform has no Geocoder backend. Otherwise it hands the receiver and
     * the current fix to GetAddressIntentService, whose answer arrives in
     * AddressResultReceiver.onReceiveResult.
     */
    private void startAddressLookup() {
        if (!Geocoder.isPresent()) return;
        Intent intent = new Intent(this, GetAddressIntentService.class);
        intent.putExtra("add_receiver", addressReceiver);
        intent.putExtra("add_location", currentLocation);
        startService(intent);
    }

    /**
     * Gives the direction of travel. It takes Location.bearingTo from the previous fix to the
     * current one (range -180 to 180), already measured from true north, then lifts negative
     * values by 360. Example: a bearing of -30 is returned as 330.
     */
    private float computeTrueBearing() {
        float bearingTo = lastLocation.bearingTo(currentLocation);
        if (bearingTo < 0) bearingTo += 360;
        return bearingTo;
    }

    /**
     * Request code 12 is handled in onRequestPermissionsResult, which then opens the camera and
     * turns the torch on.
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.CAMERA},
                12);
    }

    /**
     * OK dismisses the dialog and then opens the store page; the other button only dismisses.
     */
    private void showQrDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.qr_dialog);

        Button btNoThanks = dialog.findViewById(R.id.btnothank);
        btNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btOk = dialog.findViewById(R.id.btok);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openScannerApp();
            }
        });

        dialog.show();
    }

    /**
     * If no app can open the link, the ActivityNotFoundException is swallowed and the user sees
     * nothing.
     */
    private void openScannerApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=awesomedev.qr_code_scanner_barcode_reader"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void openMap(double lat, double lon) {
        try {
            // Locale.ENGLISH forces a period as the decimal mark. With a comma-decimal locale, %f
            // would give something like "geo:48,123456,2,345678", which no longer splits into two
            // numbers.
            String uriMap = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriMap));
            startActivity(mapIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -currentRotation is the last heading shown, so the difference is between headings. Example:
     * currentRotation -90 with newRotation 90.5 gives 0.5 and no animation; newRotation 92 gives 2
     * and animates. A difference of exactly 360 (0 against 360) is the same direction and is
     * skipped.
     */
    private void updateCompass(float newRotation) {
        float shortestDiff = Math.abs(newRotation - (currentRotation * -1));
        if (shortestDiff > 1F && shortestDiff != 360F) {
            String bearingText = formatBearing(Math.round(Math.abs(newRotation)));
            rotateCompassTo(newRotation, bearingText);
        }
    }

    /**
     * Rotates about the image centre (0.5 of its own width and height) from the stored angle to
     * the negated heading. setFillAfter keeps the image at the end angle after the 250 ms run.
     * Storing the end angle makes it the start of the next animation: heading 45 leaves
     * currentRotation at -45.
     */
    private void rotateCompassTo(float newRotation, String bearingText) {
        headingText.setText(bearingText);
        float finalRotation = newRotation * -1;
        RotateAnimation animation = new RotateAnimation(
                currentRotation, finalRotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setFillAfter(true);
        compassImage.startAnimation(animation);
        currentRotation = finalRotation;
    }

    /**
     * Each call restarts the one LocationTracker with the given interval and minimum distance; a
     * distance of 500 or more stops its updates. onResume, onPause and the permission callback
     * all come through here.
     */
    private void startLocationUpdates(int intervalMillis, float smallestDisplacement) {
        try {
            LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
                @Override
                public void onLocationUpdate(Location location, float speedValue, Location previousLocation) {
                    try {
                        currentLocation = location;
                        lastLocation = previousLocation;
                        startAddressLookup();

                        // NaN or infinite speed is stored as 0 and negative speed as its absolute
                        // value, so the speed text never shows a sign or "NaN".
                        if (Float.isInfinite(speedValue) || Float.isNaN(speedValue)) {
                            speed = 0.0f;
                        } else {
                            speed = Math.abs(speedValue);
                        }

                        updateDirectionInstruction();
                        updateSpeedText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            tracker.start(MainActivity.this, callback, intervalMillis, smallestDisplacement);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * The colour is stored as an int. Integer.toHexString gives its ARGB digits, so opaque black
     * 0xFF000000 becomes "#ff000000", which Color.parseColor accepts. The toolbar is always set to
     * black whatever the preference.
     */
    private void applyBackgroundColor(SharedPreferences prefs) {
        int bgColorInt = prefs.getInt("bg_color", Color.BLACK);
        String bgColorHex = Integer.toHexString(bgColorInt);
        backgroundLayout.setBackgroundColor(Color.parseColor("#" + bgColorHex));
        toolbar.setBackgroundColor(Color.BLACK);
    }

    /**
     * Records the status with the consent SDK. PERSONALIZED or NON_PERSONALIZED sets the flag and
     * starts ad initialization; UNKNOWN returns before initializing. onResume calls this on every
     * resume.
     */
    private void applyConsent(ConsentStatus consentStatus) {
        consentInformation.setConsentStatus(consentStatus);
        switch (consentStatus) {
            case PERSONALIZED:
                nonPersonalizedAds = false;
                break;
            case NON_PERSONALIZED:
                nonPersonalizedAds = true;
                break;
            case UNKNOWN:
                return;
        }

        initializeAds();
    }

    private void setAddressText(String addr) {
        String displayValue;
        // Addresses containing "unknown" are replaced by the R.string.myloc text. A null addr
        // throws here, and the only caller catches Throwable.
        if (addr.contains("unknown")) {
            displayValue = getString(R.string.myloc);
        } else {
            displayValue = addr;
        }

        mapButton.setText(displayValue);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two buttons; each applies
     * its consent status, which also starts ad initialization.
     */
    private void showAdPartnersDialog(List<AdProvider> providers) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);

        Button btPads = dialog.findViewById(R.id.btpads);
        btPads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConsent(ConsentStatus.PERSONALIZED);
                dialog.dismiss();
            }
        });

        Button btNpads = dialog.findViewById(R.id.btnpads);
        btNpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConsent(ConsentStatus.NON_PERSONALIZED);
                dialog.dismiss();
            }
        });

        TextView textView3 = dialog.findViewById(R.id.text3);
        // LinkMovementMethod makes any links in text3 respond to taps.
        textView3.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textView4 = dialog.findViewById(R.id.text4);
        StringBuilder sb = new StringBuilder();
        // Joins the provider names with ", ": providers returning "A", "B", "C" give "A, B, C", shown
        // after the ourpartner string and ": ". With a null or empty list, text4 keeps its layout
        // visibility and text.
        if (providers != null && providers.size() > 0) {
            textView4.setVisibility(View.VISIBLE);
            for (int i = 0; i < providers.size(); i++) {
                if (sb.toString().equals("")) {
                    sb = new StringBuilder(providers.get(i).getName());
                } else {
                    sb.append(", ").append(providers.get(i).getName());
                }
            }
            String formattedPartners = getString(R.string.ourpartner) + ": " + sb;
            textView4.setText(formattedPartners);
        }

        dialog.show();
    }

    /**
     * True for the large and xlarge screen-size classes; onCreate locks every other device to
     * portrait.
     */
    private boolean isTabletLayout(Context context) {
        boolean isXLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        return (isXLargeScreen || isLargeScreen);
    }

    /**
     * Example: currentRotation -2 and azimuth 358 meet the second test, so currentRotation becomes
     * -358 and updateCompass does not animate. A currentRotation of exactly 0 marks the first
     * reading, which is adopted without a spin from 0.
     */
    private void updateBaseRotation(float azimuth) {
        // Jump directly across the 0/360 boundary instead of animating the long way round
        boolean needsInitialReset = (currentRotation == 0f)
                || (Math.abs(currentRotation) < 5f && azimuth > 355f)
                || (Math.abs(currentRotation) > 355f && azimuth < 5f);
        if (needsInitialReset) {
            currentRotation = -azimuth;
        }
    }

    /**
     * Static nested task holding only a weak reference, so a pending initialization does not keep
     * a closed activity alive. doInBackground initializes MobileAds off the UI thread;
     * onPostExecute runs on the UI thread and loads an ad unless the activity is gone or
     * finishing.
     */
    static class MobileAdsInitTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<MainActivity> activityRef;

        MobileAdsInitTask(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            String adMobAppId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

            // Sets adsInitialized from the background thread once initialize returns.
            MobileAds.initialize(activityRef.get(), adMobAppId);
            adsInitialized = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                // Calls the static onAdsReady, which needs no activity instance because adView is
                // static.
                onAdsReady();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class, so it writes this activity's address fields. The new Handler built in onCreate
     * delivers results on the main thread, where touching views is allowed.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                // A result code of 0 starts another lookup for currentLocation, and this result is
                // still processed below.
                if (resultCode == 0) startAddressLookup();

                address = resultData.getString("address_result");
                addressDetail = resultData.getString("address_detail");

                // Saves "city,countryCode" only for real addresses, for example "Paris,FR". The
                // country code is read at this moment from a static field of
                // GetAddressIntentService. A null bundle or address throws and is caught below.
                if (!address.contains("location") && !address.contains("unknown")) {
                    String city = resultData.getString("city");
                    String cityAndCountry = city + "," + GetAddressIntentService.countryCode;
                    new CityStore(MainActivity.this).saveCity(cityAndCountry);
                }
                setAddressText(address);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without fine location permission, asks for it with request code 2. The grant callback then
     * starts updates at 5000 ms and 30 m, whatever arguments this call was given.
     */
    private void requestLocationAndStart(int interval, float minDistance) {
        int locationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            startLocationUpdates(interval, minDistance);
        }
    }

    /**
     * Text views go through the same hex round-trip as the background; the speed and Qibla buttons
     * take the int directly, which gives the same colour for an opaque value.
     */
    private void applyTextColors(SharedPreferences prefs) {
        int textColorInt = prefs.getInt("clock_color", Color.WHITE);
        if (digitalClock != null) digitalClock.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (instructionText != null) instructionText.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (headingText != null) headingText.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (magStrengthText != null) magStrengthText.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (fullDateText != null) fullDateText.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (dayNameText != null) dayNameText.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));

        if (mapButton != null) mapButton.setTextColor(Color.parseColor("#" + Integer.toHexString(textColorInt)));
        if (speedButton != null) speedButton.setTextColor(textColorInt);
        if (qiblaButton != null) qiblaButton.setTextColor(textColorInt);
    }

    /**
     * Adds the declination at the current fix (degrees, positive east) to the magnetic heading.
     * The sum is wrapped into 0 to 360: 359 with a declination of 3 returns 2.
     */
    private float applyDeclination(float azimuth) {
        GeomagneticField geomagneticField = new GeomagneticField(
                Double.valueOf(currentLocation.getLatitude()).floatValue(),
                Double.valueOf(currentLocation.getLongitude()).floatValue(),
                Double.valueOf(currentLocation.getAltitude()).floatValue(),
                System.currentTimeMillis());

        float geomagneticDeclination = geomagneticField.getDeclination();
        return (azimuth + geomagneticDeclination + 360) % 360;
    }

    /**
     * Appends a compass-point suffix from string resources to the rounded heading. Example: 90
     * falls in 68 to 112 and gives "90° " plus the e string; 10 falls in 0 to 22 and gets the n
     * string.
     */
    private String formatBearing(int rotationValue) {
        String bearingText = Integer.toString(rotationValue) + "°";
        if (rotationValue >= 23 && rotationValue <= 67)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.ne);
        else if (rotationValue > 67 && rotationValue <= 112)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.e);
        else if (rotationValue > 112 && rotationValue < 158)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.se);
        else if (rotationValue >= 158 && rotationValue <= 202)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.s);
        else if (rotationValue > 202 && rotationValue < 248)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.sw);
        else if (rotationValue > 247 && rotationValue <= 292)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.w);
        else if (rotationValue > 292 && rotationValue <= 338)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.nw);
        else if (rotationValue > 338 && rotationValue < 360)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.n);
        else if (rotationValue >= 0 && rotationValue < 23)
            bearingText = Integer.toString(rotationValue) + "° " + getString(R.string.n);
        return bearingText;
    }


    /**
     * Static entry point so the static MobileAdsInitTask can trigger an ad load without holding
     * the activity.
     */
    static void onAdsReady() {
        loadAdRequest();
    }

    /**
     * The dialog cannot be cancelled. Both buttons persist the shown flag and clear
     * sensorDialogShown; the first button also opens preferences.
     */
    private void showNoSensorDialog() {
        try {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.setContentView(R.layout.nosensor_dialog);
            dialog.setCancelable(false);
            final Button btFindDirClock = (Button) dialog.findViewById(R.id.btFindDirClock);
            btFindDirClock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoSensorDialogShown();
                    sensorDialogShown = false;
                    dialog.dismiss();
                    openPreferences();
                }
            });

            final Button btok = (Button) dialog.findViewById(R.id.btok);
            btok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoSensorDialogShown();
                    sensorDialogShown = false;
                    dialog.dismiss();
                }
            });
            // Set before show so that an onResume while the dialog is open does not stack a second
            // one.
            sensorDialogShown = true;
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the consent status for the publisher ID. Outside the EEA, inEeaRegion is cleared
     * and ads initialize with the current flag. Otherwise a known status sets the flag and
     * initializes ads, while UNKNOWN shows the partner dialog and leaves initialization to its
     * buttons.
     */
    private void requestConsentInfo() {
        try {
            consentInformation = ConsentInformation.getInstance(MainActivity.this);
            String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    if (!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                        inEeaRegion = false;
                    } else {
                        inEeaRegion = true;
                        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            nonPersonalizedAds = true;
                        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                            nonPersonalizedAds = false;
                        } else if (consentStatus == ConsentStatus.UNKNOWN) {
                            try {
                                List<AdProvider> adProviders = ConsentInformation.getInstance(MainActivity.this).getAdProviders();
                                showAdPartnersDialog(adProviders);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            return;
                        }
                    }

                    initializeAds();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDesc) {
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The ad view is looked up again on every call; the task then runs MobileAds initialization in
     * the background.
     */
    private void initializeAds() {
        adView = findViewById(R.id.adView);

        try {
            new MobileAdsInitTask(MainActivity.this).execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only in compass mode, just before showCompassModeViews uses both views.
     */
    private void findInstructionViews() {
        instructionText = (TextView) findViewById(R.id.txtinstr);
        analogClock = (CustomAnalogClock) findViewById(R.id.anaclock);
    }

    private void findCompassViews() {
        compassImage = (ImageView) findViewById(R.id.imageViewCompass);
        headingText = (TextView) findViewById(R.id.tvHeading);
        backgroundLayout = (RelativeLayout) findViewById(R.id.bg);
        magStrengthText = (TextView) findViewById(R.id.mag_strength);
        if (magStrengthText != null) {
            // Passes the rounded strength and both accuracy values as strings: a strength of 48.6
            // is sent as "49".
            magStrengthText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    intent.putExtra("mag_str", "" + Math.round(magneticStrength));
                    intent.putExtra("acc_accr", "" + accelAccuracy);
                    intent.putExtra("mag_accr", "" + magAccuracy);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Buttons other than Qibla are null-checked. If the Qibla view is absent, the
     * NullPointerException is caught at the end and the QR button gets no listener.
     */
    private void findButtons() {
        try {
            speedButton = (Button) findViewById(R.id.btSpeed);
            if (speedButton != null) {
                speedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, SpeedometerActivity.class);
                        // Speed is passed in metres per second together with the unit code, not as
                        // the converted number shown on the button.
                        intent.putExtra("speed", speed);
                        intent.putExtra("unit", speedUnit);
                        startActivity(intent);
                    }
                });
            }

            mapButton = (Button) findViewById(R.id.btMapShow);

            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                        intent.putExtra("location", currentLocation);
                        intent.putExtra("address", address);
                        intent.putExtra("address_detail", addressDetail);
                        startActivity(intent);
                    }
                });
            }

            qiblaButton = (Button) findViewById(R.id.btQibla);
            qiblaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, QiblaActivity.class);
                    intent.putExtra("location", currentLocation);
                    startActivity(intent);
                }
            });

            ImageButton qrCodeButton = (ImageButton) findViewById(R.id.btQRCode);
            if (qrCodeButton != null) {
                qrCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showQrDialog();
                    }
                });
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * getDefaultSensor returns null for a missing type; registerListener then returns false in
     * onResume, which is how the fallback is chosen.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * getSupportActionBar can return null, so the call on it is wrapped in a try.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
    }

    private void initAddressReceiver() {
        // new Handler() binds to the looper of the calling thread; onCreate runs on the main
        // thread, so address results are handled there.
        addressReceiver = new AddressResultReceiver(new Handler());
    }

    /**
     * Loads "digital-7.ttf" from assets on every call and assigns the three date and clock fields
     * used by showRegularViews and updateDateText.
     */
    private void initClockViews() {
        try {
            Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "digital-7.ttf");
            dayNameText = findViewById(R.id.txtDayName);
            fullDateText = findViewById(R.id.txtFullDay);
            digitalClock = (DigitalClock) findViewById(R.id.txtTime);
            dayNameText.setTypeface(typeface);
            fullDateText.setTypeface(typeface);
            digitalClock.setTypeface(typeface);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Shows the full weekday name, then a two-digit day, short month name and four-digit year,
     * both in the device locale.
     */
    private void updateDateText() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            java.util.Date date = new java.util.Date();
            String dayName = simpleDateFormat.format(date);
            dayNameText.setText(dayName);

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            String fullDate = simpleDateFormat2.format(date);
            fullDateText.setText(fullDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is set first in the normal colour and then overwritten in two bands. Above 60 and
     * below 90 µT it uses the amber colour, and 90 or more uses the red one. Exactly 60 keeps the
     * normal colour.
     */
    private void updateMagStrengthText() {
        try {
            if (magStrengthText != null) {
                magStrengthText.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                        + " <font color='#00AA8D'>"
                        + Math.round(magneticStrength) + " \u00b5T</font>"));
                if (magneticStrength > 60 && magneticStrength < 90) {
                    magStrengthText.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                            + " <font color='#FFD740'>"
                            + Math.round(magneticStrength) + " \u00b5T</font>"));
                } else if (magneticStrength >= 90) {
                    magStrengthText.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                            + " <font color='#ff4433'>"
                            + Math.round(magneticStrength) + " \u00b5T</font>"));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Posted with runOnUiThread because it is also called from the location callback. Positive
     * latitude picks the northern instruction, negative the southern, and a latitude of exactly 0
     * or no fix shows an empty string.
     */
    private void updateDirectionInstruction() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instructionText != null) {
                    String directionText = "";
                    if (currentLocation != null && currentLocation.getLatitude() > 0) {
                        directionText = getString(R.string.directmapinstrN);
                        instructionText.setText(directionText);
                    } else if (currentLocation != null && currentLocation.getLatitude() < 0) {
                        directionText = getString(R.string.directmapinstrS);
                        instructionText.setText(directionText);
                    } else {
                        instructionText.setText(directionText);
                    }
                }
            }
        });
    }

    /**
     * Speed is held in metres per second. Example: 10 m/s shows "22.4" with the mph label
     * (×2.2369) or "36.0" with the km/h label when speedUnit is 1. Locale.US keeps a period as the
     * decimal mark.
     */
    private void updateSpeedText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (speedButton != null) {

                    if (Float.isNaN(speed) || Float.isInfinite(speed)) speed = 0;

                    // speed is in m/s
                    String speedType = " " + getResources().getString(R.string.mphshort);
                    float currentSpeed = speed * 2.2369F;
                    if (speedUnit == 1) {
                        speedType = " " + getResources().getString(R.string.kphshort);
                        currentSpeed = speed * 3.6F;
                    }

                    String speedText = String.format(Locale.US, "%.1f", Math.abs(currentSpeed)) + speedType;
                    speedButton.setText(speedText);
                }
            }
        });
    }

    /**
     * heightPixels is in physical pixels, so any display 900 pixels tall or less counts as small,
     * whatever its density. The ad view is then hidden and paused.
     */
    private void checkScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeight = metrics.heightPixels;

        if (deviceHeight <= 900) {
            smallScreen = true;
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.pause();
            }
        } else {
            smallScreen = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay permission screen returns RESULT_CANCELED when closed, granted or not
        if (requestCode == 1234) {
            if (resultCode == RESULT_CANCELED && Settings.canDrawOverlays(this)) {
                startCompassService();
            }
        }
    }

    /**
     * Views and sensors are set up before the saved torch state is restored. A recreated activity
     * whose torch was on reopens the camera and turns it on again. Consent is requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Phones and small devices are locked to portrait; large and xlarge screens keep free
        // rotation.
        if (!isTabletLayout(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        findCompassViews();
        findButtons();
        initSensors();
        initToolbar();
        initAddressReceiver();
        noSensorDialogShown = isNoSensorDialogShown();
        if (savedInstanceState != null) {
            flashOn = savedInstanceState.getBoolean("flashOn");
            if (flashOn) {
                openCamera();
                turnFlashOn();
            }
        }

        requestConsentInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The camera-view menu item is hidden below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            MenuItem camMenuItem = menu.findItem(R.id.cam);
            if (camMenuItem != null) camMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the overlay service with the activity, destroys the ad view and releases the
        // camera so other apps can open it.
        if (MyService.isRunning()) {
            stopCompassService();
        }

        if (adView != null) {
            adView.destroy();
        }

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cam:
                // Child activities receive currentLocation as an extra even when it is still null;
                // only the route map item checks for a fix first.
                Intent camIntent = new Intent(this, CamViewActivity.class);
                camIntent.putExtra("location", currentLocation);
                camIntent.putExtra("address", address);
                camIntent.putExtra("address_detail", addressDetail);
                try {
                    startActivity(camIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.level:
                Intent levelIntent = new Intent(this, Level.class);
                try {
                    startActivity(levelIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.weather:
                Intent weatherIntent = new Intent(this, WeatherActivity.class);
                weatherIntent.putExtra("location", currentLocation);
                try {
                    startActivity(weatherIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            // Needs both a fix and the maps app, and shows a toast when either is missing.
            case R.id.routemap:
                if (currentLocation != null) {
                    if (isGoogleMapsInstalled()) {
                        double currentLat = currentLocation.getLatitude();
                        double currentLng = currentLocation.getLongitude();
                        openMap(currentLat, currentLng);
                    } else {
                        ToastHelper toast = new ToastHelper(this, getString(R.string.nogooglemap));
                        toast.show();
                    }
                } else {
                    ToastHelper toastR = new ToastHelper(this, getString(R.string.toastnoloc));
                    toastR.show();
                }
                return true;
            case R.id.flashlight:
                // Toggles the torch according to flashOn. Below API 23 the permission is granted
                // at install, and checkSelfPermission says so.
                boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                if (hasFlash) {
                    boolean hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (hasPermission) {
                        if (!flashOn) {
                            openCamera();
                            turnFlashOn();
                        } else {
                            turnFlashOff();
                        }
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    ToastHelper toast = new ToastHelper(this, getResources().getString(R.string.flashnotsupp));
                    toast.show();
                }
                return true;
            case R.id.preferences:
                openPreferences();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Location updates stop while in the background; onResume restarts them
        requestLocationAndStart(60000, 1000.0f);

        // Pauses the ad view and removes this listener from every sensor at once before the
        // activity leaves the foreground.
        if (adView != null) {
            adView.pause();
        }

        // With the torch off the camera is released, so other apps can open it; turning the
        // torch on opens it again.
        if (camera != null && !flashOn) {
            camera.release();
            camera = null;
        }

        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Preferences are reread on every resume so changes made in the preferences screen take
     * effect. A non-numeric "list_unit" throws NumberFormatException, which is caught below and
     * skips the colour, dim and screen-on steps.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            compassMode = prefs.getBoolean("checkbox_compass_mode", false);
            if (compassMode) {
                findInstructionViews();
                showCompassModeViews();
            } else {
                showRegularViews();
            }

            trueNorth = prefs.getBoolean("checkbox_true_north", true);
            speedUnit = Integer.parseInt(prefs.getString("list_unit", "0"));
            updateSpeedText();
            applyBackgroundColor(prefs);
            applyTextColors(prefs);
            applyAutoDim();
            applyKeepScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationAndStart(5000, 30.0f);
                }
                break;
            }
            // Opens the camera and turns the torch on. openCamera checks the permission itself, so
            // a denial leaves camera null and turnFlashOn only logs the resulting exception.
            case 12: {
                openCamera();
                turnFlashOn();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the faster location rate that onPause lowered.
        requestLocationAndStart(5000, 30.0f);

        // Cleared so that readings left from before the pause are not combined with fresh ones
        // from the other sensor.
        hasAccelValues = false;
        hasMagValues = false;

        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            boolean magBound = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Without a magnetometer fall back to the rotation vector sensor
            if (!magBound) {
                usingRotationVector = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                // The dialog is shown only when neither the magnetometer nor the rotation vector
                // registered, no dialog is open, and the user has never dismissed one.
                if (!sensorDialogShown && !noSensorDialogShown) {
                    if (!usingRotationVector) {
                        showNoSensorDialog();
                    }
                }
            }
        }

        try {
            // In the non-personalized EEA case the flag is cleared and then set again by
            // applyConsent, which also starts a new ads initialization; otherwise personalized
            // consent is applied and the ad view resumes.
            if (inEeaRegion && nonPersonalizedAds) {
                loadAdRequest();
                nonPersonalizedAds = false;
                applyConsent(ConsentStatus.NON_PERSONALIZED);
            } else {
                // Personalized consent is recorded only where none is needed, never in place of
                // the user's own choice.
                if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown())
                    applyConsent(ConsentStatus.PERSONALIZED);
                if (adView != null) adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reopen the camera and torch after recreation.
        outState.putBoolean("flashOn", flashOn);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every event is ignored in compass mode, so the image and heading text stay unchanged
        // there.
        if (!compassMode) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
                    hasAccelValues = true;
                    accelAccuracy = event.accuracy;
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(event.values, 0, magValues, 0, event.values.length);
                    hasMagValues = true;
                    magAccuracy = event.accuracy;
                    // Magnitude of the field vector: readings (30, 0, 40) give 50 µT.
                    magneticStrength = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);

                    boolean shouldUpdate = Math.abs(magneticStrength - lastMagneticStrength) > 1;
                    if (shouldUpdate) {
                        updateMagStrengthText();
                        lastMagneticStrength = magneticStrength;
                    }
                } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    // Rotation vector path: build a matrix, swap the X and Y axes, then read the
                    // azimuth in radians and update the compass straight away. The shared code
                    // below then runs for this event too.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X, rotationMatrix);
                    SensorManager.getOrientation(rotationMatrix, orientationValues);
                    // Adding 360 before the modulo maps the -180 to 180 output into 0 to 360: -90
                    // becomes 270.
                    float newRotation = (float) (Math.toDegrees(orientationValues[0]) + 360) % 360;
                    updateBaseRotation(newRotation);
                    updateCompass(newRotation);
                }

                // Runs after every event type. It uses both sensor arrays when filled, the GPS
                // bearing when they are not and the rotation vector is not in use, and otherwise
                // returns without animating.
                float newRotation = 0f;
                if (hasAccelValues && hasMagValues) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
                    SensorManager.getOrientation(rotationMatrix, orientationValues);
                    newRotation = (float) (Math.toDegrees(orientationValues[0]) + 360) % 360;

                    // Declination is added only when true north is chosen and a fix exists;
                    // without a fix the magnetic heading is shown.
                    if (trueNorth && currentLocation != null) {
                        newRotation = applyDeclination(newRotation);
                    }

                    updateBaseRotation(newRotation);
                } else if (currentLocation != null && lastLocation != null && !usingRotationVector) {
                    // No compass sensors: use the bearing between the last two GPS fixes
                    newRotation = computeTrueBearing();
                } else {
                    return;
                }

                // The GPS fallback skips updateBaseRotation, so its first heading animates from
                // wherever the image last stopped.
                updateCompass(newRotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart so smallScreen is known before onPostResume calls showRegularViews.
        checkScreenSize();
    }
}
