/*
 * Shows the signed-in user's notifications in a pull-to-refresh list, rendering each notification
 * type differently and opening a related screen when one is tapped. A pull-down queries page 0 and
 * a pull-up queries pageIndex + 1; the shared RequestPostHandler appends a page when loading more
 * or when the list is empty, and otherwise puts entries at the head. A delayed setRefreshing(true)
 * after setup starts the first pull-down. Each query is added to pendingRequestList and both
 * handler outcomes call removeLatestRequestTask.
 */
package com.solrirel.xqb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.adaptor.NLArrayAdaptor;
import com.solrirel.xqb.bean.NLNotification;
import com.solrirel.xqb.bean.PageVo;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.forum.TopicDetailActivity;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.text.LinkTextViewUtil;
import com.solrirel.xqb.util.GsonUtil;
import com.solrirel.xqb.util.HumanTime;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 消息提醒页面
 */
public class NotificationActivity extends NLActivity {

	private PullToRefreshListView mPullRefreshListView;
	private NLArrayAdaptor<NLNotification> adaptor;
	/**
	 * Starts at -1 so the first page loaded, index 0, brings it to 0 and the first pull-up asks
	 * for page 1.
	 */
	private int pageIndex = -1;
	private int pageSize = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nl_activity_my_notifications);

		this.mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// item 点击
		this.mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.d(NotificationActivity.class.getName(),
								"=====> item of pushtorefresh list is invoked");
						// The same listener is also set on each row view in the ViewCreator, so
						// both kinds of tap route through it.
						itemClickListener.onClick(view);
					}
				});
		// 下拉刷新
		this.mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down always asks for page 0; once rows are shown, the handler
						// passes the result through NLUtil.getNewOneList and adds what it returns
						// at the top.
						query(0, pageSize, new RequestPostHandler(false));
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up appends; pageIndex only advances in onSuccess when the returned
						// page is non-empty.
						query(pageIndex + 1, pageSize, new RequestPostHandler(
								true));
					}
				});
		// 设置adaptor
		adaptor = new NLArrayAdaptor<NLNotification>(this,
				new ArrayList<NLNotification>(),
				new NLArrayAdaptor.ViewCreator<NLNotification>() {
					@Override
					public View onCreate(int position, View convertView,
							ViewGroup parent, List<NLNotification> mList) {
						NLNotification notification = mList.get(position);
						// A new row is inflated on every call and convertView is not reused, so
						// visibility set for one type below never carries over to another
						// notification.
						View view = LayoutInflater
								.from(NotificationActivity.this).inflate(
										R.layout.nl_my_notification_item,
										parent, false);
						// The notification is the tag so itemClickListener can choose a
						// destination from its type.
						view.setTag(notification);
						ImageView userImage = (ImageView) view
								.findViewById(R.id.nl_notification_item_user_portrait);
						TextView titleView = (TextView) view
								.findViewById(R.id.nl_notification_user_info);
						TextView contentView = (TextView) view
								.findViewById(R.id.nl_notification_item_new_content);
						TextView originalContentView = (TextView) view
								.findViewById(R.id.nl_notification_item_original_content);
						// Texts start empty, so a type matched by none of the branches shows a
						// blank row.
						titleView.setText("");
						contentView.setText("");
						originalContentView.setText("");
						// The content is a JSON string whose keys depend on the type, such as
						// "fromUserName", "topic", "comment", "targetComment" or "message".
						Map contentMap = GsonUtil.GSON.fromJson(
								notification.getContent(), Map.class);

						final int link_color = getResources().getColor(
								R.color.nl_link_color);
						final int gray_color = getResources().getColor(
								R.color.nl_gray);
						if (notification.getType() == NLNotification.Type.REPLY_TOPIC) {
							String userName = (String) contentMap
									.get("fromUserName");
							String topicTitle = (String) contentMap
									.get("topic");
							String comment = (String) contentMap
									.get("comment");

							// The title is built as the colored user name, a fixed phrase, then
							// the gray relative time from HumanTime.format.
							LinkTextViewUtil.appendColorText(titleView,
									userName, link_color);
							titleView.append("回复了您的帖子");
							LinkTextViewUtil.appendColorText(titleView, " "
									+ HumanTime.format(notification
											.getCreateTime()), gray_color);
							contentView.setText(comment);
							originalContentView.setText("原帖：" + topicTitle);

						} else if (notification.getType() == NLNotification.Type.REPLY_COMMENT) {
							String userName = (String) contentMap
									.get("fromUserName");
							String comment = (String) contentMap
									.get("comment");
							String targetComment = (String) contentMap
									.get("targetComment");

							LinkTextViewUtil.appendColorText(titleView,
									userName, link_color);
							titleView.append("回复了您的评论");
							LinkTextViewUtil.appendColorText(titleView,
									" " + HumanTime.format(notification.getCreateTime()), gray_color);
							contentView.setText(comment);
							originalContentView.setText(targetComment);
						} else if (notification.getType() == NLNotification.Type.TOPIC_DELETED) {// 被删帖
							// Deletion notices hide the portrait with INVISIBLE, which keeps its
							// space in the layout rather than collapsing it.
							userImage.setVisibility(View.INVISIBLE);

							String userName = (String) contentMap
									.get("fromUserName");
							String topicTitle = (String) contentMap
									.get("topic");

							String content = "你的回复，因为不符合规则，被" + userName + "删除了";
							titleView.setText(content);
							contentView.setText(topicTitle);
							originalContentView.setVisibility(View.GONE);
						} else if (notification.getType() == NLNotification.Type.COMMENT_DELETED) {// 被删评论
							userImage.setVisibility(View.INVISIBLE);

							String userName = (String) contentMap
									.get("fromUserName");
							String comment = (String) contentMap
									.get("comment");
							String targetComment = (String) contentMap
									.get("targetComment");

							String content = "你的回复，因为不符合规则，被" + userName + "删除了";
							titleView.setText(content);
							contentView.setText(comment);
							originalContentView.setText(targetComment);
						}
						else if (notification.getType() == NLNotification.Type.TALK_MESSAGE){
							String userName = (String) contentMap
									.get("fromUserName");
							String message = (String) contentMap
									.get("message");
							String title = "战友" + userName + "给你发了短消息";
							titleView.setText(title);
							contentView.setText(message);
							originalContentView.setVisibility(View.GONE);
						} 
						else if (notification.getType() == NLNotification.Type.WHOSEEME){
							String userName = (String) contentMap
									.get("fromUserName");
							String title = "战友" + userName + ", 似乎对你有兴趣，浏览你的信息";
							titleView.setText(title);
							// WHOSEEME hides both content views, leaving only the title.
							contentView.setVisibility(View.GONE);
							originalContentView.setVisibility(View.GONE);
						} 

						// 点击事件
						view.setOnClickListener(itemClickListener);
						return view;
					}
				});
		mPullRefreshListView.setAdapter(adaptor);

		// 延时触发刷新
		Handler uiThread = new Handler();
		// Runs 300 ms later on the main thread; setRefreshing(true) shows the indicator and fires
		// the pull-down listener, so the first query is for page 0.
		uiThread.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.setRefreshing(true);
			}
		}, 300);

	}

	/**
	 * Assigned at construction, before onCreate hands it to the list and each row.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AppContext.instance.getNewLoginUser();
			// Reads the notification that the ViewCreator set as the row's tag.
			NLNotification notification = (NLNotification) view.getTag();

			if (notification.getType() == NLNotification.Type.WHOSEEME){
				// 查看专门的“浏览页面”
				Intent toLoveMessageActivity = new Intent(NotificationActivity.this, LoveMessageActivity.class);
				// WHOSEEME and TALK_MESSAGE both open LoveMessageActivity; only WHOSEEME adds type
				// "whoseeme".
				toLoveMessageActivity.putExtra("type", "whoseeme");
				startActivity(toLoveMessageActivity);
			}
			else if (notification.getType() == NLNotification.Type.TALK_MESSAGE){
				Intent toLoveMessageActivity = new Intent(NotificationActivity.this, LoveMessageActivity.class);
				startActivity(toLoveMessageActivity);
			}
			else if (notification.getType() == NLNotification.Type.REPLY_TOPIC) {
				Intent toTopicDetailActivity = new Intent(
						NotificationActivity.this, TopicDetailActivity.class);
				// The topic id is re-read from the content JSON at tap time; REPLY_TOPIC,
				// REPLY_COMMENT and COMMENT_DELETED all open TopicDetailActivity this way.
				toTopicDetailActivity.putExtra("topicId", (String) GsonUtil.GSON
						.fromJson(notification.getContent(), Map.class)
						.get("topicId"));
				startActivity(toTopicDetailActivity);
			} else if (notification.getType() == NLNotification.Type.REPLY_COMMENT) {
				Intent toTopicDetailActivity = new Intent(
						NotificationActivity.this, TopicDetailActivity.class);
				toTopicDetailActivity.putExtra("topicId", (String) GsonUtil.GSON
						.fromJson(notification.getContent(), Map.class)
						.get("topicId"));
				startActivity(toTopicDetailActivity);
			} else if (notification.getType() == NLNotification.Type.TOPIC_DELETED) {
				// 什么也不做
			} else if (notification.getType() == NLNotification.Type.COMMENT_DELETED) {
				Intent toTopicDetailActivity = new Intent(
						NotificationActivity.this, TopicDetailActivity.class);
				toTopicDetailActivity.putExtra("topicId", (String) GsonUtil.GSON
						.fromJson(notification.getContent(), Map.class)
						.get("topicId"));
				startActivity(toTopicDetailActivity);
			}
		}
	};

	/**
	 * 从服务器查数据
	 */
	private void query(int pageIndex, int pageSize,
			XQHttRequestTask.OnPostHandler<String> handler) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
				new XQHttpClient.StringResponseParser());

		XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
		// Paging and the login token go under "page", "pageSize" and "token".
		request.setUrl(ServerUrls.getMyNotificatons()).setMethod("get")
				.addPara("pageSize", "" + pageSize)
				.addPara("page", "" + pageIndex)
				.addPara("token", AppContext.instance.getLoginToken());

		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
		// Added to pendingRequestList; both outcomes of RequestPostHandler call
		// removeLatestRequestTask.
		pendingRequestList.add(requestTask);
	}

	/**
	 * Parses the envelope with a MapDeserializer registered for Map, set to build the "result"
	 * entry as PageVo<NLNotification> and to read Dates with DateTypeAdapter, so onSuccess can
	 * cast that entry straight to PageVo.
	 */
	private MessageResult deserializeData(String data) {
		MapDeserializer mapDeserializer = new MapDeserializer();

		Type type = new TypeToken<PageVo<NLNotification>>() {
		}.getType();

		mapDeserializer.setType("result", type).registerDeserialize(
				Date.class, new DateTypeAdapter());

		MessageResult messageResult = new GsonBuilder()
				.registerTypeAdapter(Map.class, mapDeserializer).create()
				.fromJson(data, MessageResult.class);
		return messageResult;
	}

	public class RequestPostHandler implements XQHttRequestTask.OnPostHandler<String> {

		/**
		 * True for pull-up, false for pull-down.
		 */
		private boolean isLoadMore = false;

		public RequestPostHandler(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		public void setIsLoadMore(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		@Override
		public void onSuccess(XQHttpClient.Result<String> result) {
			removeLatestRequestTask();
			MessageResult messageResult = deserializeData(result.getData());

			PageVo<NLNotification> data = (PageVo<NLNotification>) messageResult
					.getContent().get("result");

			List<NLNotification> pageList = data.getContent();

			// An empty adaptor is treated like load-more even on a pull-down, so the first page-0
			// response is appended and moves pageIndex from -1 to 0.
			if (isLoadMore || (adaptor.getCount() == 0)) {
				if (pageList.isEmpty()) {
					// On an empty page the indicator ends and pageIndex stays, so the next pull-up
					// asks for the same page.
					NLUIUtils.showToast(NotificationActivity.this, "没有数据");
					mPullRefreshListView.onRefreshComplete();
				} else {
					pageIndex++;
					adaptor.addMore(pageList);
					adaptor.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
			} else {// 去重
				// pageIndex is not changed here; page 0 only supplies the entries
				// NLUtil.getNewOneList returns for the head of the list.
				List<NLNotification> newOneList = NLUtil.getNewOneList(
						pageList, adaptor);
				adaptor.addAllToHead(newOneList);
				mPullRefreshListView.onRefreshComplete();
			}
		}

		@Override
		public void onFailure(XQHttpClient.Result<String> result) {
			removeLatestRequestTask();
			// Ends the indicator from either gesture; rows already shown stay.
			mPullRefreshListView.onRefreshComplete();
			NLUIUtils.alert(NotificationActivity.this, "发生错误，请检查网络");
		}

	}

}
