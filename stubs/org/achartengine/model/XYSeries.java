/*
 * Stand-in for the achartengine charting library, which no package registry here serves: a small
 * replacement with only the members this app calls.
 */
package org.achartengine.model;

import java.util.SortedMap;
import java.util.TreeMap;

/** Points kept in x order. */
public class XYSeries {
	private final TreeMap<Double, Double> mPoints = new TreeMap<Double, Double>();

	/** The title is not drawn: the chart shows no legend. */
	public XYSeries(String title) {
	}

	public void add(double x, double y) {
		mPoints.put(x, y);
	}

	/**
	 * The points with x from start to stop, and beforeAfterPoints more on each side where the
	 * series has them.
	 */
	public SortedMap<Double, Double> getRange(double start, double stop, int beforeAfterPoints) {
		Double from = mPoints.ceilingKey(start);
		Double to = mPoints.floorKey(stop);
		if (from == null || to == null || from > to)
			return new TreeMap<Double, Double>();
		for (int i = 0; i < beforeAfterPoints && mPoints.lowerKey(from) != null; i++)
			from = mPoints.lowerKey(from);
		for (int i = 0; i < beforeAfterPoints && mPoints.higherKey(to) != null; i++)
			to = mPoints.higherKey(to);
		return new TreeMap<Double, Double>(mPoints.subMap(from, true, to, true));
	}
}
