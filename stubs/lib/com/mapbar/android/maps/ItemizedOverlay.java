/* Stand-in for the Mapbar maps library's ItemizedOverlay: draws a marker at each item's point and
 * passes a tap on a marker to onTap(int). Subclasses supply the items through size() and
 * createItem(int), and call populate() after every change. */
package com.mapbar.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable's bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	/** Sets the bounds so the drawable's centre sits on the point. */
	protected static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Re-reads the items from createItem(0 .. size() - 1) and redraws the map. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
		if (focus != null && !items.contains(focus)) {
			focus = null;
		}
		if (attachedView != null) {
			attachedView.update();
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		focus = item;
		if (attachedView != null) {
			attachedView.update();
		}
	}

	public Item getFocus() {
		return focus;
	}

	/** Called when the marker of item index is tapped; returns true if handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Whether (hitX, hitY), relative to the item's point, falls on its marker. */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker != null && marker.getBounds().contains(hitX, hitY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		attachedView = mapView;
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), pt);
			drawAt(canvas, markerOf(item), pt.x, pt.y, shadow);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		attachedView = mapView;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pt = new Point();
		// The last item is drawn on top, so it is tested first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), pt);
			if (hitTest(item, markerOf(item), tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
