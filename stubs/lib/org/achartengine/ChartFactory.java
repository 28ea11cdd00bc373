/* Stand-in for achartengine's ChartFactory: makes the views of bar and scatter charts. */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart.Type;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	/**
	 * The type argument is ignored here, so STACKED and DEFAULT bars are drawn alike; achartengine
	 * hands the type to the BarChart it builds and rejects a dataset and renderer that differ in
	 * series count.
	 */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, Type type) {
		return new GraphicalView(context, dataset, renderer, true);
	}

	public static GraphicalView getScatterChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, false);
	}
}
