/*
 * Shows the titles from the headlines string array, one simple list row each, and passes a tapped
 * row's position to the listener set on it. With no listener set, taps do nothing.
 */
package com.welvano.mptool;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvano.R;

/**
 * The list of article titles. A tap hands the position to the listener, which opens the article.
 */
public class HeadlinesFragment extends ListFragment {
	/**
	 * Null until setOnHeadlineSelectedListener is called. It can be replaced, or cleared with
	 * null, at any time.
	 */
	private OnHeadlineSelectedListener mCallback = null;

	public interface OnHeadlineSelectedListener {
		public void onHeadlineSelected(int index);
	}

	public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener listener) {
		mCallback = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.headlines)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mCallback != null)
			mCallback.onHeadlineSelected(position);
	}
}
