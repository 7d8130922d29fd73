/*
 * Covers the smaller screens: the sensor info screen, the Qibla and camera compass screens, the
 * address lookup service, the saved locations list and the app list. compassScreen builds each
 * compass screen with a fake accelerometer, a fake magnetometer and an enabled GPS provider added
 * before setup. The test then turns the screen by feeding sensor events and reads the expected
 * rotation from the animation the screen leaves on its image views. The geocoder is replaced by a
 * shadow whose static answer the test sets before the service runs. Helpers read view texts, list
 * row texts taken straight from the adapter, and the latest toast's text.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    // Magnetometer readings for a phone lying flat with its top towards north, then east.
    private static final float[] NORTH = {0f, 20f, -40f}, EAST = {-20f, 0f, -40f};
    private final Application app = RuntimeEnvironment.getApplication();



    private String str(int id) {
        return app.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row view with no recycled view, so the text is what the adapter
     * binds for that position, whether or not the row is on screen.
     */
    private static String rowText(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    // Text of the latest ToastHelper toast (a TextView inside its LinearLayout).
    private static String toastText() {
        // Relies on the toast having a custom layout whose first child is the TextView.
        ViewGroup v = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) v.getChildAt(0)).getText().toString();
    }

    // A screen with accelerometer, magnetometer and an enabled GPS provider, started with the intent.
    private static <T extends Activity> T compassScreen(Class<T> cls, Intent intent) {
        // Sensors and the provider are added between building and setup because the screen looks
        // them up while it is created and resumed; added later, the screen would not see them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        ShadowSensorManager sm = shadowOf((SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return c.setup().get();
    }

    private static void feed(Activity a, int type, float... values) {
        SensorManager m = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The event is built for the default sensor of the given type and sent to every listener
        // registered on the shadow manager.
        shadowOf(m).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(m.getDefaultSensor(type), values).build());
    }

    // Level phone: first reading facing north, then turned to east.
    private static void turnNorthThenEast(Activity a) {
        // A gravity of 9.81 along z means the phone lies flat, so the heading depends only on the
        // horizontal magnetometer components.
        feed(a, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, NORTH);
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, EAST);
    }

    private InfoActivity info(String strength, String acc, String mag) {
        Intent i = new Intent(app, InfoActivity.class)
                .putExtra("mag_str", strength).putExtra("acc_accr", acc).putExtra("mag_accr", mag);
        return Robolectric.buildActivity(InfoActivity.class, i).setup().get();
    }

    @Test
    public void infoShowsFieldBandMessageAndAccuracyList() {
        // A field of 75 µT gives the warning message. Accuracy 3 is the platform's high status and
        // -1 its no-contact status, shown in row 0 for the accelerometer and row 1 for the
        // magnetometer.
        InfoActivity a = info("75", "3", "-1");
        assertTrue(text(a, R.id.txtMessage).startsWith(str(R.string.warning)));
        assertTrue(text(a, R.id.txtmag_str).endsWith("75 \u00b5T"));
        ListView lv = a.findViewById(R.id.listv1);
        assertEquals(str(R.string.accsensor), rowText(lv, 0, R.id.txt_name));
        assertEquals(str(R.string.hig), rowText(lv, 0, R.id.txt_status));
        assertEquals(str(R.string.sensornocontact), rowText(lv, 1, R.id.txt_status));

        // A field of 95 µT gives the high-level message; accuracy 0 is the unreliable status and 1
        // the low status.
        a = info("95", "0", "1");
        assertTrue(text(a, R.id.txtMessage).startsWith(str(R.string.highlevel)));
        lv = a.findViewById(R.id.listv1);
        assertEquals(str(R.string.unre), rowText(lv, 0, R.id.txt_status));
        assertEquals(str(R.string.low), rowText(lv, 1, R.id.txt_status));

        a = info("0", "2", "2");
        // A zero strength marks the magnetometer as unsupported and shows the plain message.
        assertEquals(str(R.string.notsupport), text(a, R.id.txtmag_str));
        assertEquals(str(R.string.mess), text(a, R.id.txtMessage));
    }

    @Test
    public void qiblaShowsDegreeAndDistanceForLondon() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location london = Fixes.location(51.5074, -0.1278), kaaba = Fixes.location(21.422487, 39.826206);
        QiblaActivity a = compassScreen(QiblaActivity.class,
                new Intent(app, QiblaActivity.class).putExtra("location", london));

        turnNorthThenEast(a);
        // bearingTo gives the initial bearing in degrees east of true north, and the degree text
        // shows it rounded.
        float bearing = london.bearingTo(kaaba);
        assertEquals(str(R.string.qibladeg) + " " + Math.round(bearing) + "° ", text(a, R.id.txtQiblaDegree));
        // facing true east (90° magnetic plus the declination), the arrow turns by the new compass rotation
        Object arrow = a.findViewById(R.id.imageQibla).getAnimation();
        // The target angle is a private field of the animation, read by reflection with a
        // tolerance of half a degree, because the declination is only approximate.
        assertEquals(bearing - 90f - Fixes.declination(london), (float) ReflectionHelpers.getField(arrow, "mToDegrees"), 0.5f);

        // Only a GPS fix fills in the distance: distanceTo in metres, divided by 1000 and rounded
        // to whole kilometres.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(london);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.qibladis) + " " + Math.round(london.distanceTo(kaaba) / 1000f) + " km",
                text(a, R.id.txtQiblaDistance));
        // GPS updates stop while the screen is paused and start again on resume
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Pausing through the instrumentation must remove the GPS request, and resuming must add
        // exactly one back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // before any location the compass still keeps the heading it turned to: back to north turns it back
        QiblaActivity noFix = compassScreen(QiblaActivity.class, new Intent(app, QiblaActivity.class));
        turnNorthThenEast(noFix);
        feed(noFix, Sensor.TYPE_MAGNETIC_FIELD, NORTH);
        Object turn = noFix.findViewById(R.id.imageViewCompass).getAnimation();
        // Turning back to north brings the rose's target angle back to 0.
        assertEquals(0f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
    }

    @Test
    public void camViewShowsAddressCoordinatesAndTurnsCompass() {
        Location paris = Fixes.location(48.8566, 2.3522);
        // with the rotation vector in place of a magnetometer, pausing stops that sensor too
        ActivityController<CamViewActivity> rv = Robolectric.buildActivity(CamViewActivity.class,
                new Intent(app, CamViewActivity.class).putExtra("location", paris));
        // Only the rotation vector sensor is added, so the screen registers with that sensor; the
        // activity itself is the listener being checked.
        ShadowSensorManager rvSensors = shadowOf((SensorManager) rv.get().getSystemService(Context.SENSOR_SERVICE));
        rvSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertTrue(rvSensors.hasListener(rv.setup().get()));
        assertFalse(rvSensors.hasListener(rv.pause().get()));

        Intent i = new Intent(app, CamViewActivity.class).putExtra("location", paris)
                .putExtra("address", "Rue de Rivoli").putExtra("address_detail", "null,Paris, France");
        CamViewActivity a = compassScreen(CamViewActivity.class, i);
        assertEquals("Rue de Rivoli\nParis, France\n " + str(R.string.lat) + ": 48.8566, "
                + str(R.string.lng) + ": 2.3522", text(a, R.id.txtAddress));

        turnNorthThenEast(a);
        Object turn = a.findViewById(R.id.imageViewCompass).getAnimation();
        // Facing true east, which is 90° magnetic plus the declination, turns the rose by minus
        // that angle.
        assertEquals(-(90f + Fixes.declination(paris)), (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);

        // without an address the coordinates still show
        a = compassScreen(CamViewActivity.class, new Intent(app, CamViewActivity.class).putExtra("location", paris));
        // With no address the first line is empty, but the coordinates line still follows.
        assertEquals("\n " + str(R.string.lat) + ": 48.8566, " + str(R.string.lng) + ": 2.3522", text(a, R.id.txtAddress));
    }

    // Robolectric's own Geocoder shadow answers per instance; the service builds its own Geocoder.
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static so that the shadow of the Geocoder the service creates itself sees the value;
         * each test must set it before the service runs.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the coordinates and the requested count and returns whatever answer holds,
            // including an empty list.
            return answer;
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void addressServiceGeocodesOrFallsBack() {
        final Bundle[] result = new Bundle[1];
        final int[] code = new int[1];
        // A null handler makes send call onReceiveResult on the sending thread, so the arrays are
        // filled once onHandleIntent returns. Arrays are used because the anonymous class can only
        // capture effectively final locals.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
                result[0] = data;
            }
        };
        Address found = new Address(Locale.UK);
        found.setFeatureName("Downing Street");
        found.setSubAdminArea("Westminster");
        found.setAdminArea("England");
        found.setCountryName("United Kingdom");
        found.setCountryCode("GB");
        FixedGeocoder.answer = Collections.singletonList(found);
        GetAddressIntentService s = Robolectric.buildIntentService(GetAddressIntentService.class).create().get();
        Intent i = new Intent().putExtra("add_receiver", receiver).putExtra("add_location", Fixes.location(51.5034, -0.1276));

        s.onHandleIntent(i);
        // Code 2 marks a found address. The detail joins sub-admin area, admin area and country
        // with commas, the admin area becomes the city, and the country code lands in a static
        // field.
        assertEquals(2, code[0]);
        assertEquals("Westminster, England, United Kingdom", result[0].getString("address_detail"));
        assertEquals("Downing Street", result[0].getString("address_result"));
        assertEquals("England", result[0].getString("city"));
        assertEquals("GB", GetAddressIntentService.countryCode);

        // An empty answer gives code 1, the address "unknown" and a default city.
        FixedGeocoder.answer = Collections.emptyList();
        s.onHandleIntent(i);
        assertEquals(1, code[0]);
        assertEquals("unknown", result[0].getString("address_result"));
        assertEquals("Phnom Penh", result[0].getString("city"));
    }

    @Test
    public void locationsListAddsAndDeletesPlaces() {
        LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class).setup().get();
        // Opening the screen with no saved places shows the nosavedloc toast.
        assertEquals(str(R.string.nosavedloc), toastText());
        View save = a.findViewById(R.id.btsave);
        ((EditText) a.findViewById(R.id.txtAddress)).setText("Home");
        save.performClick();
        // A name without coordinates is rejected with the noblank toast and nothing is saved.
        assertEquals(str(R.string.noblank), toastText());

        ((EditText) a.findViewById(R.id.txtLat)).setText("11.5564");
        ((EditText) a.findViewById(R.id.txtLng)).setText("104.9282");
        save.performClick();
        assertEquals(str(R.string.toastsaveloc), toastText());
        ListView lv = a.findViewById(R.id.locationslist);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(str(R.string.address).toUpperCase() + ":\nHome", rowText(lv, 0, R.id.txt_address));
        // A new database helper reads the stored data, which shows the place was saved under type
        // "saved".
        assertEquals(1, new PlacesDatabase(a).getPlacesByType("saved").size());

        // A fresh row view's remove button still acts on position 0, so the deletion shows in both
        // the adapter and the database.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btRemove).performClick();
        assertEquals(str(R.string.toastlocdel), toastText());
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(new PlacesDatabase(a).getPlacesByType("saved").isEmpty());

        // a list of 501 places scrolls to its end and back
        for (int i = 0; i <= 500; i++) new PlacesDatabase(a).insertPlace("" + i / 10.0, "1.5", "Place " + i, "saved");
        lv = Robolectric.buildActivity(LocationsListActivity.class).setup().get().findViewById(R.id.locationslist);
        // Jumps to the end and back, idling after each jump so the list lays out and recycles
        // rows; the first visible child must then show Place 0.
        for (int row : new int[]{500, 0}) {
            lv.setSelection(row);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(str(R.string.address).toUpperCase() + ":\nPlace 0", ((TextView) lv.getChildAt(0).findViewById(R.id.txt_address)).getText().toString());
    }

    @Test
    public void myAppsListsAppsAndOpensStorePage() {
        MyAppsActivity a = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.listv1);
        // The list has ten fixed entries, and the description text starts with a space.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("Flashlight", rowText(lv, 0, R.id.txt_name));
        assertEquals(" Simple & bright flashlight", rowText(lv, 0, R.id.txt_status));

        // Clicking position 1 with id 1 must open that entry's store page in a view intent.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.navigation.gps.map", store.getDataString());

        Activity models = Robolectric.buildActivity(ListSupportedModelsActivity.class).setup().get();
        // The supported models screen only has to inflate its layout into the content view.
        assertEquals(1, ((ViewGroup) models.findViewById(android.R.id.content)).getChildCount());
    }
}
