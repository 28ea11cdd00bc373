/* Stand-in for the Mapbar maps library's Projection: converts between GeoPoints and the pixels of
 * a MapView. */
package com.mapbar.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Stores the screen pixel of the point in out (a new Point if out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
