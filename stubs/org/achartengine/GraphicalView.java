/*
 * Stand-in for the achartengine charting library, which no package registry here serves: a small
 * replacement with only the members this app calls. It draws a plain chart: the background, the
 * chart title and each series as a line in its renderer's colour, scaled to the axis ranges inside
 * the margins.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTouchX = -1;
	private float mTouchY = -1;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** Redraws the chart; callable from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** The chart drawn into a bitmap of the view's size. */
	public Bitmap toBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The series point nearest the last touch, if it lies within the renderer's selectable buffer
	 * and clicks are enabled; else null.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!mRenderer.isClickEnabled() || mTouchX < 0)
			return null;
		SeriesSelection nearest = null;
		double best = mRenderer.getSelectableBuffer();
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			for (Map.Entry<Double, Double> point : points(mDataset.getSeriesAt(i))) {
				double d = Math.hypot(toScreenX(point.getKey()) - mTouchX, toScreenY(point.getValue()) - mTouchY);
				if (d <= best) {
					best = d;
					nearest = new SeriesSelection(point.getKey(), point.getValue());
				}
			}
		}
		return nearest;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer.isApplyBackgroundColor())
			canvas.drawColor(mRenderer.getBackgroundColor());

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(mRenderer.getChartTitleTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		// A title longer than the view is drawn smaller, so that it fits the width.
		float titleWidth = mPaint.measureText(mRenderer.getChartTitle());
		if (titleWidth > getWidth())
			mPaint.setTextSize(mRenderer.getChartTitleTextSize() * getWidth() / titleWidth);
		canvas.drawText(mRenderer.getChartTitle(), getWidth() / 2f,
				mRenderer.getMargins()[0] + mRenderer.getChartTitleTextSize(), mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			mPaint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
			Path path = new Path();
			boolean first = true;
			for (Map.Entry<Double, Double> point : points(mDataset.getSeriesAt(i))) {
				float x = toScreenX(point.getKey());
				float y = toScreenY(point.getValue());
				if (first)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
				first = false;
			}
			canvas.drawPath(path, mPaint);
		}
	}

	private static Iterable<Map.Entry<Double, Double>> points(XYSeries series) {
		return series.getRange(-Double.MAX_VALUE, Double.MAX_VALUE, 0).entrySet();
	}

	/** The plot area lies inside the margins, below the title. */
	private float toScreenX(double x) {
		float left = mRenderer.getMargins()[1];
		float right = getWidth() - mRenderer.getMargins()[3];
		double min = mRenderer.getXAxisMin();
		return (float) (left + (x - min) / (mRenderer.getXAxisMax() - min) * (right - left));
	}

	private float toScreenY(double y) {
		float top = mRenderer.getMargins()[0] + 1.5f * mRenderer.getChartTitleTextSize();
		float bottom = getHeight() - mRenderer.getMargins()[2];
		double min = mRenderer.getYAxisMin();
		return (float) (bottom - (y - min) / (mRenderer.getYAxisMax() - min) * (bottom - top));
	}
}
