/* Stand-in for the Mapbar maps library's MyLocationOverlay: takes the last known GPS or network
 * location when enabled, runs the first-fix runnables once there is one, and draws it as a dot. */
package com.mapbar.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private final Context context;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(0xff1e90ff);
	}

	/** Looks up the last known fix; returns false if there is no location service. */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// no such provider
			}
		}
		if (best != null) {
			lastFix = best;
			runFirstFixRunnables();
			mapView.update();
		}
		return true;
	}

	public void disableMyLocation() {
	}

	/** Runs the runnable now if there is a fix (returning true), else once the first fix arrives. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runOnUiThread(runnable);
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (!shadow && me != null) {
			Point pt = mapView.getProjection().toPixels(me, null);
			canvas.drawCircle(pt.x, pt.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
		}
	}

	private void runFirstFixRunnables() {
		List<Runnable> runnables = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable r : runnables) {
			runOnUiThread(r);
		}
	}

	private static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
