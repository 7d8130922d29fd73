/*
 * Follows the device position through the GPS and network providers and hands each fix to one
 * LocationCallback with a speed estimate and the prior fix. start checks which providers are on,
 * registers or removes the two listeners and arms a one-shot timer. A listener update cancels that
 * timer; otherwise InitialFixTask reports the freshest cached fix. The listeners and the task
 * share callback, speed and lastLocation, so each callback gets the values from before the current
 * fix.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;

class LocationTracker {

	private LocationManager locationManager;
	private Timer timer;
	private LocationCallback callback;
	/**
	 * Set again on each start; InitialFixTask reads both flags to pick which providers to query
	 * for a cached fix.
	 */
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	/**
	 * The previous listener fix and the baseline for the speed estimate; null until a listener
	 * first fires.
	 */
	private Location lastLocation = null;
	/**
	 * Meters per second; stays 0 until two listener fixes exist or a GPS fix carries its own
	 * speed.
	 */
	private float speed = 0;
	
	/**
	 * minTime is in milliseconds and is also the fallback delay, while minDistance is in meters;
	 * calling start again replaces the callback and the update rates.
	 */
	public void start(Context context, LocationCallback locationCallback, int minTime, float minDistance) {
		callback = locationCallback;

		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// With no provider enabled, nothing is registered and no timer is armed.
		if (!gpsEnabled && !networkEnabled) {
			return;
		}
		
		if (gpsEnabled && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {	
			// A minDistance of 500 or more unregisters instead: 10 registers the listener, while
			// 500 removes it.
			if (minDistance < 500) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
			}
			else {
				locationManager.removeUpdates(gpsListener);	
			}
		}
		
		if (networkEnabled && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (minDistance < 500) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
			}
			else {
				locationManager.removeUpdates(networkListener);
			}
		}
		
		// The fallback runs once after minTime ms; the first real update or the next start cancels it.
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(new InitialFixTask(), minTime);
	}
	
	
	private final LocationListener gpsListener = new LocationListener()
	{
		public void onLocationChanged(final Location location)
		{
			try{
				// Stops the fallback from reporting a cached fix after a live one has arrived.
				timer.cancel();
				// Called before speed and lastLocation change, so it gets the values from the
				// previous fix.
				callback.onLocationUpdate(location, speed, lastLocation);
				if (lastLocation != null) {
					// The millisecond difference in seconds: 1500 ms gives 1.5.
					float timeDiff = (location.getTime() - lastLocation.getTime()) / 1000f;
					// Average speed between fixes: 30 m covered in 1.5 s gives 20 m/s.
					speed = lastLocation.distanceTo(location)/ timeDiff;
				}
				// A speed carried by the fix replaces the computed one.
				if (location.hasSpeed()) {
					speed = location.getSpeed();	
				}
				lastLocation = location;
				
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onProviderDisabled(String provider)
		{  
			
		}
		
		public void onProviderEnabled(String provider)
		{
			
		}
		
		public void onStatusChanged(String provider, int status,
                Bundle extras)
		{
			
		}  
	};
    
	private final LocationListener networkListener = new LocationListener()
	{
		public void onLocationChanged(final Location location)
		{
			try{
				// Same steps as the GPS listener, but the fix's own speed is not used.
				timer.cancel();
				callback.onLocationUpdate(location, speed, lastLocation);
				if (lastLocation != null) {
					float timeDiff = (location.getTime() - lastLocation.getTime()) / 1000f;
					speed = lastLocation.distanceTo(location)/ timeDiff;
				}
				lastLocation = location;
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onProviderDisabled(String provider)
		{  
			
		}
		
		public void onProviderEnabled(String provider)
		{
			
		}
		
		public void onStatusChanged(String provider, int status,
                Bundle extras)
		{
			
		}  
	};
    
	/**
	 * location is null when the fallback found no cached fix.
	 */
	abstract public static class LocationCallback {
		public abstract void onLocationUpdate(Location location, float speed, Location lastLocation);
	}
	
	 // Reports the newest last known location when no update arrived before the timer fired
	 class InitialFixTask extends TimerTask
	 {
		 @Override
		 @SuppressLint("MissingPermission")
		 public void run()
		 {   
			// Runs on the Timer's background thread.
			try {
				Location gpsLocation = null;
				Location networkLocation = null;
				if (gpsEnabled) {
					gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
				}
				if (networkEnabled) {
					networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	
				}
				if (gpsLocation != null && networkLocation != null) {
					// The comparison is strict, so with equal fix times the network fix wins.
					if (gpsLocation.getTime() > networkLocation.getTime()) {
						callback.onLocationUpdate(gpsLocation, speed, lastLocation);
					}
					else {
						callback.onLocationUpdate(networkLocation, speed, lastLocation);
					}
				}
				else if (gpsLocation != null) {
					callback.onLocationUpdate(gpsLocation, speed, lastLocation);
				}
				else if (networkLocation != null) {
					callback.onLocationUpdate(networkLocation, speed, lastLocation);
				}
				else {
					callback.onLocationUpdate(null, speed, lastLocation);
				}
		
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		 }  
	  }   
    
}
