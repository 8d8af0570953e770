/*
 * Shows two grids of fixed labels, shop categories and service categories, and opens
 * NearbyShopActivity with the tapped label as the "tags" extra. A title-bar add button opens
 * SendLocalServiceActivity. SimpleAdapter inflates cells through the fragment's inflater field,
 * set in onCreate, so the grids work only after onCreate has run, which Android guarantees before
 * onCreateView. Every cell is forced to 60dp high.
 */
package com.solrirel.xqb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.solrirel.xqb.util.NLUIUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NearbyFragment extends Fragment {
     /**
      * Built from the activity in onCreate and used by SimpleAdapter, which has no access to
      * onCreateView's inflater parameter.
      */
     LayoutInflater inflater = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inflater  = LayoutInflater.from(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(   LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.xqb_fragment_nearby, null);
        
        View add = rootView.findViewById(R.id.xqb_titlebar_add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sendLocalServiceIntent = new Intent(getActivity(),
						SendLocalServiceActivity.class);
				startActivity(sendLocalServiceIntent);
			}
		});
		
		GridView nearbyShopGridView = (GridView) rootView
                .findViewById(R.id.xqb_fragment_nearby_shop_gridview);
		GridView nearbyServiceGridView = (GridView) rootView.findViewById(R.id.xqb_fragment_nearby_service_gridview);
	
		// Final so the click listeners can read the label at the tapped position; the same labels
		// appear in NearbyShopActivity's tag dialog.
		final List<String> shopList = new ArrayList<String>();
		shopList.add("餐饮外送");
		shopList.add("送水／米／粮油");
		shopList.add("水果店");
		shopList.add("超市");
		shopList.add("宠物");
		shopList.add("其他");
		
		final List<String> serviceList = new ArrayList<String>();
		serviceList.add("电脑.手机维修");
		serviceList.add("空调.家电维修");
		serviceList.add("开锁");
		serviceList.add("疏通");
		serviceList.add("月嫂，钟点工");
		serviceList.add("托所");
		
		nearbyShopGridView.setAdapter(new SimpleAdapter(shopList));
		nearbyShopGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("NearbyFragment", shopList.get(position));
				Intent openNearbyShopActivity = new Intent(getActivity(),NearbyShopActivity.class);
				// NearbyShopActivity reads this "tags" extra to choose the fragment's filter and
				// title.
				openNearbyShopActivity.putExtra("tags", shopList.get(position));
				startActivity(openNearbyShopActivity);
			}
		});
		
		
		nearbyServiceGridView.setAdapter(new SimpleAdapter(serviceList));
		nearbyServiceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("NearbyFragment", serviceList.get(position));
				Intent openNearbyShopActivity = new Intent(getActivity(),NearbyShopActivity.class);
				openNearbyShopActivity.putExtra("tags", serviceList.get(position));
				startActivity(openNearbyShopActivity);
			}
		});
		
	   return rootView;
    }
    
    public class SimpleAdapter extends BaseAdapter {
    	private List<String> data;
    	
		public SimpleAdapter(List<String> data){
			this.data = data; 
		}
		@Override
		public final int getCount() {
			return data.size();
		}

		@Override
		public final Object getItem(int position) {
			// Returns the position, not the label; the click handlers read the label from their
			// own lists instead.
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell;
			if (convertView == null) {
				// Inflating with a null parent drops the cell root's layout attributes, which is
				// why the params are set explicitly below.
				cell = inflater.inflate(R.layout.xqb_fragment_nearby_gridcell, null);
			}
			else
				cell = convertView;

			// update the contents of the cell
			TextView textView = (TextView) cell.findViewById(R.id.cellTextView);
			textView.setText(data.get(position));
			
			// 单元格高度固定为60dp
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					NLUIUtils.dip2px(getActivity(), 60));

			// Set on every bind, so new and recycled cells end up with the same full-width 60dp
			// size.
			cell.setLayoutParams(layoutParams);

			return cell;
		}

	}
}
