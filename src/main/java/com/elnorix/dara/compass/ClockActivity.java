/*
 * Shows a northern or southern instruction chosen from the latitude of the shared
 * MainActivity.currentLocation, on a background colored from the "bg_color" preference. When no
 * location is stored yet, onCreate checks fine-location permission and either asks for it or calls
 * the bound LocationUpdatesService. LocationReceiver copies each broadcast location into
 * MainActivity.currentLocation and redraws the text on the UI thread. onPause asks the service to
 * remove updates and unregisters the receiver, while onResume registers it again and redraws from
 * the stored location.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows a hemisphere-dependent instruction. Binds to LocationUpdatesService between onStart and
 * onStop, and listens for its location broadcasts between onResume and onPause.
 */
public class ClockActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; the same instance has to reach registerReceiver in onResume and
     * unregisterReceiver in onPause, since unregistering matches by object.
     */
    private LocationReceiver locationReceiver;
    /**
     * Set only in serviceConnection; it stays null until the binding connects and again after a
     * disconnect, which is why onPause checks it before removing updates.
     */
    private LocationUpdatesService locationService = null;
    private boolean serviceBound = false;

    /**
     * locationService stays null until onServiceConnected runs, so a call made before binding
     * completes is caught and logged; onServiceConnected then makes the request. The interval and
     * distance arguments are not passed to the service.
     */
    private void requestLocationUpdates(int updateInterval, float updateDistance) {
        try {
            locationService.requestLocationUpdates();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service returns its in-process LocalBinder, so the cast succeeds and getService
            // hands back the running service object itself.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            // The request made in onCreate came before the binding, so it is made again here.
            if (MainActivity.currentLocation == null) requestLocationUpdates(5 * 1000, 30);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, onPause skips removing updates and requestLocationUpdates only logs the
            // caught NullPointerException.
            locationService = null;
        }
    };

    /**
     * Must run after setContentView: both lookups need the inflated layout, and
     * applyBackgroundColor would throw if R.id.bg were not found.
     */
    private void initViews() {
        instructionView = (TextView) findViewById(R.id.txtinstr);
        applyBackgroundColor(PreferenceManager.getDefaultSharedPreferences(this));
    }

    // The instruction depends on the hemisphere of the last known location.
    private void updateInstruction() {
        if (instructionView != null) {
            // Latitude above 0 selects the northern text and below 0 the southern one; a latitude
            // of exactly 0.0, or no location at all, clears the text. For example -33.9 gives
            // directmapinstrS.
            if (MainActivity.currentLocation != null && MainActivity.currentLocation.getLatitude() > 0) {
                this.instructionView.setText(getString(R.string.directmapinstrN));
            } else {
                if (MainActivity.currentLocation != null && MainActivity.currentLocation.getLatitude() < 0) {
                    this.instructionView.setText(getString(R.string.directmapinstrS));
                } else {
                    this.instructionView.setText("");
                }
            }
        }
    }
    private void applyBackgroundColor(SharedPreferences preferences) {
        int firstColor = preferences.getInt("bg_color", Color.BLACK);
        ConstraintLayout bgLayout = (ConstraintLayout) findViewById(R.id.bg);
        // The stored int goes to hex and is parsed back: an opaque color 0xFF336699 becomes
        // "#ff336699", which parses to the same value, and the default Color.BLACK gives
        // "#ff000000".
        bgLayout.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(firstColor)));
    }
    private TextView instructionView;

    /**
     * Request code 2 is the one onRequestPermissionsResult checks; the interval and distance are
     * only passed through to requestLocationUpdates.
     */
    private void checkPermissionAndRequest(final int updateInterval,
                                           final float updateDistance) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            requestLocationUpdates(updateInterval, updateDistance);
        }
    }

    private void updateInstructionOnUi() {
        // runOnUiThread runs the update at once when already on the UI thread and otherwise posts
        // it there, so the receiver and the lifecycle calls share one path.
        runOnUiThread(this::updateInstruction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationReceiver = new LocationReceiver();
        setContentView(R.layout.activity_dclock);
        initViews();
        // When a location is already stored nothing is requested here; onResume then shows the
        // instruction for it directly.
        if (MainActivity.currentLocation == null) checkPermissionAndRequest(5 * 1000,30);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationService != null) {
            // Updates stop while the activity is paused; onCreate and onServiceConnected request
            // them again only while MainActivity.currentLocation is still null.
            locationService.removeLocationUpdates();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // An empty grantResults, as when the dialog is dismissed, counts as denial and closes
            // the activity. On a grant the check is repeated, now takes its else branch, and
            // requests updates.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAndRequest(5 * 1000,30);
                return;
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_LOCATION_BROADCAST));
        // Broadcasts sent while paused were not received, so the text is redrawn from whatever
        // location is stored now.
        updateInstructionOnUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // serviceBound tells onStop whether there is a binding to release, connected or not.
        serviceBound = bindService(new Intent(this, LocationUpdatesService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            // An intent without the location extra is ignored, leaving the stored location and the
            // text unchanged.
            if (location != null) {
                MainActivity.currentLocation = location;
                updateInstructionOnUi();
            }
        }
    }
}
