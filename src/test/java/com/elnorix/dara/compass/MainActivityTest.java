/*
 * Drives MainActivity through Robolectric: sensor events go through the shadow SensorManager,
 * locations through the shadow LocationManager, and menu and button clicks through the views. The
 * tests then read texts, spans, toasts, dialogs, started intents, saved state and reflected fields
 * to check headings, field-strength colours, speeds, addresses, the torch, the map intent, compass
 * mode, the overlay service, the consent dialog and menu navigation. MainActivity keeps the
 * location and consent flags in static fields, so clearStatics resets them before each test.
 * launch adds sensors and grants permissions before building the activity, which reads them as it
 * starts.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DeviceSensorManager applies to every test here; the geocoder test adds FixedGeocoder on top of
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceSensorManager.class)
public class MainActivityTest {

    /** As on a device, registering for a sensor the device lacks fails (the stock shadow accepts it). */
    @Implements(SensorManager.class)
    public static class DeviceSensorManager extends ShadowSensorManager {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // getDefaultSensor returns null for a type that was never added, so asking for a
            // missing sensor now reports false.
            return sensor != null && super.registerListener(listener, sensor, rate);
        }
    }

    /** Every Geocoder answers with ANSWER (the stock shadow is set per instance, and the service makes its own). */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static and mutable: filling it changes the answer of every Geocoder at once, so the test
         * that uses it clears it first.
         */
        static final List<Address> ANSWER = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Answers true, so any code that checks for a geocoder goes on to query it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Returns the same list whatever the point and limit; an empty list is the no-result
            // case.
            return ANSWER;
        }
    }

    private static final int ACC = Sensor.TYPE_ACCELEROMETER, MAG = Sensor.TYPE_MAGNETIC_FIELD;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Clock for the simulated locations; each one adds a minute, so it only grows during a test.
     */
    private long time = 1_000_000L;

    @Before
    public void clearStatics() {
        // Static fields outlive a single activity and a single test in the same process.
        MainActivity.currentLocation = null;
        MainActivity.inEeaRegion = false;
        MainActivity.nonPersonalizedAds = false;
    }

    // Without location permission no LocationTracker (and none of its timers) is started.
    private ActivityController<MainActivity> launch(boolean locationAllowed, int... sensorTypes) {
        // Sensors and the permission are set up before the activity is built, because the activity
        // checks for them as it starts.
        for (int type : sensorTypes) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        if (locationAllowed) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup takes the activity through to resume; idle then runs anything it posted, such as
        // dialogs.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sense(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
    }


    // A GPS fix a minute after the last one (the shadow drops fixes closer than the requested interval).
    private void fix(Activity a, double lat, double lng, float speed) {
        Location l = Fixes.location(lat, lng);
        l.setSpeed(speed);
        // The first call moves time from 1,000,000 to 1,060,000 ms.
        l.setTime(time += 60_000);
        // The same clock in nanoseconds: 1,060,000 ms becomes 1,060,000,000,000 ns.
        l.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ToastHelper shows its message in a TextView inside a custom view.
    private static String toastText() {
        // Child 0 of the toast's custom view holds the message.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void headingTextAndImageFollowAccelerometerAndMagnetometer() {
        MainActivity a = launch(false, ACC, MAG).get();
        sense(ACC, 0f, 0f, 9.81f);
        sense(MAG, -20f, 20f, -40f); // top towards north-east: the first heading is taken without a turn
        sense(MAG, -20f, 0f, -40f); // east
        // Flat gravity with a field along -x gives an azimuth of 90, shown with its compass point.
        assertEquals("90° E", text(a, R.id.tvHeading));
        View image = a.findViewById(R.id.imageViewCompass);
        // The image turns against the heading: a heading of 90 gives a target of -90.
        assertEquals(-90f, (float) ReflectionHelpers.getField(image.getAnimation(), "mToDegrees"), 0.5f);
        sense(MAG, 20f, 0f, -40f); // west
        assertEquals("270° W", text(a, R.id.tvHeading));
        // Heading 270 gives a target of -270, not +90, so the target is always the negated heading
        // rather than the shortest turn.
        assertEquals(-270f, (float) ReflectionHelpers.getField(image.getAnimation(), "mToDegrees"), 0.5f);
        // true north at a fix: {lat, lng, magnetic heading} at Seattle (east declination) and Reykjavik (west)
        for (float[] c : new float[][]{{47.61f, -122.33f, 350f}, {64.15f, -21.94f, 5f}}) {
            // With a location set, the screen corrects the magnetic heading by the declination at
            // that point.
            MainActivity.currentLocation = Fixes.location(c[0], c[1]);
            double h = Math.toRadians(c[2]);
            // A horizontal field of 20 placed so that the magnetic heading is c[2]; at 90 this
            // gives (-20, 0), the same as the east reading above.
            sense(MAG, (float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40f);
            // Adding 360 keeps the sum positive before the remainder; with a declination of d the
            // expected value is (350 + d + 360) % 360.
            float heading = (c[2] + Fixes.declination(MainActivity.currentLocation) + 360) % 360;
            assertEquals(Math.round(heading) + "° N", text(a, R.id.tvHeading));
        }
    }

    @Test
    public void fieldStrengthTextColourBands() {
        MainActivity a = launch(false, ACC, MAG).get();
        // {x, z, colour}: 60 µT and below plain, above 60 amber, 90 and above red
        int[][] cases = {{-36, -48, 0xFF00AA8D}, {-45, -60, 0xFFFFD740}, {-54, -72, 0xFFFF4433}, {-30, -40, 0xFF00AA8D}};
        for (int[] c : cases) {
            sense(MAG, c[0], 0f, c[1]);
            Spanned s = (Spanned) ((TextView) a.findViewById(R.id.mag_strength)).getText();
            long strength = Math.round(Math.hypot(c[0], c[1]));
            assertEquals(a.getString(R.string.mag_strength) + " " + strength + " \u00b5T", s.toString());
            // The first ForegroundColorSpan over the text holds the band's colour.
            assertEquals(c[2], s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        }
    }

    @Test
    public void rotationVectorStandsInForMissingMagnetometer() {
        // A rotation vector sensor in place of the magnetometer: the strength label is hidden.
        MainActivity a = launch(false, ACC, Sensor.TYPE_ROTATION_VECTOR).get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mag_strength).getVisibility());
        // btFindDirClock is taken to mark the no-sensor dialog; the latest dialog here lacks it.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btFindDirClock)); // no no-sensor dialog
        // Unit quaternions turning the device about its z axis by 90 and by 180 degrees
        sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4));
        // z = 1 and w = 0 is a half turn about z, a heading of 180, which reads as south.
        sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 1f, 0f);
        assertEquals("180° S", text(a, R.id.tvHeading));
    }

    @Test
    public void withoutCompassSensorsGpsBearingTurnsCompassAndNoSensorDialogShowsOnce() {
        // Only an accelerometer, with location allowed, so the no-sensor dialog shows and the
        // heading has to come from the GPS bearing.
        ActivityController<MainActivity> c = launch(true, ACC);
        MainActivity a = c.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btok).performClick();
        assertFalse(dialog.isShowing());
        // Pausing and resuming must not build a second dialog: the latest is still the same
        // object.
        c.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        fix(a, 0, 0, 0);
        // 0.01 degrees of longitude along the equator is a bearing of 90.
        fix(a, 0, 0.01, 0); // due east
        // The heading text is updated after this accelerometer event even though no magnetometer
        // exists.
        sense(ACC, 0f, 0f, 9.81f);
        assertEquals("90° E", text(a, R.id.tvHeading)); // a GPS bearing is already true
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no tracker left to fire later
        launch(false, ACC);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btFindDirClock)); // the consent dialog, no no-sensor one
    }

    @Test
    public void speedButtonShowsFixSpeedInMphOrKmh() {
        // No sensors are needed; each location carries a speed of 10 m/s.
        MainActivity a = launch(true).get();
        fix(a, 51.5, -0.12, 10f);
        fix(a, 51.5, -0.11, 10f);
        // 10 m/s is 22.37 mph, shown as 22.4 with one decimal.
        assertEquals("22.4 " + a.getString(R.string.mphshort), text(a, R.id.btSpeed));
        // list_unit 1 switches screens launched afterwards to km/h: 10 m/s × 3.6 = 36.0.
        prefs.edit().putString("list_unit", "1").apply();
        MainActivity b = launch(true).get();
        fix(b, 51.5, -0.10, 10f);
        fix(b, 51.5, -0.09, 10f);
        assertEquals("36.0 " + b.getString(R.string.kphshort), text(b, R.id.btSpeed));
        b.findViewById(R.id.btSpeed).performClick();
        Intent speedometer = shadowOf(b).getNextStartedActivity();
        assertEquals(SpeedometerActivity.class.getName(), speedometer.getComponent().getClassName());
        // The speedometer receives the raw speed in m/s along with the unit index.
        assertEquals(10f, speedometer.getFloatExtra("speed", 0f), 0f);
        assertEquals(1, speedometer.getIntExtra("unit", 0));

        // fixes without a speed of their own, stamped half a second apart: the speed is distance over time
        Location[] fixes = {Fixes.location(51.5, -0.08), Fixes.location(51.5, -0.079), Fixes.location(51.5, -0.078)};
        for (int i = 0; i < fixes.length; i++) {
            // Times of 0, 500 and 1000 ms make the speed come from distance over half a second,
            // while elapsed realtime still moves a minute each so the shadow keeps every location.
            fixes[i].setTime(i * 500L);
            fixes[i].setElapsedRealtimeNanos((time += 60_000) * 1_000_000);
            shadowOf((LocationManager) b.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fixes[i]);
            idle();
        }
        // Distance in metres over 0.5 s, times 3.6 for km/h, with one decimal and a dot separator.
        assertEquals(String.format(Locale.US, "%.1f", fixes[0].distanceTo(fixes[1]) / 0.5f * 3.6f) + " " + b.getString(R.string.kphshort),
                text(b, R.id.btSpeed));
    }

    @Test
    @Config(shadows = {DeviceSensorManager.class, FixedGeocoder.class})
    public void geocodedAddressShowsOnMapButtonAndCityIsSaved() {
        // The shared answer is static, so it is emptied before this test relies on it.
        FixedGeocoder.ANSWER.clear();
        MainActivity a = launch(true).get();
        fix(a, 51.50, -0.12, 0f);
        lookUpAddress();
        // With an empty answer the button keeps its my-location label and no city is saved.
        assertEquals(a.getString(R.string.myloc), text(a, R.id.btMapShow)); // nothing found
        assertNull(prefs.getString("city", null));
        Address found = new Address(Locale.UK);
        found.setFeatureName("10 Downing Street");
        found.setSubAdminArea("Greater London");
        found.setAdminArea("England");
        found.setCountryName("United Kingdom");
        found.setCountryCode("GB");
        FixedGeocoder.ANSWER.add(found);
        // A new location starts a new lookup; lookUpAddress then runs that one.
        fix(a, 51.51, -0.13, 0f);
        lookUpAddress();
        assertEquals("10 Downing Street", text(a, R.id.btMapShow));
        // The saved city joins the admin area and the country code with a comma.
        assertEquals("England,GB", prefs.getString("city", null));
        a.findViewById(R.id.btMapShow).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The detail sent to the map screen joins the sub-admin area, admin area and country name
        // with a comma and a space.
        assertEquals("Greater London, England, United Kingdom", map.getStringExtra("address_detail"));
    }

    // Runs the lookup the last fix started, as the service's worker thread would.
    private void lookUpAddress() {
        // getNextStartedService takes the intent off the queue; the service is then built and its
        // handler called directly on this thread.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GetAddressIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    /**
     * The torch state is read back from the saved-instance bundle under flashOn.
     */
    private static boolean flashOn(ActivityController<MainActivity> c) {
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        return state.getBoolean("flashOn");
    }

    @Test
    public void flashlightTurnsOnAndOffOrToastsWithoutFlash() {
        PackageManager pm = app.getPackageManager();
        // The flash feature and camera permission are set before launch, so the menu click can
        // switch the torch.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = launch(false);
        shadowOf(c.get()).clickMenuItem(R.id.flashlight);
        assertTrue(flashOn(c));
        shadowOf(c.get()).clickMenuItem(R.id.flashlight);
        assertFalse(flashOn(c));
        c.pause(); // with the torch off the camera is released for other apps
        // The camera field, read by reflection, is null after pause.
        assertNull(ReflectionHelpers.getField(c.get(), "camera"));
        c.resume();
        // With the feature now absent, the next click shows a toast instead of toggling.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        shadowOf(c.get()).clickMenuItem(R.id.flashlight);
        assertEquals(c.get().getString(R.string.flashnotsupp), toastText());
    }

    @Test
    public void routeMapOpensGeoUriOrSaysWhatIsMissing() {
        MainActivity a = launch(false).get();
        shadowOf(a).clickMenuItem(R.id.routemap);
        // No location yet, so a toast; with a location but no maps app installed, a different
        // toast.
        assertEquals(a.getString(R.string.toastnoloc), toastText());
        MainActivity.currentLocation = Fixes.location(51.5, -0.12);
        shadowOf(a).clickMenuItem(R.id.routemap);
        assertEquals(a.getString(R.string.nogooglemap), toastText());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Installing a package under the maps app's name makes the geo intent go out.
        shadowOf(app.getPackageManager()).installPackage(maps);
        shadowOf(a).clickMenuItem(R.id.routemap);
        Intent geo = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The coordinates are written with six decimals.
        assertEquals("geo:51.500000,-0.120000", geo.getDataString());
    }

    @Test
    public void compassModeShowsAnalogClockAndHemisphereInstruction() {
        // Compass mode is set before launch.
        prefs.edit().putBoolean("checkbox_compass_mode", true).apply();
        MainActivity a = launch(true, ACC, MAG).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.anaclock).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvHeading).getVisibility());
        // The hemisphere instruction stays empty until a location arrives.
        assertEquals("", text(a, R.id.txtinstr));
        fix(a, -33.9, 18.4, 0f);
        // A southern latitude gives the S instruction; the northern location after it switches to
        // the N one.
        assertEquals(a.getString(R.string.directmapinstrS), text(a, R.id.txtinstr));
        fix(a, 51.5, -0.12, 0f);
        assertEquals(a.getString(R.string.directmapinstrN), text(a, R.id.txtinstr));
        for (float x : new float[]{-20f, 20f}) { // readings are ignored in this mode
            sense(ACC, 0f, 0f, 9.81f);
            sense(MAG, x, 0f, -40f);
        }
        // In this mode the heading text stays empty.
        assertEquals("", text(a, R.id.tvHeading));

        // the hour hand moves on with the minutes, and the north and south marks by half as much
        TimeZone zone = TimeZone.getDefault();
        // For minutes 0-9 and 50-59, the default zone is moved to GMT+05:30, which shifts the
        // local minute by 30; for example, 55 becomes 25.
        if (Calendar.getInstance().get(Calendar.MINUTE) % 50 < 10) TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        List<Double> hands = new ArrayList<>(), marks = new ArrayList<>();
        Calendar now;
        // Repeats until drawing began and ended within the same minute, so the recorded hands and
        // marks match the time in now.
        do {
            now = Calendar.getInstance();
            hands.clear();
            marks.clear();
            // The Canvas subclass records each line's angle instead of drawing; yellow lines count
            // as hands and red ones as the north and south marks.
            a.findViewById(R.id.anaclock).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                    // atan2 measures from +x with y pointing down; +450 then % 360 gives clockwise
                    // degrees from the top, and /6 gives minute units: a line straight up gives
                    // -90 + 450 = 360, which becomes 0.
                    double pos = (Math.toDegrees(Math.atan2(y1 - y0, x1 - x0)) + 450) % 360 / 6; // minute units, 0 at the top
                    if (paint.getColor() == Color.YELLOW) hands.add(pos);
                    if (paint.getColor() == Color.RED) marks.add(pos);
                }
            });
        } while (Calendar.getInstance().get(Calendar.MINUTE) != now.get(Calendar.MINUTE));
        TimeZone.setDefault(zone);
        // Converts to a 12-hour value: 13 becomes 1, while 0 and 12 stay as they are.
        int raw = now.get(Calendar.HOUR_OF_DAY), hour = raw > 12 ? raw - 12 : raw;
        // Hour 3 and minute 30 give south = ((3 + 12) / 2 + 30 / 120) × 5 = 7.75 × 5 = 38.75.
        double minute = now.get(Calendar.MINUTE), south = ((hour + 12) / 2.0 + minute / 120) * 5 % 60;
        // hands.get(0) is taken as the hour hand: hour 3 and minute 30 give 3.5 × 5 = 17.5.
        assertEquals((hour + minute / 60) * 5 % 60, hands.get(0), 0.01);
        assertEquals(2, marks.size());
        // The two marks lie 30 minute units apart, so only the smaller one is compared.
        assertEquals(Math.min(south, (south + 30) % 60), Collections.min(marks), 0.01);
    }

    @Test
    public void autoDimSettingStartsOverlayServiceOnceOverlaysAreAllowed() {
        prefs.edit().putBoolean("checkbox_autodim", true).apply();
        // Auto-dim is on while overlays are refused at launch, so the activity asks for overlay
        // permission and starts no service yet.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = launch(false).get();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The result comes back as cancelled, yet with overlays now allowed the service starts, so
        // the result code does not decide it.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // The last view added to the window manager is taken as the overlay.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, params.type);
        assertEquals(0.8f, params.alpha, 0f);
        assertEquals(0f, params.buttonBrightness, 0f); // dimmed
        assertTrue(MyService.isRunning());
        // Destroying the service removes the overlay and clears its running flag.
        service.destroy();
        assertFalse(windows.getViews().contains(overlay));
        assertFalse(MyService.isRunning());
    }

    @Test
    public void unknownConsentShowsPartnersDialogAndTheChoiceHolds() {
        // The first launch shows the consent dialog and no choice is made.
        launch(false, ACC, MAG);
        Dialog unanswered = ShadowDialog.getLatestDialog();
        launch(false); // no choice was made, so the next start asks again
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(unanswered, dialog);
        assertTrue(dialog.isShowing());
        // The static region flag is true once the consent dialog is shown.
        assertTrue(MainActivity.inEeaRegion);
        // btnpads picks non-personalized ads; the stored choice keeps the dialog from showing on
        // the next launch.
        dialog.findViewById(R.id.btnpads).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainActivity.nonPersonalizedAds);
        launch(false); // the stored choice is answered, so no second dialog
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(MainActivity.nonPersonalizedAds);
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity a = launch(false).get();
        // Set after launch, so the screens opened below get it as their location extra.
        MainActivity.currentLocation = Fixes.location(51.5, -0.12);
        int[] items = {R.id.cam, R.id.level, R.id.weather, R.id.preferences};
        Class<?>[] screens = {CamViewActivity.class, Level.class, WeatherActivity.class, MyPreferenceActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Level at index 1 and the preferences screen at index 3 are not checked for a
            // location extra.
            if (i != 1 && i != 3) {
                assertEquals(51.5, ((Location) next.getParcelableExtra("location")).getLatitude(), 0);
            }
        }
    }
}
