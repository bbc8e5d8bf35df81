package com.welvano.mptool;

import android.view.View;

/**
 * A click listener that calls onSevenClick on every seventh click.
 */
public abstract class SevenClickListener implements View.OnClickListener {
	private int mClickCount = 0;

	@Override
	public void onClick(View v) {
		mClickCount++;
		if (mClickCount == 7) {
			mClickCount = 0;
			onSevenClick(v);
		}
	}

	public abstract void onSevenClick(View v);
}
