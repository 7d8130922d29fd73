/*
 * Gets fixes from the fused location provider and republishes each as a local
 * ACTION_LOCATION_BROADCAST carrying the Location under EXTRA_LOCATION. Clients bind through
 * LocalBinder and call requestLocationUpdates, which also starts the service so it keeps running
 * once they unbind. When the last client unbinds while the LocationUtils flag says updates are on,
 * the service moves to the foreground with an ongoing notification, and a new binding takes it out
 * again. The notification's cancel action starts the service with EXTRA_STARTED_FROM_NOTIFICATION,
 * which removes updates and stops it.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationUpdatesService extends Service {

    /**
     * ClockActivity's receiver filters on this action and reads the location from EXTRA_LOCATION.
     */
    static final String ACTION_LOCATION_BROADCAST = "com.elnorix.dara.compass.broadcast";

    static final String EXTRA_LOCATION = "com.elnorix.dara.compass.location";

    /**
     * Set only on the intent behind the notification's cancel action; onStartCommand checks it.
     */
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = "com.elnorix.dara.compass.started_from_notification";

    private static final String TAG = LocationUpdatesService.class.getSimpleName();
    private static final String CHANNEL_ID = "channel_01";
    /**
     * One fixed id, so each notify and startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 123456789;
    private final IBinder binder = new LocalBinder();
    /**
     * Set by any configuration change and cleared by the next bind or rebind; while set, onUnbind
     * does not go to the foreground.
     */
    private boolean changingConfiguration = false;
    private NotificationManager notificationManager;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Handler serviceHandler;
    /**
     * Filled asynchronously by fetchLastLocation and then by each new fix; it supplies the
     * notification text.
     */
    private Location lastLocation;

    @Override
    public void onCreate() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location of each delivered batch is passed on.
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // Built here because requestLocationUpdates passes this request to the provider.
        createLocationRequest();
        fetchLastLocation();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the channel again with the same id is a no-op,
        // and buildNotification sets the channel id only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // A plain start from requestLocationUpdates leaves everything as it is; the start from the
        // notification's cancel action removes updates and stops the service.
        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        // A bound client is visible, so the foreground notification is removed.
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");
        // Stay in the foreground while updates are requested and no client is bound.
        if (!changingConfiguration && LocationUtils
                .isRequestingLocationUpdates(this)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Returning true makes later bindings arrive in onRebind, which also leaves the
        // foreground.
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops pending messages, then quits the HandlerThread started in onCreate.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quit();
    }

    public void requestLocationUpdates() {
        LocationUtils.setRequestingLocationUpdates(this, true);
        // Starting the service, not only binding to it, keeps it alive after the last client
        // unbinds, which onUnbind relies on to stay in the foreground.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without a permission nothing is requested, so the flag and the service are dropped.
                LocationUtils.setRequestingLocationUpdates(this, false);
                stopSelf();
                return;
            }
            // Callbacks arrive on the calling thread's looper, the main thread for calls made from
            // ClockActivity.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback, Looper.myLooper());
        } catch (Exception e) {
            // Any failure to request clears the flag, so onUnbind does not go to the foreground.
            LocationUtils.setRequestingLocationUpdates(this, false);
        }
    }

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            LocationUtils.setRequestingLocationUpdates(this, false);
            // stopSelf ends the started state; the service is destroyed once no client is bound
            // either.
            stopSelf();
        } catch (SecurityException unlikely) {
            // The flag goes back to true because the callback is still registered.
            LocationUtils.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, LocationUpdatesService.class);
        String text = LocationUtils.getLocationText(lastLocation);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent servicePendingIntent;
        PendingIntent activityPendingIntent;

        // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from API 31.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent of each kind and
        // refreshes its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            servicePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            activityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            servicePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            activityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // One action opens MainActivity; the other sends the cancel intent back to this service.
        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.ic_launch, getString(R.string.app_name),
                        activityPendingIntent)
                .addAction(R.drawable.ic_cancel, getString(R.string.remove_location_updates),
                        servicePendingIntent)
                .setContentText(text)
                .setContentTitle(LocationUtils.getLocationTitle(this))
                .setOngoing(true)

                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.compass)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    private void fetchLastLocation() {
        try {
            // The result arrives later on the completion listener, so lastLocation may still be
            // null when the first notification is built.
            fusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                lastLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void onNewLocation(Location location) {
        Log.i(TAG, "New location: " + location);

        lastLocation = location;
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The notification text is refreshed only while the service is in the foreground;
        // otherwise no notification is shown.
        if (isServiceRunningInForeground(this)) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for fixes about every 30 seconds at high accuracy, and accepts fixes requested by
        // other apps as often as every 15 seconds.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(15000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public class LocalBinder extends Binder {
        /**
         * Clients run in the same process, so the binder they receive gives them this service
         * object.
         */
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    public boolean isServiceRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Scans running services for this class name and reports whether any such entry is in the
        // foreground; from API 26 getRunningServices returns only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
