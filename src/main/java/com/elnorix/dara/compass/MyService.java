/*
 * Draws a full-screen, translucent system overlay from R.layout.overlay for as long as the service
 * lives. A static flag tells other code whether it is running. onCreate builds the window
 * parameters, applies the alpha and the "checkbox_autodim" preference, then adds the view.
 * onDestroy removes the view and clears the flag. onStartCommand returns START_STICKY, so the
 * system restarts the service after killing it.
 */
package com.elnorix.dara.compass;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class MyService extends Service{
    /**
     * Static, so isRunning reflects the last instance created or destroyed in the process. It
     * becomes true even when addView failed.
     */
    private static boolean running = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;

    @Override
    public void onCreate() {
        super.onCreate();
        View view;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));


        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let touches and key input pass through to the
        // windows beneath the overlay.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

        // Must run after layoutParams exists, because both helpers write into it, and before
        // addView uses it.
        setOverlayAlpha(0.8f);
        applyAutoDim(preferences.getBoolean("checkbox_autodim", true));

            view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay, null);
        try {
            // addView can throw, e.g. when this window type is not permitted. The exception is
            // printed and the service keeps running without a visible overlay.
            windowManager.addView(view, layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
            overlayView = view;
        running = true;
    }

    private void applyAutoDim(boolean checked) {
        if (Build.VERSION.SDK_INT >= 15) {
            if (checked) {
                layoutParams.buttonBrightness = 0f;
            } else
                layoutParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    public static boolean isRunning() {
        return running;
    }

    private void setOverlayAlpha(float alpha){
        layoutParams.alpha = alpha;
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Guarded because onCreate may not have completed; removeView errors are printed rather
        // than thrown.
        if(windowManager != null && overlayView != null)
            try {
                windowManager.removeView(overlayView);
            }catch (Exception e){e.printStackTrace();}

        // stopForeground(true) also removes any notification posted through startForeground.
        stopForegroundNotification();
        running = false;
        super.onDestroy();
    }
}
