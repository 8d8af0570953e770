// Stand-in for the Baidu map SDK, written for this app's callers: a layer of items, each drawn with
// the default marker standing on its point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {

	private static final int DEFAULT_MARKER_SIZE = 32;

	private final Drawable mDefaultMarker;
	private final List<T> mItems = new ArrayList<>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		mItems.add(item);
	}

	public void removeAll() {
		mItems.clear();
	}

	/** Called for a tap on the item at index; true consumes the tap. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called for a tap on no item; true consumes the tap. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	private Rect markerBounds(T item, MapView mapView) {
		int width = mDefaultMarker.getIntrinsicWidth() > 0 ? mDefaultMarker.getIntrinsicWidth() : DEFAULT_MARKER_SIZE;
		int height = mDefaultMarker.getIntrinsicHeight() > 0 ? mDefaultMarker.getIntrinsicHeight() : DEFAULT_MARKER_SIZE;
		int x = (int) mapView.toX(item.mPoint);
		int y = (int) mapView.toY(item.mPoint);
		return new Rect(x - width / 2, y - height, x + width / 2, y);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (T item : mItems) {
			mDefaultMarker.setBounds(markerBounds(item, mapView));
			mDefaultMarker.draw(canvas);
		}
	}

	@Override
	boolean tap(float x, float y, GeoPoint point, MapView mapView) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (markerBounds(mItems.get(i), mapView).contains((int) x, (int) y) && onTap(i)) {
				return true;
			}
		}
		return onTap(point, mapView);
	}
}
