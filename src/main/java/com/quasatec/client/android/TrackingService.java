/*
 * Runs as a started, unbound service that listens to the GPS provider for as long as it lives.
 * Each location fix is sent out as an ordered ACTION_GPS_LOCATION broadcast. GPS status events are
 * turned into ACTION_GPS_STATUS broadcasts that carry a fix flag. A partial wake lock, taken in
 * onCreate and released in onDestroy, keeps the CPU running while tracking. Both listeners are
 * removed in onDestroy.
 */
package com.quasatec.client.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.quasatec.client.android.util.QuasatecUtil;

public class TrackingService extends Service {

	static final String ACTION_GPS_LOCATION = "ACTION_GPS_LOCATION";
	static final String GPS_LOCATION = "GPS_LOCATION";
	static final String ACTION_GPS_STATUS = "ACTION_GPS_STATUS";
	static final String GPS_STATUS = "GPS_STATUS";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so clients can only start and stop the service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("quasatec", "TrackingService onCreate");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(statusListener);
		// A minimum time and distance of 0 ask for every update the GPS produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("quasatec", "TrackingService onStartCommand");
		// Sticky start asks the system to recreate the service if it kills it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("quasatec", "TrackingService onDestroy");
		locationManager.removeGpsStatusListener(statusListener);
		locationManager.removeUpdates(locationListener);

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		super.onDestroy();
	}

	/**
	 * The location listener.
	 * 
	 */
	private class TheLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			if (location != null) {
				// Records the monotonic time of the fix, which the status listener compares
				// against.
				mLastLocationMillis = SystemClock.elapsedRealtime();

				lastKnownLocation = location;
				Intent intent = new Intent(ACTION_GPS_LOCATION);
				intent.putExtra(GPS_LOCATION, location);
				sendOrderedBroadcast(intent, null);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * The GPS status listener.
	 * 
	 */
	private GpsStatus.Listener statusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					isGPSFix = true;
					QuasatecUtil.playNotifyGpsSuccess(TrackingService.this);
					sendBroadcast(new Intent(ACTION_GPS_STATUS).putExtra(GPS_STATUS, isGPSFix));
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					if (lastKnownLocation != null) {
						// The fix counts as live only if the last location came within 3000 ms; a
						// location at 10000 ms and a satellite event at 12500 ms give true, and an
						// event at 13500 ms gives false.
						isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
						sendBroadcast(new Intent(ACTION_GPS_STATUS).putExtra(GPS_STATUS, isGPSFix));
					}
					break;
			}
		}
	};

	private LocationListener locationListener = new TheLocationListener();
	private LocationManager locationManager;
	private PowerManager.WakeLock wakeLock;

	private Location lastKnownLocation;
	private boolean isGPSFix;
	private long mLastLocationMillis;

}
