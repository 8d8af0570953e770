// Stand-in for the Baidu map SDK, written for this app's callers: sets a MapView's zoom, centre and
// whether taps are reported.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}

	public void setZoom(float zoom) {
		mMapView.mZoom = zoom;
		mMapView.invalidate();
	}

	/** Centres the map on the point at once (no animation). */
	public void animateTo(GeoPoint point) {
		mMapView.mCenterLatE6 = point.getLatitudeE6();
		mMapView.mCenterLngE6 = point.getLongitudeE6();
		mMapView.invalidate();
	}
}
