// Stand-in for the com.handmark.pulltorefresh library, written for this app's callers: a
// pull-to-refresh ScrollView; the child declared inside it in XML is moved into the ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ScrollView scrollView = getRefreshableView();
		// Children 0 and 1 are the ScrollView and the refresh indicator; the XML children follow.
		for (int i = getChildCount() - 1; i >= 2; i--) {
			View child = getChildAt(i);
			removeViewAt(i);
			scrollView.addView(child, 0, child.getLayoutParams());
		}
	}
}
