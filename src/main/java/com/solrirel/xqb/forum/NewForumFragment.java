/*
 * Shows a paged, pull-to-refresh list of forum topics, filtered by an area scope the user picks
 * from a dialog. Building the view fires a first-page query. Pulling up asks for the next page,
 * pulling down asks the server for topics newer than the first row, and an area change re-runs the
 * first-page query. Page results go to RequestPostHandle, which either builds a new adapter around
 * the returned list or appends to it, while refresh prepends. The label in the center title is the
 * only record of the chosen area, and getAreaSearchType maps it back to a server value on every
 * request.
 */
package com.solrirel.xqb.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.R;
import com.solrirel.xqb.ShopDetailActivity;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.XQResponse;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NewForumFragment extends Fragment {
	private final static String TAG = NewForumFragment.class.getSimpleName();
	private static final String SEARCH_AREA_TYPE_XIAOQU_VALUE = "xiaoqu";
	private static final String SEARCH_AREA_TYPE_NEARBY_VALUE = "nearby";
	private static final String SEARCH_AREA_TYPE_ALL_VALUE = "all";
	private final static String SEARCH_AREA_TYPE_ALL = "所有小区";
	private final static String SEARCH_AREA_TYPE_NEARBY = "周边小区";
	private PullAndLoadListView mPullRefreshListView;
	private AppContext appContext;
	private ShopListAdaptor adaptor;
	/**
	 * Zero-based index of the last page shown. Requests send it plus one, and it only advances
	 * when a load-more page comes back non-empty.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	/**
	 * Same list object the adapter wraps, so rows added through the adapter appear here too.
	 * Refresh reads its first row as the newest topic.
	 */
	private List shopList;
	private TextView forumAreaType;
	private TextView noDataTipMessage;
	private ViewGroup loadingContaienr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login user and token used by every request come from the application object, so it
		// is fetched before any view or query is built.
		appContext = (AppContext) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup fragmentRootView = (ViewGroup) inflater.inflate(R.layout.xqb_fragment_new_forum, null);
		mPullRefreshListView = (PullAndLoadListView) fragmentRootView.findViewById(R.id.pull_refresh_list);

		ViewGroup centerTitleContainer = (ViewGroup) fragmentRootView.findViewById(R.id.center_text_layout);
		forumAreaType = (TextView) fragmentRootView.findViewById(R.id.center_text_right);
		centerTitleContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectArea();
			}
		});
		
		// The title starts as the home city, which getAreaSearchType maps to all unless it equals
		// the user's XiaoQu name or the nearby label.
		forumAreaType.setText(appContext.getNewLoginUser().getHomeCity());
		loadingContaienr = (ViewGroup) fragmentRootView.findViewById(R.id.xqb_forum_loading_container);
		noDataTipMessage = (TextView) fragmentRootView.findViewById(R.id.xqb_tip_message);
		
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						Intent shopDetailIntent = new Intent(getActivity(), ShopDetailActivity.class);
						Map shopInfo = (Map) view.getTag();
						// The row's tag map is serialized with Gson so it can travel in the Intent
						// as a single string extra.
						String shopInfoString = new GsonBuilder().create().toJson(shopInfo);

						shopDetailIntent.putExtra("shopInfo", shopInfoString);
						startActivity(shopDetailIntent);
					}
				});

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		mPullRefreshListView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Asks for pageIndex+1 without changing pageIndex. For example, with pageIndex 0
				// this sends pageNumber 2, and the handler raises pageIndex to 1 only if that page
				// has rows.
				XQHttRequestTask.OnPostHandler<String> handler = new RequestPostHandle(true);
				query(pageIndex+1, pageSize, getAreaSearchType(), handler );
			}
		});

		// The loading container stays up and the empty tip stays hidden until the first page's
		// handler decides which one to show.
		loadingContaienr.setVisibility(View.VISIBLE);
		noDataTipMessage.setVisibility(View.GONE);

		// A handler with isLoadMore false replaces the adapter with one built around the returned
		// page.
		query(pageIndex, pageSize, getAreaSearchType(), new RequestPostHandle(false));
		return fragmentRootView;
	}

	private void selectArea() {
		// The dialog position indexes this list, and the picked label becomes the title text that
		// getAreaSearchType later decodes.
		final List<String> forumAreaTypeList = new ArrayList<String>();
		forumAreaTypeList.add(appContext.getLoginUser().getXiaoQuName());
		forumAreaTypeList.add( SEARCH_AREA_TYPE_NEARBY );
		forumAreaTypeList.add( SEARCH_AREA_TYPE_ALL );
		
		NLUIUtils.showListDialog(getActivity(), "论坛范围", forumAreaTypeList, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String areaSearchTypeLabel = forumAreaTypeList.get(position);
				forumAreaType.setText(areaSearchTypeLabel);
				// Paging restarts from the first page. The list stays hidden until the handler's
				// success or failure path shows it again.
				pageIndex = 0;
				loadingContaienr.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
				noDataTipMessage.setVisibility(View.GONE);
				query(pageIndex, pageSize, getAreaSearchType(), new RequestPostHandle(false));
			}
		});
		
	}
	
	private void refresh() {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
		String xiaoQuId = appContext.getLoginUser().getXiqoQuId();
		
		XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
		// Gson parses JSON numbers in untyped maps as Double, hence the cast before intValue, so
		// an id of 57.0 is sent as 57. With no rows yet, 0 is sent.
		int lastLatestShopId = shopList == null || shopList.isEmpty() ? 0 : ((Double) ((Map) shopList.get(0)).get("id")).intValue();
		request.setUrl(ServerUrls.latestTopicQuery())
				.setMethod("get")
				.addPara("loginToken", appContext.getLoginToken())
				.addPara("areaSearchType", getAreaSearchType())
				.addPara("xiaoQuId", xiaoQuId)
				.addPara("lastLatestId", "" + lastLatestShopId);
		requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<String>() {

			@Override
			public void onSuccess(XQHttpClient.Result<String> result) {
				XQResponse xqResponse = new GsonBuilder().create().fromJson(result.getData(), XQResponse.class);
				String content = xqResponse.getContent();
				
				// Any status other than 1 goes to the failure path, which ends both pull
				// indicators and shows an alert.
				if( xqResponse.getStatus() != 1 ){
					onFailure(result);
					return;
				}
				
				
				// Unlike the page query, this endpoint's content is a bare JSON array rather than
				// a map with a list entry.
				List topicList = new GsonBuilder().create().fromJson(content, List.class);
				
				// New topics go in front of the current rows, which keeps shopList.get(0) the
				// newest for the next refresh. Before a first page there are no rows to go before.
				if (adaptor != null) {
					adaptor.addAllToHead(topicList);
				}
				if( !topicList.isEmpty() ){
					noDataTipMessage.setVisibility(View.GONE);
				}
				
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.onLoadMoreComplete();
			}

			@Override
			public void onFailure(XQHttpClient.Result<String> result) {
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.onLoadMoreComplete();
				NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
			}
		});
		
		requestTask.execute(request);
	}

	
	
	/**
	 * currentPage is zero-based and is sent as pageNumber currentPage+1. The handler passed in
	 * decides whether the result replaces or extends the list.
	 */
	private void query(int currentPage, int pageSize, String areaSearchType, XQHttRequestTask.OnPostHandler<String> handler ) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
		String xiaoQuId = appContext.getLoginUser().getXiqoQuId();
		
		XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
		request.setUrl(ServerUrls.topicQuery2())
				.setMethod("get")
				.addPara("loginToken", appContext.getLoginToken())
				.addPara("pageNumber", "" + (currentPage+1))
				.addPara("pageSize", "" + pageSize)
				.addPara("areaSearchType", areaSearchType )
				.addPara("xiaoQuId", xiaoQuId);
		requestTask.setOnPostHandler(handler);
		
		requestTask.execute(request);
	}

	
	
	
	/**
	 * 搜索区域类型
	 */
	public String getAreaSearchType() {
		// The title label is decoded back to a server value. The user's XiaoQu name gives xiaoqu
		// and the nearby label gives nearby. Any other text, including the all label or the
		// initial home city, gives all.
		String areaSearchTypeStr = forumAreaType.getText().toString();
		String areaSearchType = "";
		if (areaSearchTypeStr.equals(appContext.getLoginUser().getXiaoQuName())) {
			areaSearchType = SEARCH_AREA_TYPE_XIAOQU_VALUE;
		} else if (areaSearchTypeStr.equals(SEARCH_AREA_TYPE_NEARBY)) {
			areaSearchType = SEARCH_AREA_TYPE_NEARBY_VALUE;
		} else {
			areaSearchType = SEARCH_AREA_TYPE_ALL_VALUE;
		}
		return areaSearchType;
	}
	
	/**
	 * Adapter over topic maps that keeps its own reference to the list it was given and reads rows
	 * only from it. addAll and addAllToHead change that shared list and then redraw.
	 */
	private class ShopListAdaptor extends ArrayAdapter {

		private List mList;

		public ShopListAdaptor(Context context, List list) {
			super(context, 0, list);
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
		public void addAll(Collection c) {
			mList.addAll(c);
			notifyDataSetChanged();
		}
		
		public void addAllToHead(Collection c) {
			mList.addAll(0, c);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			Map topicInfo = (Map) mList.get(position);
			
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.xqb_forum_item, viewGroup, false);
			}
			TextView title = (TextView) view.findViewById(R.id.post_title);
			String titleString = topicInfo.get("title") + "." + topicInfo.get("user.xiaoqu.name");
			title.setText(titleString);
			
			TextView type = (TextView) view.findViewById(R.id.post_type);
			type.setText(topicInfo.get("type") + "");
			
			TextView datetime = (TextView) view.findViewById(R.id.post_datetime);
			datetime.setText(StringUtils.friendly_time(topicInfo.get("sendTime") + ""));
			
			TextView user = (TextView) view.findViewById(R.id.post_user);
			user.setText(topicInfo.get("user.nick") + "");
			
			ImageView shopPic = (ImageView) view.findViewById(R.id.post_portrait);
			// A missing portrait key becomes an empty string, which skips the image load below.
			String shopPicUrl = topicInfo.get("user.portrait") == null ? "" : topicInfo.get("user.portrait") + "";
			
			if( !StringUtils.isEmpty(shopPicUrl) ){
				// Portraits get a 1dp translucent grey border and 10dp rounded corners, and are
				// resized to 200 by 200 and centered inside. The default avatar is shown if
				// loading fails.
				Transformation transformation = new RoundedTransformationBuilder()
		    		.borderColor(0x66999999)
		    		.borderWidthDp(1)
		    		.cornerRadiusDp(10)
		    		.oval(false)
		    		.build();
		    		
				Picasso.with(NewForumFragment.this.getActivity())
						.load(ServerUrls.userPortrait(shopPicUrl))
						.centerInside()
						.resize(200, 200)
						.error(R.drawable.default_avatar)
						.transform(transformation)
						.into(shopPic);
			}
			
			return view;
		}
		
	}
	
	/**
	 * Handles a page query response. isLoadMore chooses between appending a page to the current
	 * list and replacing the whole list with a fresh adapter.
	 */
	public class RequestPostHandle implements XQHttRequestTask.OnPostHandler<String> {
		private boolean isLoadMore = false;
		
		public RequestPostHandle( boolean isLoadMore ) {
			this.isLoadMore = isLoadMore;
		}
		
		public void setIsLoadMore( boolean isLoadMore ) {
			this.isLoadMore = isLoadMore;
		}

		@Override
		public void onSuccess(XQHttpClient.Result<String> result) {
			XQResponse xqResponse = new GsonBuilder().create().fromJson(result.getData(), XQResponse.class);
			String content = xqResponse.getContent();
			
			if( xqResponse.getStatus() != 1 ){
				onFailure(result);
				return;
			}
			
			
			// Content is a JSON object whose list entry holds the page rows.
			Map map = new GsonBuilder().create().fromJson(content, Map.class);
			List pageShopList = (List) map.get("list");

			Log.d(TAG, pageShopList.size() + " post(s) returned");

			if (isLoadMore) {
				// An empty load-more page tells the list view there is no more data and leaves
				// pageIndex unchanged.
				if (pageShopList.isEmpty()) {
					NLUIUtils.showToast(getActivity(), "没有更多商家了");
					mPullRefreshListView.setIsNoMoreData(true);
				} else {
					// pageIndex moves to the page just appended, so the next load-more asks for
					// the one after it.
					pageIndex++;

					adaptor.addAll(pageShopList);
					adaptor.notifyDataSetChanged();
				}
			} else {
				// A first page replaces both shopList and the adapter, dropping rows added earlier
				// by refresh or load-more.
				shopList = pageShopList;

				adaptor = new ShopListAdaptor(getActivity(), shopList);
				mPullRefreshListView.setAdapter(adaptor);
				loadingContaienr.setVisibility(View.GONE);
				
				if( pageShopList.isEmpty() ) {
					noDataTipMessage.setVisibility( View.VISIBLE );
				} else {
					noDataTipMessage.setVisibility( View.GONE );
				}
				
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}

			// Only the load-more indicator is ended here. Pull-down refresh uses its own handler,
			// which ends both indicators.
			mPullRefreshListView.onLoadMoreComplete();
		}

		@Override
		public void onFailure(XQHttpClient.Result<String> result) {
			// Both the loading container and the empty tip are hidden, so after a failure the list
			// shows whatever rows it already had.
			loadingContaienr.setVisibility(View.GONE);
			noDataTipMessage.setVisibility(View.GONE);
			// Shown again, as an area change hides it while its query runs.
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.onLoadMoreComplete();
			NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
		}
	}

}
