/* Stand-in for the Mapbar maps library's Overlay: something a MapView draws over the map and
 * offers taps to. */
package com.mapbar.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {
	/** The map this overlay was added to or last drawn on. */
	MapView attachedView;

	/** Called twice per frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true if the tap was handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Draws the drawable with its bounds offset to (x, y); the shadow pass draws nothing. */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow || drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
