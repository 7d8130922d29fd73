/*
 * Smoke-tests every screen and several dialogs under Robolectric. The first test reads the
 * activities declared in the package manifest and builds each one by class name through its full
 * setup. It records a message for any activity that throws, leaves its content view empty or stops
 * short of the resumed stage, so one run reports every broken screen. The second test drives the
 * main, settings and note screens into states that open dialogs, then uses shownWith to find an
 * open dialog that holds the expected views.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Every screen of the manifest inflates its layout and resumes; the dialogs the code builds inflate theirs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyManifestActivityInflatesItsLayoutAndResumes() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against a manifest read that yields few or no activities, which would let the
        // loop below pass without checking anything.
        assertTrue(activities.length > 10);
        // Robolectric hands a bound client a null binder unless told the service's: give it the real one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                Robolectric.setupService(LocationUpdatesService.class).onBind(new Intent()));
        // Failures are collected rather than asserted at once, so one broken screen does not hide
        // the others.
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                Intent intent = new Intent().setClassName(app, info.name);
                Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                        .setup().get();
                // Runs main-looper tasks posted during setup, such as fragment commits or service
                // connection callbacks, before the content is inspected.
                ShadowLooper.idleMainLooper();
                ViewGroup content = a.findViewById(android.R.id.content);
                if (content.getChildCount() == 0) failures.add(info.name + ": empty content");
                // The monitor reports the last stage reached, so an activity that finishes itself
                // during setup shows a stage other than RESUMED.
                Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a);
                if (stage != Stage.RESUMED) failures.add(info.name + ": " + stage);
            } catch (Throwable t) {
                failures.add(info.name + ": " + t);
            }
        }
        // Comparing with an empty list puts every collected message into the assertion's failure
        // output.
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void dialogsTheCodeBuildsInflate() {
        // Main screen on a device whose sensors cannot register: the consent partners dialog (consent
        // still unknown) and the no-sensor dialog open; the QR button opens the QR dialog.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Making sensor listener registration fail puts the main screen on its no-sensor path.
        shadowOf(sm).setForceListenersToFail(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shownWith(R.id.btpads, R.id.btnpads, R.id.text3, R.id.text4);
        shownWith(R.id.btFindDirClock, R.id.btok);
        main.findViewById(R.id.btQRCode).performClick();
        shownWith(R.id.btnothank, R.id.btok);

        // Settings: the rate entry opens the rate dialog.
        Activity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // Lets the preference fragment's transaction commit, so findFragmentById can find it.
        ShadowLooper.idleMainLooper();
        Preference rate = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("rate");
        rate.getOnPreferenceClickListener().onPreferenceClick(rate);
        shownWith(R.id.btok, R.id.btdislike, R.id.btnothank);

        // Note form: focusing the date field opens the calendar dialog.
        Activity note = Robolectric.buildActivity(AddNoteActivity.class).setup().get();
        note.findViewById(R.id.dateEditText).requestFocus();
        shownWith(R.id.calendarView);
    }

    /**
     * Returns the first dialog that is still showing and whose view tree contains every given id.
     * getShownDialogs also keeps dialogs that have since been dismissed, hence the isShowing
     * check. Because the &= loop needs every id, a dialog that lacks any one of them is skipped,
     * and with no ids any showing dialog matches.
     */
    private static Dialog shownWith(int... ids) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            boolean all = true;
            for (int id : ids) all &= d.findViewById(id) != null;
            if (all) return d;
        }
        // Asserting that null is non-null always fails, so this reports the message when no open
        // dialog matched.
        assertNotNull("no open dialog holds all of the views", null);
        return null;
    }
}
