/*
 * Holds at most one item, and addOverlay swaps it in. populate then lets the base overlay read the
 * item through size and createItem. draw paints a background as wide as the wider of title and
 * snippet, with both lines inside it and its bottom edge just above the item's point.
 */
package com.quasatec.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.mapbar.android.maps.ItemizedOverlay;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.OverlayItem;
import com.quasatec.client.android.util.PixelUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one bubble above a map point, with the item's title and snippet on the given background.
 * Adding an item replaces the one shown.
 */
public class TipItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	private Drawable background;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TipItemizedOverlay(Context context, Drawable background) {
		super(background);
		this.background = background;
		paint.setColor(Color.BLACK);
		paint.setTextSize(PixelUtil.dp2px(14, context));
	}

	/**
	 * Clearing first keeps the list at one item. populate must follow every change to the items.
	 */
	public void addOverlay(OverlayItem item) {
		items.clear();
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// There is nothing to draw before the first addOverlay. Skipping the shadow pass paints
		// the bubble only once.
		if (shadow || items.isEmpty()) {
			return;
		}
		OverlayItem item = items.get(0);
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		float lineHeight = paint.getFontSpacing();
		float width = Math.max(paint.measureText(item.getTitle()), paint.measureText(item.getSnippet()));
		// The padding is half a line. Example: font spacing 20 and text 100 px wide at point (200,
		// 300) give pad 10, left 140, bottom 290, top 230 and right 260. The baselines then fall
		// at 256 and 276, starting at x 150.
		int pad = (int) (lineHeight / 2);
		int left = p.x - (int) width / 2 - pad;
		int bottom = p.y - pad;
		int top = bottom - (int) (2 * lineHeight) - 2 * pad;
		background.setBounds(left, top, left + (int) width + 2 * pad, bottom);
		background.draw(canvas);
		canvas.drawText(item.getTitle(), left + pad, top + pad + lineHeight * 0.8f, paint);
		canvas.drawText(item.getSnippet(), left + pad, top + pad + lineHeight * 1.8f, paint);
	}
}
