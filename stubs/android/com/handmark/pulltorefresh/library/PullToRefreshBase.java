// Stand-in for the com.handmark.pulltorefresh library, written for this app's callers: a wrapper
// holding the real scrolling view, which turns a vertical drag at its start or end into a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** A drag longer than this, starting with the view at its start (down) or end (up), is a pull. */
	private static final int PULL_THRESHOLD_DP = 40;
	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	private final T mRefreshableView;
	private final ProgressBar mIndicator;
	private final float mThreshold;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing;
	private float mDownY;
	private int mPull = PULL_NONE;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
		// The inner view is built from the same attributes (list/grid settings such as numColumns);
		// the wrapper keeps the id, visibility and padding.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.NO_ID);
		mRefreshableView.setVisibility(View.VISIBLE);
		mRefreshableView.setPadding(0, 0, 0, 0);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicator = new ProgressBar(context);
		mIndicator.setVisibility(View.GONE);
		addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the inner view cannot scroll further in the direction (-1 up, 1 down). */
	protected boolean isAtEdge(int direction) {
		return !mRefreshableView.canScrollVertically(direction);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/**
	 * Shows the refreshing state and calls the listener as a pull-down would; does nothing while a
	 * refresh is already running. doScroll (scrolling to the indicator) has no effect here.
	 */
	public void setRefreshing(boolean doScroll) {
		startRefresh(false);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mIndicator.setVisibility(View.GONE);
	}

	private void startRefresh(boolean atEnd) {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		mIndicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | (atEnd ? Gravity.BOTTOM : Gravity.TOP)));
		mIndicator.setVisibility(View.VISIBLE);
		if (mOnRefreshListener2 != null) {
			if (atEnd) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		} else if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** Follows a gesture; returns true once it has become a pull, which refreshes on release. */
	private boolean trackPull(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (mPull == PULL_NONE && !mRefreshing && Math.abs(dy) > mThreshold) {
				if (dy > 0 && isAtEdge(-1)) {
					mPull = PULL_DOWN;
				} else if (dy < 0 && isAtEdge(1)) {
					mPull = PULL_UP;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			int pull = mPull;
			mPull = PULL_NONE;
			if (pull != PULL_NONE) {
				startRefresh(pull == PULL_UP);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPull = PULL_NONE;
			break;
		}
		return mPull != PULL_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return trackPull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (trackPull(event)) {
			return true;
		}
		// Keeps receiving the gesture when no child took it, so a pull over an empty list works.
		return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}
}
