/* Stand-in for achartengine's GraphicalView: a View that plainly draws an XY chart (background,
 * grid, axes, labels, titles, and the bars or points of its dataset) with the ranges and colours
 * its renderer holds; a drag pans the axes the renderer allows to pan. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final boolean bars;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// The plot area and ranges of the last drawing, used to turn a drag into a pan.
	private float left, top, right, bottom;
	private double xMin, xMax, yMin, yMax;
	private float lastX, lastY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			boolean bars) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.bars = bars;
	}

	public void repaint() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = renderer;
		int w = getWidth(), h = getHeight();
		float labelSize = r.getLabelsTextSize(), axisSize = r.getAxisTitleTextSize();
		boolean legend = r.isShowLegend() && dataset.getSeriesCount() > 0;
		left = axisSize * 1.5f + labelSize * 3;
		top = (isEmpty(r.getChartTitle()) ? 0 : r.getChartTitleTextSize() * 1.5f) + labelSize;
		right = w - labelSize * 2;
		bottom = h - labelSize * 1.5f - axisSize * 1.5f - (legend ? r.getLegendTextSize() * 1.5f : 0);
		if (r.isApplyBackgroundColor()) {
			canvas.drawColor(r.getMarginsColor());
		}
		if (right <= left || bottom <= top) {
			return;
		}
		computeRanges();
		paint.setStyle(Paint.Style.FILL);
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// grid and axis labels
		paint.setTextSize(labelSize);
		// The axis is cut into exactly that many equal steps, so labels can land on uneven values
		// such as 3.3; achartengine picks rounded tick values near that count instead.
		int nx = Math.max(1, r.getXLabels()), ny = Math.max(1, r.getYLabels());
		for (int i = 0; i <= nx; i++) {
			double v = xMin + i * (xMax - xMin) / nx;
			float px = toX(v);
			if (r.isShowGrid()) {
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(px, top, px, bottom, paint);
			}
			paint.setColor(r.getLabelsColor());
			paint.setTextAlign(r.getXLabelsAlign());
			canvas.drawText(label(v), px, bottom + labelSize * 1.2f, paint);
		}
		for (int i = 0; i <= ny; i++) {
			double v = yMin + i * (yMax - yMin) / ny;
			float py = toY(v);
			if (r.isShowGrid()) {
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(left, py, right, py, paint);
			}
			paint.setColor(r.getLabelsColor());
			Align align = r.getYLabelsAlign();
			paint.setTextAlign(align);
			float lx = align == Align.LEFT ? left + 4 : align == Align.RIGHT ? left - 4 : left - labelSize;
			canvas.drawText(label(v), lx, py - 2, paint);
		}
		paint.setColor(r.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// data
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = seriesRenderer(s);
			paint.setColor(sr.getColor());
			// Each series centres its bars on the same x, so a later series covers earlier ones,
			// whereas achartengine's DEFAULT bar chart puts the series side by side.
			if (bars) {
				float unit = (float) ((right - left) / (xMax - xMin));
				float half = Math.max(1f, (float) (unit / (1 + r.getBarSpacing()))) / 2;
				float base = toY(Math.max(yMin, Math.min(0, yMax)));
				for (int i = 0; i < series.getItemCount(); i++) {
					float px = toX(series.getX(i)), py = toY(series.getY(i));
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(px - half, Math.min(py, base), px + half, Math.max(py, base), paint);
					drawValue(canvas, sr, series.getY(i), px, py);
				}
			} else {
				for (int i = 0; i < series.getItemCount(); i++) {
					float px = toX(series.getX(i)), py = toY(series.getY(i));
					drawPoint(canvas, sr, px, py, r.getPointSize());
					drawValue(canvas, sr, series.getY(i), px, py);
				}
			}
		}
		canvas.restore();

		// titles and legend
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(r.getLabelsColor());
		paint.setTextAlign(Align.CENTER);
		if (!isEmpty(r.getChartTitle())) {
			paint.setTextSize(r.getChartTitleTextSize());
			canvas.drawText(r.getChartTitle(), w / 2f, r.getChartTitleTextSize() * 1.2f, paint);
		}
		paint.setTextSize(axisSize);
		if (!isEmpty(r.getXTitle())) {
			canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + labelSize * 1.5f + axisSize * 1.2f, paint);
		}
		if (!isEmpty(r.getYTitle())) {
			canvas.save();
			canvas.rotate(-90, axisSize, (top + bottom) / 2);
			canvas.drawText(r.getYTitle(), axisSize, (top + bottom) / 2, paint);
			canvas.restore();
		}
		if (legend) {
			float size = r.getLegendTextSize(), x = left, y = h - size * 0.4f;
			paint.setTextSize(size);
			paint.setTextAlign(Align.LEFT);
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				String title = dataset.getSeriesAt(s).getTitle();
				paint.setColor(seriesRenderer(s).getColor());
				canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, paint);
				paint.setColor(r.getLabelsColor());
				canvas.drawText(title == null ? "" : title, x + size, y, paint);
				x += size * 2 + paint.measureText(title == null ? "" : title);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!renderer.isPanXEnabled() && !renderer.isPanYEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (right > left && bottom > top) {
				if (renderer.isPanXEnabled()) {
					double dx = (lastX - event.getX()) * (xMax - xMin) / (right - left);
					renderer.setXAxisMin(xMin + dx);
					renderer.setXAxisMax(xMax + dx);
				}
				if (renderer.isPanYEnabled()) {
					double dy = (event.getY() - lastY) * (yMax - yMin) / (bottom - top);
					renderer.setYAxisMin(yMin + dy);
					renderer.setYAxisMax(yMax + dy);
				}
				computeRanges();
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		default:
			return true;
		}
	}

	/** The renderer's axis ranges; a range it does not set comes from the data. */
	private void computeRanges() {
		double dxMin = Double.MAX_VALUE, dxMax = -Double.MAX_VALUE, dyMin = Double.MAX_VALUE, dyMax = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				dxMin = Math.min(dxMin, series.getX(i));
				dxMax = Math.max(dxMax, series.getX(i));
				dyMin = Math.min(dyMin, series.getY(i));
				dyMax = Math.max(dyMax, series.getY(i));
			}
		}
		if (dxMin > dxMax) {
			dxMin = dyMin = 0;
			dxMax = dyMax = 1;
		}
		xMin = Double.isNaN(renderer.getXAxisMin()) ? dxMin : renderer.getXAxisMin();
		xMax = Double.isNaN(renderer.getXAxisMax()) ? dxMax : renderer.getXAxisMax();
		yMin = Double.isNaN(renderer.getYAxisMin()) ? dyMin : renderer.getYAxisMin();
		yMax = Double.isNaN(renderer.getYAxisMax()) ? dyMax : renderer.getYAxisMax();
		if (!(xMax > xMin)) {
			xMax = xMin + 1;
		}
		if (!(yMax > yMin)) {
			yMax = yMin + 1;
		}
	}

	private float toX(double x) {
		return (float) (left + (x - xMin) * (right - left) / (xMax - xMin));
	}

	private float toY(double y) {
		return (float) (bottom - (y - yMin) * (bottom - top) / (yMax - yMin));
	}

	/**
	 * A series without a renderer of its own borrows the last renderer, or a new blue one when
	 * there is none; achartengine's factory does not accept such a mismatch.
	 */
	private SimpleSeriesRenderer seriesRenderer(int index) {
		int count = renderer.getSeriesRendererCount();
		return count == 0 ? new SimpleSeriesRenderer() : renderer.getSeriesRendererAt(Math.min(index, count - 1));
	}

	private void drawPoint(Canvas canvas, SimpleSeriesRenderer sr, float x, float y, float size) {
		PointStyle style = PointStyle.POINT;
		boolean fill = true;
		if (sr instanceof XYSeriesRenderer) {
			style = ((XYSeriesRenderer) sr).getPointStyle();
			fill = ((XYSeriesRenderer) sr).isFillPoints();
		}
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		Path path = new Path();
		switch (style) {
		case X:
			canvas.drawLine(x - size, y - size, x + size, y + size, paint);
			canvas.drawLine(x - size, y + size, x + size, y - size, paint);
			return;
		case CIRCLE:
			canvas.drawCircle(x, y, size, paint);
			return;
		case SQUARE:
			canvas.drawRect(x - size, y - size, x + size, y + size, paint);
			return;
		case TRIANGLE:
			path.moveTo(x, y - size);
			path.lineTo(x + size, y + size);
			path.lineTo(x - size, y + size);
			break;
		case DIAMOND:
			path.moveTo(x, y - size);
			path.lineTo(x + size, y);
			path.lineTo(x, y + size);
			path.lineTo(x - size, y);
			break;
		default:
			canvas.drawPoint(x, y, paint);
			return;
		}
		path.close();
		canvas.drawPath(path, paint);
	}

	private void drawValue(Canvas canvas, SimpleSeriesRenderer sr, double value, float x, float y) {
		if (sr.isDisplayChartValues()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(renderer.getLabelsTextSize());
			canvas.drawText(label(value), x, y - 4, paint);
		}
	}

	private static String label(double v) {
		if (Math.abs(v - Math.rint(v)) < 1e-6) {
			return String.valueOf((long) Math.rint(v));
		}
		return String.format("%.1f", v);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
