/* Stand-in for achartengine's BarChart: only its Type enum is used; GraphicalView draws the bars. */
package org.achartengine.chart;

public class BarChart {
	private BarChart() {
	}

	public enum Type {
		DEFAULT, STACKED
	}
}
