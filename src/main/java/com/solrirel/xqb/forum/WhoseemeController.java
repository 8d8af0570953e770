/*
 * Drives the pull-to-refresh grid of browse-history entries listing who viewed the logged-in user,
 * for a host Activity that supplies the root view. init() must run first: it finds the grid, wires
 * item clicks to open UserDetailActivity with the clicked entry's User, makes a pull-down call
 * query, sets an adapter rendered by viewCreator and posts setRefreshing(true). query sends a
 * token-authenticated GET, records the task in pendingRequestList and leaves the result to
 * RequestPostHandler, which decodes it and replaces the adapter's rows. onStop cancels and forgets
 * every pending task.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttRequestTask.OnPostHandler;
import com.solrirel.xqb.XQHttpClient.Result;
import com.solrirel.xqb.XQHttpClient.StringResponseParser;
import com.solrirel.xqb.XQHttpClient.XQRequest;
import com.solrirel.xqb.adaptor.NLArrayAdaptor;
import com.solrirel.xqb.bean.BrowseHistory;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.bean.User.Image;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 谁看过我
 */
public class WhoseemeController {

	/**
	 * Receives the outcome of one query; both callbacks drop the latest pending task and end the
	 * refresh indicator so the grid does not stay spinning.
	 */
	public class RequestPostHandler implements OnPostHandler<String> {
		private boolean isLoadMore = false;

