/*
 * Lets the user pick one point on a Baidu map and returns it to the calling activity as a
 * two-element double array, longitude at index 0 and latitude at index 1, under the extra
 * "position". An optional incoming "position" string in "longitude,latitude" form centres the map
 * and places the first marker. Each tap on the map moves the single marker and overwrites the
 * shared position array, and the OK button hands back whatever the array holds at that moment,
 * which is null if nothing was passed in and no tap happened.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.solrirel.xqb.common.StringUtils;

public class PickUpPositionInMapActivity extends Activity {

	private MapView mMapView;
	private MapController mMapController = null;
	private MyOverlay mOverlay = null;
	/**
	 * Degrees, longitude first; null until an initial value is parsed or the first tap creates it.
	 */
	private double[] position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xqb_activity_pick_up_position_in_map);
		TextView ok = (TextView)findViewById(R.id.xqb_pickup_position_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			}
			
		});
		String positionString = getIntent().getStringExtra("position");
		if (!StringUtils.isEmpty(positionString)) {
			position = new double[2];
			position[0] = Double.valueOf(positionString.split(",")[0]);
			position[1] = Double.valueOf(positionString.split(",")[1]);
		}
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14);
		mMapView.setBuiltInZoomControls(true);
		if (position != null) {
			// GeoPoint takes latitude then longitude in microdegrees, so position[1] comes first;
			// for example 39.9 becomes 39900000, and the int cast truncates toward zero.
			GeoPoint p = new GeoPoint((int) (position[1] * 1e6), (int) (position[0] * 1e6));
			mMapController.animateTo(p);
		}
		// The listener reads and writes position and mOverlay, so both are shared with initOverlay
		// and the OK button.
		mMapView.regMapTouchListner(new MKMapTouchListener() {

			@Override
			public void onMapDoubleClick(GeoPoint arg0) {
			}
			
			@Override
			public void onMapClick(GeoPoint geoPoint) {
				// Clearing the overlay first keeps exactly one marker on screen, at the latest
				// tap.
				mOverlay.removeAll();
				OverlayItem item1 = new OverlayItem(geoPoint, "", "");
				mOverlay.addItem(item1);
				mMapView.refresh();
				if (position == null) {
					position = new double[2];
				}
				// Converting back from microdegrees, 116400000 becomes 116.4, stored at the
				// longitude slot.
				position[0] = geoPoint.getLongitudeE6() / 1e6;
				position[1] = geoPoint.getLatitudeE6() / 1e6;
			}
			
			@Override
			public void onMapLongClick(GeoPoint arg0) {
			}
			
		});
		// mOverlay is created here, once onCreate has wired up the map.
		initOverlay();
	}
	
	@Override
	protected void onResume() {
		// The MapView is told about each lifecycle change before the activity's own handling.
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	public void initOverlay() {
		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_geo), mMapView);
		// Only a parsed incoming position gets an initial marker; otherwise the map starts empty.
		if (position != null) {
			/**
			 * 使用地理坐标显示标注
			 */
			GeoPoint p1 = new GeoPoint((int) (position[1] * 1e6), (int) (position[0] * 1e6));
			OverlayItem item1 = new OverlayItem(p1, "", "");

			/**
			 * 向ItemizedOverlay层中增加itemOverlay
			 */
			mOverlay.addItem(item1);
		}

		/**
		 * 向地图View添加ItemizedOverlay
		 */
		mMapView.getOverlays().add(mOverlay);

		/**
		 * 刷新地图
		 */
		mMapView.refresh();
	}
	
	/**
	 * Tapping an existing marker reports the tap as handled, while a tap on a bare map point
	 * reports it as not handled.
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}
		
		@Override
		public boolean onTap(int index) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}

	}
	
}
