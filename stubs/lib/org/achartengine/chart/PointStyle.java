/* Stand-in for achartengine's PointStyle: the marker shape of a scatter chart's points. */
package org.achartengine.chart;

public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