		public RequestPostHandler(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		public void setIsLoadMore(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		public void onSuccess(Result<String> result) {
			removeLatestRequestTask();
			MessageResult messageResult = deserializeData(result.getData());
			// A refused query (an expired login, say) brings no list; the rows stay.
			if (!messageResult.isSuccess()) {
				mPullRefreshGridView.onRefreshComplete();
				NLUIUtils.alert(context, messageResult.getMessage());
				return;
			}

			@SuppressWarnings("unchecked")
			List<BrowseHistory> browseHistories = (List<BrowseHistory>) messageResult
					.getContent().get("result");

			// An empty list shows a toast but keeps the current rows, since setData is only called
			// for a non-empty result.
			if (browseHistories.isEmpty()) {
				NLUIUtils.showToast(context,"没有数据");
				mPullRefreshGridView.onRefreshComplete();
			} else {
				// The fetched list replaces the adapter's data wholesale rather than appending to
				// it.
				adaptor.setData(browseHistories);
				;
				adaptor.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();
			}
		}

		public void onFailure(Result<String> result) {
			removeLatestRequestTask();
			mPullRefreshGridView.onRefreshComplete();
			NLUIUtils.alert(context, "发生错误，请检查网络");
		}
	}

	private PullToRefreshGridView mPullRefreshGridView;

	private NLArrayAdaptor<BrowseHistory> adaptor;

	/**
	 * Tasks started by query and not yet finished; onStop cancels them all, and each completion
	 * removes one entry.
	 */
	protected List<AsyncTask> pendingRequestList = new ArrayList<>();

	private ViewGroup fragmentRootView;

	private Activity context;

	private AppContext appContext;

	private int pageIndex = -1;
	private int pageSize = 100;

	private User loggedOnUser = null;

	private boolean initialized = false;

	/**
	 * Only stores references; no view is touched until init().
	 */
	public WhoseemeController(ViewGroup fragmentRootView, Activity context,
			User user) {
		this.fragmentRootView = fragmentRootView;
		this.context = context;
		this.appContext = (AppContext) context.getApplicationContext();
		this.loggedOnUser = user;
	}

	/**
	 * 页面stop的时候让该停止的动作都停止
	 */
	public void onStop() {
		// cancel(true) lets a running request be interrupted; after the clear, later completions
		// of these tasks find an empty list in removeLatestRequestTask.
		for (AsyncTask task : pendingRequestList) {
			task.cancel(true);
		}

		pendingRequestList.clear();

		if (mPullRefreshGridView != null) {
			mPullRefreshGridView.onRefreshComplete();
		}
	}

	/**
	 * Removes the most recently added task, not a particular one; on an empty list, as after
	 * onStop, it does nothing.
	 */
	public void removeLatestRequestTask() {
		if (pendingRequestList.isEmpty()) {
			return;
		}
		pendingRequestList.remove(pendingRequestList.size() - 1);
	}

	/**
	 * 初始化
	 */
	public void init() {

		mPullRefreshGridView = (PullToRefreshGridView) fragmentRootView
				.findViewById(R.id.nl_whoseeme_pull_refresh_grid);

		// 监听grid view中项状态的变化。点击。
		mPullRefreshGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The entry comes from the tag that viewCreator puts on each row, not from
						// the adapter position.
						BrowseHistory history = (BrowseHistory) view.getTag();

						User target = history.getUser();

						// Passes the User as the "user" extra, so UserDetailActivity shows it
						// directly without a network load.
						Intent userActivityIntent = new Intent(context,
								UserDetailActivity.class);
						// 目标用户
						userActivityIntent.putExtra("user", target);
						context.startActivity(userActivityIntent);
					}
				});
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// A pull-down fetches a fresh list with a handler created in non-load-more
						// mode.
						query(0, pageSize, new RequestPostHandler(false));
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});

		// 创建adapter，并设置给view
		adaptor = new NLArrayAdaptor<BrowseHistory>(context,
				new ArrayList<BrowseHistory>(), viewCreator);
		
		mPullRefreshGridView.setAdapter(adaptor);

		// Posting defers switching the grid into the refreshing state to the root view's message
		// queue instead of doing it inside init.
		fragmentRootView.post(new Runnable() {

			@Override
			public void run() {
				mPullRefreshGridView.setRefreshing(true);
			}
		});

		// isInitialized() reads this so the host can tell whether init() has run.
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setUser(User user) {
		loggedOnUser = user;
	}

	/**
	 * Only ends the refresh indicator and sends no request; it must follow init(), since the grid
	 * field is set there.
	 */
	public void reloadMessage() {
		mPullRefreshGridView.onRefreshComplete();
	}

	/**
	 * 创建列表项视图
	 */
	public NLArrayAdaptor.ViewCreator<BrowseHistory> viewCreator = new NLArrayAdaptor.ViewCreator<BrowseHistory>() {

		@Override
		public View onCreate(int position, View convertView, ViewGroup parent,
				List<BrowseHistory> mList) {

			BrowseHistory history = mList.get(position);
			// Recycled rows are reused and inflated only when none is offered; the name, time and
			// portrait are set on each call, so no stale data carries over.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.nl_whoseeme_item, parent, false);
			}

			// The tag is what the item click listener reads back.
			convertView.setTag(history);

			TextView userName = (TextView) convertView
					.findViewById(R.id.nl_whoseeme_user_name);
			TextView whoseemeTime = (TextView) convertView
					.findViewById(R.id.nl_whoseeme_time);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.nl_whoseeme_user_portrait);

			userName.setText(history.getUser().getNick());
			whoseemeTime.setText(history.getHumanCreateTime());

			Image portrait = history.getUser().getPortrait();
			// A missing portrait becomes an empty path, which selects the default avatar branch.
			String targetUserImagePath = portrait == null ? "" : portrait
					.getPath();

			final Transformation transformation = new CircleTransform();

			if (!StringUtils.isEmpty(targetUserImagePath)) {

				// As on the detail screen, the list asks for the 150x150 variant before building
				// the server URL.
				targetUserImagePath = NLUtil.resizeImage(targetUserImagePath,
						150, 150);

				// 显示头像
				String portraitURL = ServerUrls.imagePath(targetUserImagePath);

				Picasso.with(appContext).load(portraitURL)
						.error(R.drawable.nl_default_avatar)
						.transform(transformation).noFade().into(imageView);
			} else {
				Picasso.with(appContext).load(R.drawable.nl_default_avatar)
						.transform(transformation).into(imageView);
			}

			return convertView;
		}
	};

	/**
	 * Each call creates a new task with its own string parser and handler, and registers it after
	 * execute so onStop can cancel it.
	 */
	private void query(int pageIndex, int pageSize,
			OnPostHandler<String> handler) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(
				new StringResponseParser());

		XQRequest request = new XQRequest();

		String url = ServerUrls.whoseeme();

		request.setUrl(url).setMethod("get")
				.addPara("token", appContext.getLoginToken());

		requestTask.setOnPostHandler(handler);

		requestTask.execute(request);

		pendingRequestList.add(requestTask);
	}

	/**
	 * 解析返回的消息数据
	 */
	private MessageResult deserializeData(String data) {
		// Same approach as the decoder in UserDetailActivity, but the "result" key is typed as
		// List<BrowseHistory>, which the unchecked cast in onSuccess relies on.
		MapDeserializer mapDeserializer = new MapDeserializer();

		Type type = new TypeToken<List<BrowseHistory>>() {
		}.getType();
		mapDeserializer.setType("result", type).registerDeserialize(Date.class,
				new DateTypeAdapter());

		Gson gson2 = new GsonBuilder().registerTypeAdapter(Map.class,
				mapDeserializer).create();
		MessageResult messageResult = gson2
				.fromJson(data, MessageResult.class);
		return messageResult;
	}
}
