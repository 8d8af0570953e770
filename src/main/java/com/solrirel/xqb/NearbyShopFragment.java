/*
 * Lists nearby shops for a tag filter in a pull-to-refresh list, fetching pages from the server
 * and opening a shop's detail screen on tap. onCreateView and setTags start a first-page query
 * whose RequestPostHandle(false) replaces the list and adaptor, while each pull asks for page
 * pageIndex + 1 through a RequestPostHandle(true) that appends rows. pageIndex, shopList and
 * adaptor are shared between the fragment and its handler, and pageIndex moves forward only when a
 * pulled page comes back non-empty. The loading container, list and tip message are switched
 * between visible and gone as each request starts and ends.
 */
package com.solrirel.xqb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NearbyShopFragment extends Fragment {

	private static final String TAG = NearbyShopFragment.class.getSimpleName();
	private PullToRefreshListView mPullRefreshListView;
	private ViewGroup loadingContaienr;
	private TextView noDataTipMessage;
	private AppContext appContext;
	/**
	 * Raw list of shop maps from the last first-page response; the adaptor holds this same list
	 * object, so appended pages land here too.
	 */
	private List shopList;
	private ShopListAdaptor adaptor;

	/**
	 * Index of the last page taken into the list; pulls request pageIndex + 1 and only onSuccess
	 * advances it.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	
	/**
	 * Current tag filter, first read from the "tags" fragment argument; query leaves it out of the
	 * request when it is empty or equals "所有".
	 */
	private String tags = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getActivity().getApplication();
		tags = getArguments().getString("tags");
	}
	
	/**
	 * 根据不同的tag重新加载数据
	 */
	public void setTags(String tags){
		// The same tags as before reload nothing. The views used below are assigned in
		// onCreateView, so this must only run after the view exists.
		if (!this.tags.equals(tags)){
			this.tags = tags;
			pageIndex = 0;
			// 重新加载数据
			loadingContaienr.setVisibility(ViewGroup.VISIBLE);
			mPullRefreshListView.setVisibility(ViewGroup.GONE);
			noDataTipMessage.setVisibility(ViewGroup.GONE);
			// Passing false makes the handler rebuild the adaptor from this response instead of
			// appending to the previous tag's rows.
			query(pageIndex, pageSize, tags, new RequestPostHandle(false));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup fragmentRootView = (ViewGroup) inflater.inflate(
				R.layout.xqb_fragment_nearby_shop, null);

		mPullRefreshListView = (PullToRefreshListView) fragmentRootView
				.findViewById(R.id.pull_refresh_list);
		loadingContaienr = (ViewGroup) fragmentRootView
				.findViewById(R.id.xqb_nearby_shop_loading_container);
		noDataTipMessage = (TextView) fragmentRootView
				.findViewById(R.id.xqb_tip_message);

		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent shopDetailIntent = new Intent(getActivity(),
								ShopDetailActivity.class);
						// The tag is the shop map that ShopListAdaptor.getView set on the row,
						// sent to the detail screen as a JSON string under "shopInfo".
						Map shopInfo = (Map) view.getTag();
						String shopInfoString = new GsonBuilder().create()
								.toJson(shopInfo);

						shopDetailIntent
								.putExtra("shopInfo", shopInfoString);

						startActivity(shopDetailIntent);
					}

				});

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.d(TAG, "onRefresh");
						// Load-more handler that appends the next page; pageIndex is left for
						// onSuccess to advance, so a failed or empty pull asks for the same page
						// next time.
						XQHttRequestTask.OnPostHandler<String> handler = new RequestPostHandle(
								true);
						query(pageIndex + 1, pageSize, tags, handler);
					}
				});

		loadingContaienr.setVisibility(ViewGroup.VISIBLE);
		noDataTipMessage.setVisibility(ViewGroup.GONE);

		// First load for the initial tags; the list becomes visible only when the response reports
		// a size above zero.
		query(pageIndex, pageSize, tags, new RequestPostHandle(false));

		return fragmentRootView;
	}

	/**
	 * Builds a GET to the nearby-shop URL with login token, user id, location and paging, and runs
	 * it asynchronously; the result reaches handler, not the caller.
	 */
	private void query(int pageIndex, int pageSize, String tags, XQHttRequestTask.OnPostHandler<String> handler) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
				new XQHttpClient.StringResponseParser());

		XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();

		request.setMethod("GET").setUrl(ServerUrls.nearbyShop())
				.addPara("loginToken", appContext.getLoginToken())
				.addPara("user", appContext.getLoginUser().getUserId())
				.addPara("location", appContext.getLocation())
				.addPara("page", String.valueOf(pageIndex))
				.addPara("pageSize", String.valueOf(pageSize));
		// 非空，且不是"所有"标签，则按tag进行查询
		if (!StringUtils.isEmpty(tags) && !tags.equals("所有")){
			request.addPara("tags", tags);
		}
		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
	}

	/**
	 * 自定义adaptor，用于在列表中显示附近商家信息
	 */
	private class ShopListAdaptor extends ArrayAdapter {

		private List mList;

		public ShopListAdaptor(Context context, List list) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, list);
			// mList is the same object as the fragment's shopList, so addAll grows that list in
			// place.
			mList = list;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public void addAll(Collection collection) {
			mList.addAll(collection);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Map shopInfo = (Map) mList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.xqb_shop_item, parent, false);
			}

			// The row's tag carries the shop map so the fragment's item click listener can read
			// it.
			convertView.setTag(shopInfo);

			final String images = (String) shopInfo.get("images");
			final String name = (String) shopInfo.get("name");
			final String phones = (String) shopInfo.get("phones");
			final String tags = (String) shopInfo.get("tags");
			final Double distance = (Double) shopInfo.get("distance");

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.xqb_nearby_shop_item_image);
			TextView nameTextView = (TextView) convertView
					.findViewById(R.id.xqb_nearby_shop_item_name);
			TextView phonesTextView = (TextView) convertView
					.findViewById(R.id.xqb_nearby_shop_item_phones);
			TextView tagsTextView = (TextView) convertView
					.findViewById(R.id.xqb_nearby_shop_item_tags);
			TextView distanceTextView = (TextView) convertView
					.findViewById(R.id.xqb_nearby_shop_item_distance);
			
			View phoneContainer = convertView.findViewById(R.id.xqb_nearby_shop_item_phone_icon);
			
			phoneContainer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Dials the "phones" value captured for this call, so a recycled row dials the
					// shop it currently shows.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones));
					intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);					
				}
			
			});

			if (!StringUtils.isEmpty(images)) {
				Transformation transformation = new RoundedTransformationBuilder()
						.borderColor(0x66999999).borderWidthDp(1)
						.cornerRadiusDp(2).oval(false).build();

				// "images" holds comma-separated names and only the first is shown; for
				// "a.jpg,b.jpg" Picasso loads ServerUrls.shopImage("a.jpg").
				String image = images.split(",")[0];
				Picasso.with(getActivity()).load(ServerUrls.shopImage(image))
						.fit().transform(transformation).into(imageView);

			}

			nameTextView.setText(name);
			phonesTextView.setText(phones);
			tagsTextView.setText(tags);

			if (distance != null) {
				// The Gson-decoded distance is a Double and intValue truncates it, so 123.8 shows
				// as "123 米".
				distanceTextView.setText(distance.intValue() + " 米");
			} else {
				distanceTextView.setText("");
			}

			return convertView;
		}

	}

	public class RequestPostHandle implements XQHttRequestTask.OnPostHandler<String> {

		/**
		 * Decides whether a success replaces the list (first load or tag change) or appends a page
		 * (pull).
		 */
		private boolean isLoadMore = false;

		public RequestPostHandle(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		public void setIsLoadMore(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		@Override
		public void onSuccess(XQHttpClient.Result<String> result) {
			// The response data is an envelope whose content field is itself a JSON string, parsed
			// a second time below.
			XQResponse xqResponse = new GsonBuilder().create().fromJson(
					result.getData(), XQResponse.class);

			String content = xqResponse.getContent();

			// Any status other than 1 goes through onFailure, which hides the loading view and, on a
			// first load, the list too and shows the tip message; a failed pull keeps the list.
			if (xqResponse.getStatus() != 1) {
				// 服务器返回错误，
				onFailure(result);
				return;
			}

			Map contentMap = new GsonBuilder().create().fromJson(content,
					Map.class);
			// Gson decodes untyped JSON numbers as Double, hence the cast; a "size" of 3 arrives
			// as 3.0 and becomes 3.
			int size = ((Double) contentMap.get("size")).intValue();

			List pageShopList = (List) contentMap.get("shops");

			// 根据点击的是否为"刷新"来分不同的处理逻辑,如果不是点击了"刷新",则认为是
			// 首次打开页面
			if (!isLoadMore) {
				// shopList and a new adaptor replace the old ones, dropping rows from any previous
				// tag.
				shopList = pageShopList;

				adaptor = new ShopListAdaptor(getActivity(), shopList);

				mPullRefreshListView.setAdapter(adaptor);

				if (size > 0) {
					mPullRefreshListView.setVisibility(ViewGroup.VISIBLE);
					noDataTipMessage.setVisibility(ViewGroup.GONE);
				} else {
					// With no shops only the tip message is shown; the list's visibility is left
					// as it was.
					noDataTipMessage.setVisibility(ViewGroup.VISIBLE);
				}

				loadingContaienr.setVisibility(ViewGroup.GONE);
			}
			// 加载更多
			else {
				if (pageShopList.isEmpty()) {
					NLUIUtils.showToast(getActivity(), "没有更多商家了");
				} else {
					// Only a non-empty page advances pageIndex; after an empty page the next pull
					// requests the same index again.
					pageIndex++;
				}
				// The adaptor's addAll appends to shopList and already notifies, so the next line
				// only repeats the refresh.
				adaptor.addAll(pageShopList);
				adaptor.notifyDataSetChanged();
				// Ends the refresh indicator started by the pull gesture.
				mPullRefreshListView.onRefreshComplete();
			}

		}

		@Override
		public void onFailure(XQHttpClient.Result<String> result) {
			loadingContaienr.setVisibility(ViewGroup.GONE);
			if (isLoadMore) {
				mPullRefreshListView.onRefreshComplete();
			} else {
				mPullRefreshListView.setVisibility(ViewGroup.GONE);
				noDataTipMessage.setVisibility(ViewGroup.VISIBLE);
			}
			// First loads and pulls both end with this network-error alert, including a non-1
			// status handed over by onSuccess.
			NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
		}

	}

}
