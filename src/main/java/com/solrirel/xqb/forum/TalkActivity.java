/*
 * Shows a private conversation between the logged-in user and a target user whose id arrives in
 * the intent extras, and lets the user send messages to that user. A short while after creation
 * the pull-to-refresh list is set refreshing, which starts its refresh listener and so loadTalk.
 * loadTalk fetches the target user and the message list in one GET, fills the header with the user
 * on the first load and replaces the list rows. targetUser stays null until that first accepted
 * load, so the header click and sendMessage do nothing before then. After a message is accepted,
 * the conversation is reloaded and the list scrolled to its end.
 */
package com.solrirel.xqb.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.adaptor.NLArrayAdaptor;
import com.solrirel.xqb.bean.Talk;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.RequestHelper;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkActivity extends NLActivity {
	private PullToRefreshListView mPullRefreshListView;
	private NLArrayAdaptor adaptor;
	private EditText messageInput;
	private Button sendBtn;
	/**
	 * Set in onCreate; sendMessage reads the login token from it.
	 */
	AppContext appContext = null;
	/**
	 * The view creator compares each message's sender with this user to pick a row layout.
	 */
	private User loggedUser = null;
	/**
	 * Filled from the first accepted loadTalk reply; header clicks and sendMessage check it for
	 * null.
	 */
	private User targetUser = null;
	private InputMethodManager imm;
	private ViewGroup userInfoContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nl_talk);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		appContext = (AppContext) getApplicationContext();
		loggedUser = appContext.getNewLoginUser();
		Bundle data = getIntent().getExtras();
		// getInt yields 0 when the targetUserId key is absent.
		final Integer targetUserId = data.getInt("targetUserId");

		userInfoContainer = (ViewGroup) findViewById(R.id.nl_talk_user_info_container);
		messageInput = (EditText) findViewById(R.id.nl_talk_message_input);
		sendBtn = (Button) findViewById(R.id.nl_talk_send_btn);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.nl_talk_pull_refresh_list);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		userInfoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first accepted load there is no user to show, so the click is
				// ignored.
				if (targetUser != null) {
				// go to user detail
				Intent userActivityIntent = new Intent(TalkActivity.this, UserDetailActivity.class);
				userActivityIntent.putExtra("user", targetUser);
				TalkActivity.this.startActivity(userActivityIntent);
				}
			}
		});

		mPullRefreshListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
			}
		});

		adaptor = new NLArrayAdaptor<Talk>(this, new ArrayList<Talk>(), viewCreator);
		mPullRefreshListView.setAdapter(adaptor);
		// Both pull directions run the same full reload; there is no paging, so either gesture
		// refetches the whole conversation.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TalkActivity.class.getName(), "====> onPullDownToRefresh start to load ...");
				loadTalk(targetUserId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TalkActivity.class.getName(), "====> onPullUpToRefresh start to load ...");
				loadTalk(targetUserId);
			}
		});

		//refresh data shortly after start
		messageInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TalkActivity.class.getName(), "start to refresh ...");
				// Setting the list refreshing 300 ms after onCreate starts the refresh listener,
				// which runs the first loadTalk.
				mPullRefreshListView.setRefreshing(true);
			}
		}, 300);

		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard so it does not stay over the list.
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				}
			}
		});

		//将这条消息标为已读
		NLRequestUtil.setTalkReaded(targetUserId + "");
	}

	/**
	 * Sends targetUserId and the login token as GET parameters; the reply must match the field
	 * types set up in deserializeData.
	 */
	private void loadTalk(final Integer targetUserId) {
		AppContext appContext = (AppContext) getApplicationContext();
		XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().setUrl(ServerUrls.talk())
				.addPara("targetUserId", targetUserId + "")
				.addPara("token", appContext.getLoginToken())
				.setMethod("GET");

		XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
		XQHttRequestTask<String> requestTask =	 new XQHttRequestTask<String>(stringResponsePaser);
		XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {

			@Override
			public void onSuccess(XQHttpClient.Result<String> result) {
				// The header is shown for any reply that reaches onSuccess, refused or not.
				userInfoContainer.setVisibility(View.VISIBLE);

				Log.d(TalkActivity.class.getName(), "load success and finish refresh");
				MessageResult messageResult = deserializeData(result.getData());
				// A refused load (an expired login, say) brings no talk; the rows stay.
				if (!messageResult.isSuccess()) {
					mPullRefreshListView.onRefreshComplete();
					NLUIUtils.alert(TalkActivity.this, messageResult.getMessage());
					return;
				}
				// These casts hold because deserializeData registered User for "targetUser" and
				// List<Talk> for "messages", so the content map holds typed values, not raw parsed
				// maps.
				User user = (User) messageResult.getContent().get("targetUser");
				List<Talk> talks = (List<Talk>) messageResult.getContent().get("messages");
				//如果是第一次加载，则要去使用返回的数据填充TargetUser
				if (TalkActivity.this.targetUser == null) {
					TalkActivity.this.targetUser = user;
					showUser(user);
				}
				// setData replaces every row with the fetched list. Each branch ends the refresh
				// indicator, since otherwise the list would stay in its refreshing state.
				adaptor.setData(talks);
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onFailure(XQHttpClient.Result<String> result) {
				// The refresh indicator is ended here too; the rows already shown stay.
				mPullRefreshListView.onRefreshComplete();
				NLUIUtils.alert(TalkActivity.this, "发生错误，请检查您的网络");
			}
		};

		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
	}

	/**
	 * Does nothing until the first load has set targetUser, since the receiver id comes from it.
	 */
	public void sendMessage() {
		if (targetUser != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", appContext.getLoginToken());
			params.put("receiverId", targetUser.getId().toString());
			params.put("content", messageInput.getText().toString());

			RequestHelper.sendRequest(ServerUrls.sendMessage(), "POST", params, new XQHttRequestTask.OnPostHandler<String>() {
				@Override
				public void onSuccess(XQHttpClient.Result<String> result) {
					// A refused message (an expired login, say) is told, and the input is kept.
					MessageResult messageResult = new GsonBuilder().create()
							.fromJson(result.getData(), MessageResult.class);
					if (!messageResult.isSuccess()) {
						NLUIUtils.alert(TalkActivity.this, messageResult.getMessage());
						return;
					}
					// loadTalk runs asynchronously; the input is cleared, the keyboard hidden and
					// the scroll posted without waiting for it.
					loadTalk(targetUser.getId());
					messageInput.setText("");
					imm.hideSoftInputFromWindow(userInfoContainer.getWindowToken(), 0);
					scrollMyListViewToBottom();
				}

				@Override
				public void onFailure(XQHttpClient.Result<String> result) {
					NLUIUtils.alert(TalkActivity.this, "发生失败，可能是网络问题");
				}
			});
		}
	}

	/**
	 * Posted on the inner ListView with a 100 ms delay rather than run at once.
	 */
	private void scrollMyListViewToBottom() {
		mPullRefreshListView.getRefreshableView().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Notify to select the last item
				mPullRefreshListView.getRefreshableView().setSelection(adaptor.getCount()-1);
				Log.d(TalkActivity.class.getSimpleName(), "scroll to bottom");
			}
		}, 100);
	}

	private void showUser(User user) {
		ImageView portraitView = (ImageView) findViewById(R.id.nl_talk_user_portrait);
		TextView userNameTextView = (TextView) findViewById(R.id.nl_talk_user_name);
		TextView userName2TextView = (TextView) findViewById(R.id.nl_talk_user_name_2);
		TextView lastLoginInTextView = (TextView) findViewById(R.id.nl_talk_user_last_login);
		TextView addressInfoTextView = (TextView) findViewById(R.id.nl_talk_user_address_info);


		String portraitURL = null;
		if (user.getPortrait() != null) {
			// The portrait path is turned into a 150 by 150 resized image URL; a user without a
			// portrait, or a URL that fails to load, shows the default avatar, and both cases are
			// cut to a circle.
			portraitURL = ServerUrls.imagePath(NLUtil.resizeImage(user.getPortrait().getPath(), 150, 150));
		}

		Transformation transformation = new CircleTransform();
		if (portraitURL != null) {
			Picasso.with(getApplicationContext()).
					load(portraitURL)
					.error(R.drawable.nl_default_avatar)
					.transform(transformation)
					.noFade()
					.into(portraitView);
		} else {
			Picasso.with(getApplicationContext()).
					load(R.drawable.nl_default_avatar)
					.transform(transformation)
					.into(portraitView);
		}

		userNameTextView.setText("和" + user.getNick() + "的聊天");
		userName2TextView.setText(user.getNick());
		lastLoginInTextView.setText(user.getHumanTime());
		// nullToEmpty stops a missing field from printing as "null": a user with a province but no
		// city shows the province alone.
		addressInfoTextView.setText("现居住：" + Strings.nullToEmpty(user.getLivingProvince())
				+ Strings.nullToEmpty(user.getLivingCity()) + "，籍贯："
				+ Strings.nullToEmpty(user.getHomeProvince()) + Strings.nullToEmpty(user.getHomeCity()));
	}

	/**
	 * Registers a MapDeserializer for Map.class that reads "messages" as List<Talk>, with dates
	 * through DateTypeAdapter, and "targetUser" as User, so MessageResult's content map holds
	 * typed objects. The other replies are parsed with a plain Gson and only read the success flag
	 * and message.
	 */
	private MessageResult deserializeData(String data) {
		MapDeserializer mapDeserializer = new MapDeserializer();
		Type type = new TypeToken<List<Talk>>(){}.getType();
		mapDeserializer.setType("messages", type).registerDeserialize(Date.class, new DateTypeAdapter());
		mapDeserializer.setType("targetUser", User.class);
		Gson gson = new GsonBuilder().registerTypeAdapter(Map.class, mapDeserializer).create();
		MessageResult messageResult = gson.fromJson(data, MessageResult.class);

		return messageResult;
	}

	// view creator -- deal with talk message item layout
	public NLArrayAdaptor.ViewCreator<Talk> viewCreator = new NLArrayAdaptor.ViewCreator<Talk>() {
		@Override
		public View onCreate(int position, View convertView, ViewGroup parent, List<Talk> mList)
		{
			// Each row is inflated anew; convertView is not reused. A message sent by the
			// logged-in user gets nl_talk_message_item2, any other gets nl_talk_message_item1.
			Talk talk = mList.get(position);
			View myView = null;
			// intValue compares the ids by value rather than by Integer identity.
			if (talk.getSenderId().intValue() == loggedUser.getId().intValue()) {
				myView = LayoutInflater.from(TalkActivity.this).inflate(R.layout.nl_talk_message_item2, parent, false);
			} else {
				myView = LayoutInflater.from(TalkActivity.this).inflate(R.layout.nl_talk_message_item1, parent, false);
			}

			TextView messageMeta = (TextView) myView.findViewById(R.id.nl_talk_meta);
			TextView MessageContent = (TextView) myView.findViewById(R.id.nl_talk_content);
			messageMeta.setText(talk.getHumanTime());

			// The literal two-character sequence backslash-n becomes a break tag before
			// Html.fromHtml, so escaped newlines show as line breaks; the rest of the content is
			// read as HTML.
			String contentHtml = talk.getContent().replace("\\n", "<br/>");
			MessageContent.setText(Html.fromHtml(contentHtml));
			return myView;
		}
	};
}
