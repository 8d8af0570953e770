/*
 * Wraps a PopupWindow that is focusable and closes when the user touches outside it, with a shadow
 * background and an animation style. Callers set the content view and the size, then show it below
 * an anchor view.
 */
package com.solrirel.xqb.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.solrirel.xqb.R;

public class NLPopup {
	
	public PopupWindow popupWindow;
	
	public NLPopup(Context context) {
		popupWindow = new PopupWindow(context);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
				boolean dismiss = false;
				// Only outside touches are consumed, after closing the popup; any other event
				// returns false and the popup handles it as usual.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					dismiss = true;
				}
				return dismiss;
			  }
			});
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.nl_bg_shadow3));
		popupWindow.setAnimationStyle(R.style.PopupWindow2);
	}
	
	public void setWidth(int width) {
		popupWindow.setWidth(width);
	}
	
	public void setHeight(int height) {
		popupWindow.setHeight(height);
	}
	
	public void setContentView(View contentView) {
		popupWindow.setContentView(contentView);
	}
	
	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}

}
