// Stand-in for the Baidu map SDK, written for this app's callers: one marked point of an
// ItemizedOverlay (title and snippet are not shown by this stand-in).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}
}
