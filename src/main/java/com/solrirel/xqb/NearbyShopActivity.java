/*
 * Hosts a NearbyShopFragment filtered by the tag from the "tags" extra, using a fixed default
 * label when the extra is missing or empty. The title shows the current tag; tapping it lists
 * twelve tags, NearbyFragment's six shop and six service labels in the same order, and a choice is
 * passed to the fragment through setTags and shown in the title. A title-bar add button opens
 * SendLocalServiceActivity.
 */
package com.solrirel.xqb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLUIUtils;

import java.util.ArrayList;
import java.util.List;

public class NearbyShopActivity extends FragmentActivity {
	/**
	 * Either the fragment restored into the container or a new one; the tag dialog callback uses
	 * it.
	 */
	private NearbyShopFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xqb_activity_nearby_shop);
		
		View add = findViewById(R.id.xqb_titlebar_add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sendLocalServiceIntent = new Intent(
						NearbyShopActivity.this, SendLocalServiceActivity.class);
				startActivity(sendLocalServiceIntent);
			}
		});
		
		String tags = getIntent().getStringExtra("tags");
		Bundle bundle = new Bundle();
		// When StringUtils.isEmpty holds, the same default label as the title below is used.
		if(StringUtils.isEmpty(tags)){
			 bundle.putString("tags", "所有");
		}else{
			bundle.putString("tags", tags);
		}
		
		
		FragmentManager fm = getSupportFragmentManager();

		// After a recreation the restored fragment is already in the container: keep that one.
		fragment = (NearbyShopFragment) fm.findFragmentById(R.id.xqb_nearby_shop_fragment_container);
		if (fragment == null) {
			fragment = new NearbyShopFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.xqb_nearby_shop_fragment_container, fragment);
			ft.commit();
			// Only a new fragment gets these arguments; a restored one keeps those saved with it.
			// Commit is asynchronous, so the arguments are set before the fragment is attached.
			fragment.setArguments(bundle);
		}

		final TextView tagsTextView = (TextView)findViewById(R.id.center_text_right);
		if(StringUtils.isEmpty(tags)){
			tagsTextView.setText("所有");
		}else{
			tagsTextView.setText(tags);
		}

		ViewGroup centerContainer = (ViewGroup) findViewById(R.id.center_text_container);
		centerContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on each tap; final so the dialog callback can read the chosen entry.
				final List<String> shopTags = new ArrayList<String>();
				shopTags.add("餐饮外送");
				shopTags.add("送水／米／粮油");
				shopTags.add("水果店");
				shopTags.add("超市");
				shopTags.add("宠物");
				shopTags.add("其他");
				
				shopTags.add("电脑.手机维修");
				shopTags.add("空调.家电维修");
				shopTags.add("开锁");
				shopTags.add("疏通");
				shopTags.add("月嫂，钟点工");
				shopTags.add("托所");

				NLUIUtils.showListDialog(NearbyShopActivity.this, "商家类型", shopTags,
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int i, long l) {
								// The fragment's filter is updated first, then the title text is
								// changed to match.
								fragment.setTags(shopTags.get(i));
								String tags = shopTags.get(i);
								tagsTextView.setText(tags);
							}
						});
			}
		});

		
	}

	

}
