// Stand-in for the com.costum.android.widget pull-to-refresh list, written for this app's callers:
// a ListView that calls onRefresh when dragged down while already at its top.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * No header row is added, so nothing shows the pull or a running refresh; the library's list shows
 * both in a header row.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD_DP = 40;

	private final float mThreshold;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulled;
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getY() - mDownY > mThreshold && !canScrollList(-1)) {
				mPulled = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPulled && !mRefreshing && mOnRefreshListener != null) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh();
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
