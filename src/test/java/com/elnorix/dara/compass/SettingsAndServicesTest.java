/*
 * Exercises the settings screen, the speedometer gauge, and the binding between the clock screen
 * and the location updates service under Robolectric. Helpers drain the main looper, read the last
 * two texts the gauge drew, click preferences through their listeners and unwrap chooser intents.
 * The tests drive the code by calling listeners directly, sending local broadcasts and simulating
 * location fixes. They then assert on started activities and services, dialogs, foreground
 * notifications and the location-request flag that LocationUtils reads. The static consent and
 * location fields of MainActivity are reset before each test because tests here change them.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.anastr.speedviewlib.SpeedView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same default preferences the screens write to, so a value stored by a preference
     * listener can be read back here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Each test starts outside the region, with no personalisation choice and no current location,
     * whatever an earlier test left in these statics.
     */
    @Before
    public void clearStatics() {
        MainActivity.currentLocation = null;
        MainActivity.inEeaRegion = false;
        MainActivity.nonPersonalizedAds = false;
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as broadcast deliveries, location
        // callbacks and service connections, so the assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The speed and unit texts the gauge draws last.
    private static List<String> gaugeTexts(View gauge) {
        // The bitmap takes the gauge's laid-out size, so the gauge must already be measured; a
        // zero width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        // The legacy canvas shadow records each drawText call in draw order instead of
        // rasterising, so the drawn strings can be read back.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int n = drawn.getTextHistoryCount();
        // Needs at least two recorded text draws: the last one is the unit and the one before it
        // is the speed.
        return Arrays.asList(drawn.getDrawnTextEvent(n - 2).text, drawn.getDrawnTextEvent(n - 1).text);
    }

    @Test
    public void speedometerGaugeShowsPassedSpeedThenFixSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Speeds are in metres per second and unit 1 selects km/h, so 10 m/s times 3.6 shows as
        // 36.0, and the later fix of 20 m/s shows as 72.0.
        Intent start = new Intent(app, SpeedometerActivity.class).putExtra("speed", 10f).putExtra("unit", 1);
        SpeedometerActivity a = Robolectric.buildActivity(SpeedometerActivity.class, start).setup().get();
        SpeedView gauge = a.findViewById(R.id.speedView);
        String kmh = " " + a.getString(R.string.kphshort);
        assertEquals(Arrays.asList("36.0", kmh), gaugeTexts(gauge));
        Location fix = Fixes.location(51.5, -0.12);
        fix.setSpeed(20f);
        // The simulated fix reaches the screen's location listener only once the looper is idled.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(Arrays.asList("72.0", kmh), gaugeTexts(gauge));
    }

    /**
     * Calls the click listener directly, without going through the preference list view; a key
     * with no listener would throw here.
     */
    private static void click(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    /**
     * Mail and share actions are wrapped in a chooser, so this checks the wrapper and returns the
     * intent it carries.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsScreenUnitSummaryRevokeConsentLocationsRateAndShare() {
        MyPreferenceActivity a = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        idle();
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        Preference unit = f.findPreference("list_unit");
        // With nothing stored, the unit summary shows miles per hour. The change listener then
        // both updates the summary and stores the new value.
        assertEquals(a.getString(R.string.mph), unit.getSummary());
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "1");
        assertEquals(a.getString(R.string.kph), unit.getSummary());
        assertEquals("1", prefs.getString("list_unit", null));

        click(f, "revokeconsent"); // outside the EEA there is nothing to revoke
        assertEquals(a.getString(R.string.revokesum1), f.findPreference("revokeconsent").getSummary());
        // No dialog has been shown yet in this test, so a null latest dialog proves that the click
        // opened none.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity.inEeaRegion = true;
        click(f, "revokeconsent");
        Dialog consent = ShadowDialog.getLatestDialog();
        // Choosing the non-personalised option closes the dialog and records the choice in the
        // static flag.
        consent.findViewById(R.id.btnpads).performClick();
        assertFalse(consent.isShowing());
        assertTrue(MainActivity.nonPersonalizedAds);

        click(f, "list_of_locations");
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        assertEquals(LocationsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(f, "rate");
        Dialog rate = ShadowDialog.getLatestDialog();
        // Accepting the rate dialog opens the store page, while the dislike button instead starts
        // a mail chooser.
        rate.findViewById(R.id.btok).performClick();
        assertFalse(rate.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.directionfinder",
                shadowOf(a).getNextStartedActivity().getDataString());
        click(f, "rate");
        ShadowDialog.getLatestDialog().findViewById(R.id.btdislike).performClick();
        assertEquals("mailto:", chosen(shadowOf(a).getNextStartedActivity()).getDataString());

        click(f, "shareapp");
        Intent share = chosen(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.directionfinder",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clockActivityBindsLocationServiceAndShowsInstructionForBroadcastLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        // The binding must be registered before setup so that the screen's bindService gets this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        ActivityController<ClockActivity> c = Robolectric.buildActivity(ClockActivity.class).setup();
        // Idling delivers the connection callback, and the screen then asks the service for
        // updates.
        idle();
        assertTrue(LocationUtils.isRequestingLocationUpdates(app)); // asked once the service is bound
        TextView instruction = c.get().findViewById(R.id.txtinstr);
        assertEquals("", instruction.getText().toString());
        Intent broadcast = new Intent(LocationUpdatesService.ACTION_LOCATION_BROADCAST)
                .putExtra(LocationUpdatesService.EXTRA_LOCATION, Fixes.location(-33.9, 18.4));
        // The screen's receiver for this local broadcast sets the instruction text from the
        // carried location.
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        idle();
        assertEquals(app.getString(R.string.directmapinstrS), instruction.getText().toString());
        // Pausing should make the bound service stop itself; the broadcast sent afterwards is
        // expected to leave the text as it was.
        c.pause(); // leaving the screen stops the bound service's updates and its broadcasts
        assertTrue(shadowOf(service).isStoppedBySelf());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocationUpdatesService.ACTION_LOCATION_BROADCAST)
                .putExtra(LocationUpdatesService.EXTRA_LOCATION, Fixes.location(51.5, -0.12)));
        idle();
        assertEquals(app.getString(R.string.directmapinstrS), instruction.getText().toString());
        c.stop();
        // Stopping the screen releases exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // a screen stopped before the service connects still releases its binding
        Robolectric.buildActivity(ClockActivity.class).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void locationServiceNotifiesOnceLastClientUnbindsAndCancelActionStopsUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so the notification's cancel intent can later be delivered
        // through onStartCommand.
        ServiceController<LocationUpdatesService> c = Robolectric.buildService(LocationUpdatesService.class).create();
        LocationUpdatesService service = c.get();
        Intent client = new Intent(app, LocationUpdatesService.class);
        // Calling onBind and onUnbind directly simulates a client coming and going without any
        // activity.
        service.onBind(client);
        service.onUnbind(client); // nothing requested: no notification
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.onRebind(client);
        // Requesting updates sets the shared flag and starts the service itself, so it can keep
        // running after its clients leave.
        service.requestLocationUpdates();
        assertTrue(LocationUtils.isRequestingLocationUpdates(app));
        assertEquals(LocationUpdatesService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // When the last client leaves while updates are requested, the service goes foreground
        // with a notification.
        service.onUnbind(client);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Location updated: "));
        assertEquals("Unknown location", n.extras.getString(Notification.EXTRA_TEXT)); // no fix is delivered here

        // Action 1 is the cancel action, and the shadow returns the intent its PendingIntent
        // wraps.
        Intent cancel = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // Delivered with flags 0 and start id 2, the cancel intent makes the service clear the
        // request flag and stop itself.
        c.withIntent(cancel).startCommand(0, 2);
        assertFalse(LocationUtils.isRequestingLocationUpdates(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
