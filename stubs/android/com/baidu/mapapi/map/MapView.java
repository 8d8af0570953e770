// Stand-in for the Baidu map SDK's MapView, written for this app's callers. No map is rendered: it
// is a plain view showing a flat gridded area around its centre (equirectangular, a fixed scale per
// zoom level), drawing the overlays' items, panned by dragging, and reporting taps as points.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private static final int GRID_PX = 64;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<>();
	private final Paint mGridPaint = new Paint();
	private final int mTouchSlop;
	private MKMapTouchListener mTouchListener;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mPanning;

	// Centre shown until animateTo is called.
	double mCenterLatE6 = 39900000;
	double mCenterLngE6 = 116400000;
	float mZoom = 12;
	boolean mClickEnabled;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGridPaint.setColor(0xFFCCC6B4);
	}

	public MapController getController() {
		return mController;
	}

	/** No zoom buttons are drawn by this stand-in. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		mTouchListener = listener;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** Nothing runs in the background in this stand-in, so pausing and resuming change nothing. */
	public void onPause() {
	}

	public void onResume() {
	}

	/** Drops the overlays and the touch listener: the view is not used again. */
	public void destroy() {
		mOverlays.clear();
		mTouchListener = null;
	}

	public void refresh() {
		invalidate();
	}

	/** Micro-degrees per pixel: 360 degrees span 256 * 2^zoom pixels. */
	private double e6PerPixel() {
		return 360e6 / (256 * Math.pow(2, mZoom));
	}

	float toX(GeoPoint point) {
		return (float) (getWidth() / 2.0 + (point.getLongitudeE6() - mCenterLngE6) / e6PerPixel());
	}

	float toY(GeoPoint point) {
		return (float) (getHeight() / 2.0 - (point.getLatitudeE6() - mCenterLatE6) / e6PerPixel());
	}

	private GeoPoint toGeoPoint(float x, float y) {
		return new GeoPoint((int) Math.round(mCenterLatE6 - (y - getHeight() / 2.0) * e6PerPixel()),
				(int) Math.round(mCenterLngE6 + (x - getWidth() / 2.0) * e6PerPixel()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDE9DE);
		// Grid lines stay fixed to the ground, so they move when the map is panned.
		double firstX = -(((mCenterLngE6 / e6PerPixel() - getWidth() / 2.0) % GRID_PX + GRID_PX) % GRID_PX);
		double firstY = -(((-mCenterLatE6 / e6PerPixel() - getHeight() / 2.0) % GRID_PX + GRID_PX) % GRID_PX);
		for (double x = firstX; x < getWidth(); x += GRID_PX) {
			canvas.drawLine((float) x, 0, (float) x, getHeight(), mGridPaint);
		}
		for (double y = firstY; y < getHeight(); y += GRID_PX) {
			canvas.drawLine(0, (float) y, getWidth(), (float) y, mGridPaint);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mPanning = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mPanning && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mPanning = true;
			}
			if (mPanning) {
				mCenterLngE6 -= (x - mLastX) * e6PerPixel();
				mCenterLatE6 += (y - mLastY) * e6PerPixel();
				invalidate();
			}
			mLastX = x;
			mLastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (!mPanning) {
				tap(x, y);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Offers the tap to the overlays, topmost first, then to the touch listener. */
	private void tap(float x, float y) {
		GeoPoint point = toGeoPoint(x, y);
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).tap(x, y, point, this)) {
				return;
			}
		}
		if (mClickEnabled && mTouchListener != null) {
			mTouchListener.onMapClick(point);
		}
	}
}
