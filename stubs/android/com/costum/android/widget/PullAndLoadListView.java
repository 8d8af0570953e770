// Stand-in for the com.costum.android.widget pull-and-load list, written for this app's callers:
// the pull-to-refresh list that also calls onLoadMore when its last row comes into view.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mLoadingMore;
	private boolean mNoMoreData;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !mLoadingMore && !mNoMoreData && mOnLoadMoreListener != null) {
					mLoadingMore = true;
					mOnLoadMoreListener.onLoadMore();
				}
			}
		});
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
	}

	/** A new adapter starts with more data allowed. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mNoMoreData = false;
		super.setAdapter(adapter);
	}

	/** With true, reaching the end no longer asks for more, until the next adapter. */
	public void setIsNoMoreData(boolean noMoreData) {
		mNoMoreData = noMoreData;
	}
}
