/*
 * Runs the Level screen in Robolectric with shadow sensors and location, feeds raw accelerometer
 * and magnetometer values, and checks the bubble offset, the angle text and the compass image's
 * rotation target. It also checks the not-supported toast when the sensors are absent, and that
 * pausing removes sensor and GPS registrations while resuming restores them. start must set
 * permissions, GPS and sensors before setup, because the screen reads them as it starts, and feed
 * only works after start.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.elnorix.dara.compass.sensor.CompassSensorManager;
import com.elnorix.dara.compass.view.LevelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    // Gravity of a phone lying flat, then with its top edge raised 30 degrees; magnetic field with
    // the top towards north-east, then east.
    private static final float[] FLAT = {0f, 0f, 9.81f}, TILTED = {0f, 4.905f, 8.496f};
    /**
     * z is -40 in both fields, so only the horizontal direction differs between the two readings.
     */
    private static final float[] NORTH_EAST = {-20f, 20f, -40f}, EAST = {-20f, 0f, -40f};

    // With location allowed and GPS on, as on a phone.
    private static ActivityController<Level> start(boolean sensors) {
        // Granted before the activity is built so its start-up already sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Level> c = Robolectric.buildActivity(Level.class);
        // The provider is enabled on the controller's activity before setup, so the screen finds
        // GPS on when it starts.
        shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (sensors) {
            SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
            // Added before setup; without these the screen takes the not-supported path that
            // withoutSensorsShowsNotSupported checks.
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        c.setup();
        // Runs whatever the screen posted to the main looper during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void feed(Level a, int type, float[] values) {
        SensorManager m = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Reaches every registered listener; HIGH accuracy is above SENSOR_STATUS_UNRELIABLE, so
        // LevelView treats the reading as reliable.
        shadowOf(m).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(m.getDefaultSensor(type)).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    // Draws the level and returns the bubble's offset from the ring's centre and the angle text.
    private static String level(LevelView v) {
        // The bitmap takes the view's own size, so the view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas sc = shadowOf(canvas);
        // Circle 0 is the ring and circle 2 the bubble, following LevelView's draw order of ring,
        // centre circle, then bubble.
        ShadowCanvas.CirclePaintHistoryEvent ring = sc.getDrawnCircle(0), bubble = sc.getDrawnCircle(2);
        assertTrue(ring.radius > 0);
        // Rounded offsets plus the text, for example "0,0 0°   0°" with the phone flat.
        return Math.round(bubble.centerX - ring.centerX) + "," + Math.round(bubble.centerY - ring.centerY)
                + " " + sc.getDrawnTextEvent(0).text;
    }

    @Test
    public void readingsTurnCompassAndMoveBubble() {
        Level a = start(true).get();
        LevelView levelView = a.findViewById(R.id.levelview);
        ImageView compass = a.findViewById(R.id.imageCompass);

        // Flat gravity gives zero pitch and roll, and the magnetometer reading that follows
        // completes the pair needed for the first update.
        feed(a, Sensor.TYPE_ACCELEROMETER, FLAT);
        feed(a, Sensor.TYPE_MAGNETIC_FIELD, NORTH_EAST);
        assertEquals("0,0 0\u00b0   0\u00b0", level(levelView));

        feed(a, Sensor.TYPE_MAGNETIC_FIELD, EAST);
        // The rotation target is read from the animation's private mToDegrees field; a heading of
        // 90 gives a target of -90.
        float to = ReflectionHelpers.getField(compass.getAnimation(), "mToDegrees");
        assertEquals(-90f, to, 0.5f);

        feed(a, Sensor.TYPE_ACCELEROMETER, TILTED);
        String tilted = level(levelView);
        // The raised top edge gives pitch -30, which LevelView turns into a bubble offset of -30 /
        // 45 of its range in y; that range depends on the view size, hence the pattern.
        assertTrue(tilted, tilted.matches("0,-\\d+ -30\u00b0   0\u00b0"));
    }

    @Test
    public void withoutSensorsShowsNotSupported() {
        Level a = start(false).get();
        assertEquals(a.getText(R.string.not_supported).toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausingStopsListening() {
        ActivityController<Level> c = start(true);
        CompassSensorManager compass = CompassSensorManager.getInstance();
        assertTrue(compass.isListening());
        c.pause();
        assertFalse(compass.isListening());
        SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
        // Both the manager's registration and any the activity made itself must be gone after
        // pause.
        assertFalse(shadowOf(sm).hasListener(compass));
        assertFalse(shadowOf(sm).hasListener(c.get()));
        // and GPS updates stop until the screen is back
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        // No GPS request is left while paused, and after resume there is exactly one, so resuming
        // does not stack requests.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        c.resume();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(compass.isListening());
    }
}
