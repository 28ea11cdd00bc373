/* Stand-in for the Mapbar maps library's MapView: a plain map without tiles. It keeps a centre and
 * a zoom level, projects GeoPoints with a Web Mercator projection, draws its overlays in order
 * and offers a tap to its overlays, top-most first. An API key attribute in a layout is not needed
 * and is ignored. */
package com.mapbar.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 18;

	private final List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay overlay) {
			overlay.attachedView = MapView.this;
			update();
			return super.add(overlay);
		}

		@Override
		public void add(int index, Overlay overlay) {
			overlay.attachedView = MapView.this;
			update();
			super.add(index, overlay);
		}
	};
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
			double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
			double lon = wx / worldSize() * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}
	};
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 10;
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		update();
	}

	void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			update();
		}
	}

	/** Redraws from any thread. */
	void update() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffede9e1);
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : snapshot) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : snapshot) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Only a lifted finger is handled here: it becomes a tap at that spot, offered to the overlays
	 * from the top down. A drag does not move the map in this stub, unlike the library's MapView,
	 * which scrolls the map under a drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
			for (int i = snapshot.size() - 1; i >= 0; i--) {
				if (snapshot.get(i).onTap(p, this)) {
					break;
				}
			}
			performClick();
		}
		return isClickable();
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double worldX(int lonE6) {
		return (lonE6 / 1e6 + 180) / 360 * worldSize();
	}

	private double worldY(int latE6) {
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latE6 / 1e6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}
}
