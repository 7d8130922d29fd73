/*
 * Robolectric tests for the osmdroid screens: MapsActivity's location card and its save, copy,
 * share and QR buttons, GenResultActivity's QR picture, the Qibla map, the weather screen against
 * a local HTTP server, and the compass drawn over a map. Locations arrive as a "location" extra;
 * the screens report through ToastHelper toasts, map overlays, text views and started intents,
 * which the helpers here read back. Toasts are collected from the application for the whole test,
 * so counts include every screen a test starts.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OsmScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sydney is south and east, London north and slightly west, so both pairs of hemisphere
     * letters are exercised.
     */
    private final Location sydney = Fixes.location(-33.8568, 151.2153), london = Fixes.location(51.5, -0.12);


    private String str(int id) {
        return app.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Texts of the ToastHelper toasts shown so far (a TextView inside its LinearLayout).
    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(app).getShownToasts()) {
            // ToastHelper toasts carry a custom view, so the text is read from its first child
            // rather than from the toast itself.
            texts.add(String.valueOf(((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText()));
        }
        return texts;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Idling after setup runs work the screen posted while starting, such as drawing overlays.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /**
     * The address and address_detail extras fill the street and detail lines of the location card.
     */
    private MapsActivity maps(Location l, String address, String detail) {
        return start(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("location", l)
                .putExtra("address", address).putExtra("address_detail", detail));
    }

    private static void assertAt(double lat, double lng, IGeoPoint p) {
        // A tolerance of 1e-3 degrees is about 111 m of latitude.
        assertEquals(lat, p.getLatitude(), 1e-3);
        assertEquals(lng, p.getLongitude(), 1e-3);
    }

    /**
     * Keeps map order, so get(0) is the first overlay of that type the screen added.
     */
    private static <T> List<T> overlays(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) found.add(type.cast(o));
        }
        return found;
    }

    @Test
    public void mapsShowsSavesOnceCopiesAndSharesLocation() {
        MapsActivity a = maps(sydney, "George St", "null,Sydney NSW");
        assertEquals("George St", text(a, R.id.txtstreet));
        // The "null," prefix in the detail extra is dropped before display.
        assertEquals("Sydney NSW", text(a, R.id.current_addressdetail));
        // Degrees, minutes and seconds: 0.8568 × 60 = 51.408', and 0.408 × 60 = 24.48"; the minus
        // sign becomes the south letter.
        assertEquals("33°51'24.48\" " + str(R.string.s), text(a, R.id.txt_lat));
        // 0.2153 × 60 = 12.918', and 0.918 × 60 = 55.08", with east for a positive longitude.
        assertEquals("151°12'55.08\" " + str(R.string.e), text(a, R.id.txt_lng));
        assertAt(sydney.getLatitude(), sydney.getLongitude(),
                overlays((MapView) a.findViewById(R.id.map), Marker.class).get(0).getPosition());

        a.findViewById(R.id.btSave).performClick();
        a.findViewById(R.id.btSave).performClick();
        // 4.6 m east of the saved place: within 10 m, so nothing is saved
        maps(Fixes.location(-33.8568, 151.21535), "George St", "Sydney NSW").findViewById(R.id.btSave).performClick();
        // Of three save clicks only the first stores and toasts: the repeat matches the same place
        // and the third lies within 10 m of it.
        assertEquals(1, toasts().size());
        assertEquals(str(R.string.toastsaveloc), toasts().get(0));
        MapsActivity ny = maps(Fixes.location(40.7128, -74.006), "Broadway", "New York");
        assertTrue(text(ny, R.id.txt_lat).endsWith(" " + str(R.string.n)));
        assertTrue(text(ny, R.id.txt_lng).endsWith(" " + str(R.string.w)));
        ny.findViewById(R.id.btSave).performClick();
        // New York is far enough away to become the second saved row; place_name joins address and
        // detail with ", ".
        List<java.util.HashMap<String, String>> saved = new PlacesDatabase(app).getPlacesByType("saved");
        assertEquals(2, saved.size());
        assertEquals("George St, Sydney NSW", saved.get(0).get("place_name"));

        a.findViewById(R.id.btCopy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied text is address and detail separated by a space, then a newline and the raw
        // coordinates.
        assertEquals("George St Sydney NSW\n-33.8568,151.2153", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.toastloccopy), toasts().get(toasts().size() - 1));

        a.findViewById(R.id.btMapShare).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends a Google Maps query URL built from the raw coordinates.
        assertEquals("https://www.google.com/maps?q=-33.8568,151.2153", send.getStringExtra(Intent.EXTRA_TEXT));

        // a location without address extras is saved and copied as its coordinates
        MapsActivity bare = start(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("location", london));
        // Without address extras the save still succeeds and toasts toastsaveloc.
        bare.findViewById(R.id.btSave).performClick();
        assertEquals(str(R.string.toastsaveloc), toasts().get(toasts().size() - 1));
        bare.findViewById(R.id.btCopy).performClick();
        assertEquals("51.5,-0.12", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void mapsQrButtonShowsDecodableGeoCodeThatIsSavedAndShared() throws Exception {
        MapsActivity a = maps(sydney, "", "");
        a.findViewById(R.id.btQR).performClick();
        Intent shown = shadowOf(a).getNextStartedActivity();
        Bitmap qr = shown.getParcelableExtra("image");
        // The QR code is a 250-pixel square; its ARGB pixels are fed to ZXing and decoded to
        // confirm the content is a geo URI.
        assertEquals(250, qr.getWidth());
        int[] px = new int[250 * 250];
        qr.getPixels(px, 0, 250, 0, 0, 250, 250);
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(250, 250, px)))).getText();
        assertEquals("geo:-33.8568,151.2153", decoded);

        // Started with the same intent, the result screen writes the bitmap as pic.png in its
        // pictures directory and shares it under the package authority's "pictures" path.
        GenResultActivity r = start(GenResultActivity.class, shown);
        assertTrue(new File(r.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pic.png").length() > 0);
        r.findViewById(R.id.btShare).performClick();
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elnorix.dara.compass/pictures/pic.png", uri.toString());
    }

    @Test
    public void mapsButtonsWithoutLocationToastNoLocation() {
        // Storage permission is granted, so the missing location is the only reason left for the
        // toasts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapsActivity a = start(MapsActivity.class, new Intent(app, MapsActivity.class));
        for (int id : new int[]{R.id.btSave, R.id.btMapShare, R.id.btCopy, R.id.btQR}) {
            a.findViewById(id).performClick();
        }
        assertEquals(4, toasts().size());
        for (String t : toasts()) assertEquals(str(R.string.toastnoloc), t);
        // No button starts any activity without a location.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void qiblaMapDrawsUserKaabaAndLineOrKaabaAlone() {
        // With a location there are two markers, user then Kaaba, a line between them and zoom
        // level 3.
        QiblaMapsActivity a = start(QiblaMapsActivity.class,
                new Intent(app, QiblaMapsActivity.class).putExtra("location", london));
        MapView map = a.findViewById(R.id.map);
        List<Marker> markers = overlays(map, Marker.class);
        assertEquals(2, markers.size());
        assertAt(51.5, -0.12, markers.get(0).getPosition());
        assertAt(21.422487, 39.826206, markers.get(1).getPosition());
        List<GeoPoint> line = overlays(map, Polyline.class).get(0).getActualPoints();
        assertAt(51.5, -0.12, line.get(0));
        assertAt(21.422487, 39.826206, line.get(1));
        assertEquals(3.0, map.getZoomLevelDouble(), 0.01);

        // Without a location only the Kaaba marker is drawn and no line.
        map = start(QiblaMapsActivity.class, new Intent(app, QiblaMapsActivity.class)).findViewById(R.id.map);
        assertEquals(1, overlays(map, Marker.class).size());
        assertEquals(0, overlays(map, Polyline.class).size());
    }

    private static void waitForText(Activity a, int id, String expected) throws InterruptedException {
        // Polls up to 400 times every 25 ms, about ten seconds, idling the main looper each round
        // because the fetch result is posted back from another thread.
        for (int i = 0; i < 400 && !expected.equals(text(a, id)); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(expected, text(a, id));
    }

    private static String city(double lat, double lng) {
        // Expected city line: coordinates to two decimals and hemisphere letters, e.g. city(51.5,
        // -0.12) gives "PLACE 51.50 -0.12, NW".
        return String.format(Locale.US, "PLACE %.2f %.2f, %s%s", lat, lng, lat >= 0 ? "N" : "S", lng >= 0 ? "E" : "W");
    }

    @Test
    public void weatherFetchesFromStandInThenForTappedPointsUpToLimit() throws Exception {
        // The weather server runs as a separate Java process from its single source file, using
        // the JDK running the tests.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/weather/WeatherServer.java", "0").redirectErrorStream(true).start();
        try {
            // The server's first output line announces its address; everything from "http" on is
            // kept and followed by a path whose %1$s and %2$s take latitude and longitude.
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_url",
                    ready.substring(ready.indexOf("http")) + "weather?lat=%1$s&lon=%2$s").commit();
            WeatherActivity a = start(WeatherActivity.class,
                    new Intent(app, WeatherActivity.class).putExtra("location", london));
            waitForText(a, R.id.city_field, city(51.5, -0.12));
            // The stand-in answers light rain (id 500) at 30 - 0.6 * |lat| degrees here.
            assertTrue(text(a, R.id.details_field).startsWith("LIGHT RAIN\n" + str(R.string.humi) + ": 40%"));
            // 30 − 0.6 × 51.5 = −0.9, shown with two decimals and the ℃ sign.
            assertEquals("-0.90 ℃", text(a, R.id.current_temperature_field));
            assertTrue(text(a, R.id.updated_field).startsWith(str(R.string.lastupd) + ": "));
            assertEquals(str(R.string.weather_rainy), text(a, R.id.weather_icon));

            // Taps at 10° to 80° north: the first seven each fetch and update the city; the eighth
            // only toasts the click limit, so eight getweather toasts come from the start-up fetch
            // plus seven taps and the city stays at 70°.
            for (int i = 1; i <= 8; i++) {
                a.singleTapConfirmedHelper(new GeoPoint(10.0 * i, 20.0));
                if (i <= 7) waitForText(a, R.id.city_field, city(10.0 * i, 20.0));
            }
            List<String> t = toasts();
            assertEquals(str(R.string.toastclicklimit), t.get(t.size() - 1));
            assertEquals(8, t.stream().filter(s -> s.equals(str(R.string.getweather))).count());
            assertEquals(city(70, 20), text(a, R.id.city_field));
        } finally {
            // Destroyed in finally so a failed assertion does not leave the server running.
            server.destroy();
        }
    }

    @Test
    public void weatherWithoutLocationShowsNoDataToast() {
        start(WeatherActivity.class, new Intent(app, WeatherActivity.class));
        // Without a location the only toast is noweadata.
        assertEquals(Collections.singletonList(str(R.string.noweadata)), toasts());
    }

    private static void feed(Activity a, int type, float... values) {
        SensorManager m = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Builds an event for the default sensor of the given type and hands it to every
        // registered listener.
        shadowOf(m).sendSensorEventToListeners(SensorEventBuilder.newBuilder(m.getDefaultSensor(type), values).build());
    }


    private static float turnedTo(CompassOnMapActivity a) {
        // Reads the end angle of the compass image's current rotation animation by reflection on
        // its mToDegrees field.
        return ReflectionHelpers.getField(a.findViewById(R.id.imageViewCompass).getAnimation(), "mToDegrees");
    }

    @Test
    public void compassOnMapTurnsWithSensorsAndFollowsFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location paris = Fixes.location(48.8566, 2.3522);
        ActivityController<CompassOnMapActivity> c = Robolectric.buildActivity(CompassOnMapActivity.class,
                new Intent(app, CompassOnMapActivity.class).putExtra("location", paris));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors exist before setup, so the activity finds them when it registers its
        // listeners.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CompassOnMapActivity a = c.setup().get();
        idle();
        // the launch location is shown until a fix comes
        assertAt(48.8566, 2.3522, a.overlay.getPosition());

        // level phone facing north, then east: the heading is corrected by the declination
        feed(a, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        // Gravity points straight down; a field along the device's y axis means facing north, and
        // one pointing to its left means facing east, a magnetic heading of 90.
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
        assertEquals(-(90f + Fixes.declination(paris)), turnedTo(a), 0.5f);

        shadowOf(lm).simulateLocation(sydney);
        idle();
        // The fix moves the single marker and recentres the map instead of adding a marker, while
        // targetLocation keeps the launch location.
        assertEquals(1, overlays(a.mapView, Marker.class).size());
        assertAt(-33.8568, 151.2153, a.overlay.getPosition());
        assertAt(-33.8568, 151.2153, a.mapView.getMapCenter());
        assertEquals(paris, a.targetLocation);
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        // Facing magnetic north again, the image turns by minus Sydney's declination alone.
        assertEquals(-Fixes.declination(sydney), turnedTo(a), 0.5f);
        assertEquals(Math.round(Fixes.declination(sydney)) + "° " + str(R.string.n), text(a, R.id.tvHeading));
        // 355 magnetic plus Sydney's east declination wraps past north
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(Math.toRadians(355))), (float) (20 * Math.cos(Math.toRadians(355))), -40f);
        // The shown value is 355 + declination − 360, i.e. declination − 5, rounded and still
        // labelled north.
        assertEquals(Math.round(Fixes.declination(sydney) - 5) + "° " + str(R.string.n), text(a, R.id.tvHeading));
        // GPS updates stop while paused and start again on resume
        c.pause();
        // Pausing removes every GPS request; resuming registers exactly one again.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        c.resume();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
