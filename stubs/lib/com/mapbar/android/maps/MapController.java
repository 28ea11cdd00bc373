/* Stand-in for the Mapbar maps library's MapController: moves and zooms its MapView. */
package com.mapbar.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Returns the zoom level actually set (kept within the map's range). */
	public int setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
		return mapView.getZoomLevel();
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Moves the centre to the point at once (a plain map has nothing to animate). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
