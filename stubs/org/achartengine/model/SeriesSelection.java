/*
 * Stand-in for the achartengine charting library, which no package registry here serves: a small
 * replacement with only the members this app calls.
 */
package org.achartengine.model;

/** A point of a series that a touch picked. */
public class SeriesSelection {
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(double xValue, double value) {
		mXValue = xValue;
		mValue = value;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
