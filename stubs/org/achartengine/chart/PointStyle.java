/*
 * Stand-in for the achartengine charting library, which no package registry here serves: a small
 * replacement with only the members this app calls.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
