// Stand-in for the Baidu map SDK, written for this app's callers: a layer drawn over a MapView.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	/** Offers a tap at view position (x, y), geographic point; true if the layer consumed it. */
	boolean tap(float x, float y, GeoPoint point, MapView mapView) {
		return false;
	}
}
