/*
 * Shows one forum topic with its comments, loads further comment pages on pull-to-refresh, and
 * posts new comments or replies. The topic comes either from the intent's "topic" extra, after
 * which the first comment page is queried, or from a server fetch whose reply carries the topic
 * and its first comment page together. Each top-level comment becomes a numbered floor item
 * holding one text view per sub-comment, and ids already placed are skipped so overlapping pages
 * don't duplicate floors. Clicks on floors, sub-comments or the topic reply button set the shared
 * reply target that sendComment and its result handler read to choose the request parameter and
 * where the new comment is shown. The comment counters keep their current number in view tags,
 * which each successful send reads and raises by one.
 */
package com.solrirel.xqb.forum;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttRequestTask.OnPostHandler;
import com.solrirel.xqb.XQHttpClient.Result;
import com.solrirel.xqb.XQHttpClient.StringResponseParser;
import com.solrirel.xqb.XQHttpClient.XQRequest;
import com.solrirel.xqb.bean.PageVo;
import com.solrirel.xqb.bean.Topic;
import com.solrirel.xqb.bean.TopicComment;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.text.LinkTextViewUtil;
import com.solrirel.xqb.util.ExpressionUtil;
import com.solrirel.xqb.util.HumanTime;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TopicDetailActivity extends NLActivity {
	
	
	/**
	 * Log tag, used when a duplicate comment is skipped.
	 */
	private final static String TAG = TopicDetailActivity.class.getName();
	
	private View eliteView; // 加精
	private ImageView userPortrait; // 用户头像
	private TextView userNameView; // 用户名称
	private TextView sendTimeView; // 发送时间
	private TextView titleView; // 标题
	private TextView contentView; // 内容
	private LinearLayout imageContainer; // 图片容器
	private TextView viewCountView; // 查看数
	private TextView commentCountView; // 回复次数(底部)
	private TextView commentCountView2; // 回复次数
	private LayoutInflater inflater;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private LinearLayout commentContainer;
	
	private Button commentSendBtn;
	private EditText commentInputTextView;
	/**
	 * Comment the next send answers; null means the reply goes to the topic itself. Set by
	 * replyComment and replySubComment, cleared by the topic reply button and after a successful
	 * reply.
	 */
	private TopicComment currentReplyComment;
	
	/**
	 * Null when the activity was started with only an id, until loadTopic's reply fills it;
	 * combineTopic, queryComment and sendComment all dereference it.
	 */
	private Topic topic;
	/**
	 * Id used only for the server fetch; a non-empty "topicId" extra wins over the id of the
	 * "topic" extra.
	 */
	private Integer topicId = null;
	
	/**
	 * Stays -1 until some page has brought comments; it is read only to decide whether an empty
	 * page shows the "no more comments" toast.
	 */
	private int pageIndex = -1;
	/**
	 * Sent as the pageSize parameter of every comment query.
	 */
	private int pageSize = 15;
	/**
	 * Top-level comments the server's pages have brought, duplicates included: the offset of the
	 * next page. Floors added by sending are not counted, as the server lists them after the
	 * comments not loaded yet.
	 */
	private int loadedCommentCount = 0;
	/**
	 * Ids of top-level comments already shown as floors, including ones added by sending;
	 * addTopicComment checks it before adding a floor.
	 */
	private List<Integer> allTopicCommentId = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nl_activity_topic_detail);
		
		// May be null; then the topic must be fetched by id.
		topic = (Topic)getIntent().getSerializableExtra("topic");
		String topicIdStr = getIntent().getStringExtra("topicId");
		if (StringUtils.isNotEmpty(topicIdStr)) {
			// A non-numeric extra makes parseInt throw NumberFormatException here.
			topicId = Integer.parseInt(topicIdStr);
		} else {
			topicId = topic.getId();
		}
		
		inflater = LayoutInflater.from(this);
		eliteView = findViewById(R.id.nl_elite_ic_view);
		userPortrait = (ImageView)findViewById(R.id.nl_topic_user_portrait);
		userNameView = (TextView)findViewById(R.id.nl_topic_user_name);
		sendTimeView = (TextView)findViewById(R.id.nl_topic_send_time);
		titleView = (TextView)findViewById(R.id.nl_topic_detail_title);
		contentView = (TextView)findViewById(R.id.nl_topic_detail_content);
		imageContainer = (LinearLayout)findViewById(R.id.nl_topic_detail_image_container);
		commentContainer = (LinearLayout)findViewById(R.id.nl_topic_detail_comment_container);
		viewCountView = (TextView)findViewById(R.id.nl_topic_detail_view_count);
		View viewCountImgView = findViewById(R.id.nl_topic_detail_view_count_ic);
		commentCountView = (TextView)findViewById(R.id.nl_topic_detail_comment_count);
		View commentCountImgView = findViewById(R.id.nl_topic_detail_comment_count_ic);
		// The view and comment counters and their icons are forced visible on this screen.
		viewCountView.setVisibility(View.VISIBLE);
		viewCountImgView.setVisibility(View.VISIBLE);
		commentCountView.setVisibility(View.VISIBLE);
		commentCountImgView.setVisibility(View.VISIBLE);

		commentCountView2 = (TextView)findViewById(R.id.nl_topic_detail_comment_count2);
		pullToRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pull_refresh_scrollview);
		// Each pull asks for the next page; the result handler ends the refresh animation on every
		// path.
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The offset is the number of comments the pages have brought, so after 15 it asks
				// for comments from index 15 on; floors added by sending don't raise it, and
				// duplicates are dropped in addTopicComment.
				queryComment(topic.getId().toString(), loadedCommentCount, pageSize, new CommentLoadRequestPostHandler(true));
			}
		});
		
		View topicReplyView = findViewById(R.id.nl_topic_detail_reply_btn);
		// This is the activity's own reply button; floor items have a button with the same id that
		// replyComment binds separately.
		topicReplyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 评论楼主
				// 清除当前之前的回复地址
				currentReplyComment = null;
				commentInputTextView.setText("");
				showKeyboard(commentInputTextView);
			}
		});
		
		commentSendBtn = (Button)findViewById(R.id.nl_topic_detail_comment_send_btn);
		commentInputTextView = (EditText)findViewById(R.id.nl_topic_detail_comment_text);
		commentSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		// 如果已有帖子内容，否则从服务器加载
		if (topic != null) {
			// 组合帖子内容
			combineTopic();
			// The topic is already known, so only comments are fetched.
			loadComment();
		} else {
			// The fetched reply fills the topic and its first comment page at once, so loadComment
			// is not called on this path.
			loadTopic(topicId);
		}
	}
	
	private void loadTopic(Integer topicId) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new StringResponseParser());
		XQRequest request = new XQRequest();
		String url = ServerUrls.getTopic(topicId);
		// GET of the topic with the login token as parameter.
		request.setUrl(url).setMethod("get").addPara("token", AppContext.instance.getLoginToken());
		
		requestTask.setOnPostHandler(new OnPostHandler<String>() {
			@Override
			public void onSuccess(Result<String> result) {
				// 当发起请求后，数据传回到UI接口后，要把requestTask从当前待加载请求中移除
				removeRequestTask(requestTask);
				String data = result.getData();
				MapDeserializer mapDeserializer = new MapDeserializer();
				// A TypeToken is needed because the generic page type would otherwise be lost to
				// erasure, and MapDeserializer could not build typed comments.
				Type commentPageType = new TypeToken<PageVo<TopicComment>>(){}.getType();
				
				mapDeserializer.setType("topic", Topic.class)
					.setType("commentPage", commentPageType)
					.registerDeserialize(Date.class, new DateTypeAdapter());
				MessageResult messageResult = new GsonBuilder()
					.registerTypeAdapter(Map.class, mapDeserializer).create().fromJson(data, MessageResult.class);
				// A refused request shows the alert, then the page closes itself after the delay
				// below.
				if (!messageResult.isSuccess()) {
					NLUIUtils.alert(TopicDetailActivity.this, "帖子有可能被删除了");
					pullToRefreshScrollView.postDelayed(new Runnable() {
						// 在等待1.2秒后关闭页面
						@Override
						public void run() {
							finish();
						}
					}, 1200L);
				} else if (messageResult.isSuccess()) {
					Topic topic = (Topic)messageResult.getContent().get("topic");
					@SuppressWarnings("unchecked")
					PageVo<TopicComment> commentPage= (PageVo<TopicComment>)messageResult.getContent().get("commentPage");
					// The field must be set before combineTopic, which reads it rather than the
					// local.
					TopicDetailActivity.this.topic = topic;
					// 组合帖子
					combineTopic();
					// 添加评论列表
					addTopCommentList(commentPage.getContent());
					// Counted like a page from queryComment, so a later empty page tells there are
					// no more.
					if (!commentPage.getContent().isEmpty()) {
						pageIndex++;
					}
				} else {
					NLUIUtils.alert(TopicDetailActivity.this, "出现了错误，加载失败");
				}
			}
			@Override
			public void onFailure(Result<String> result) {
				// 当发起请求后，数据传回到UI接口后，要把requestTask从当前待加载请求中移除
				removeRequestTask(requestTask);
				NLUIUtils.alert(TopicDetailActivity.this, "加载失败，有可能是网络原因造成的");
			}
		});
		// The task is kept in pendingRequestList until either handler removes it.
		requestTask.execute(request);
		pendingRequestList.add(requestTask);
	}
	
	/**
	 * 将程序中的帖子内容填充到视图中
	 */
	private void combineTopic() {
		// The elite marker is only ever made visible here, never hidden.
		if (topic.isElite()) {
			eliteView.setVisibility(View.VISIBLE);
		}
		setUserPortrait(topic.getUser(), userPortrait, this);
		// The name line is the forum nick followed by the sex value, separated by one space.
		userNameView.setText(topic.getUser().getForumNick() + " " + topic.getUser().getSex());
		sendTimeView.setText(HumanTime.format(topic.getCreateTime()));
		titleView.setText(topic.getTitle());
		
		// ExpressionUtil turns the content into a spannable sized to the medium font dimension.
		SpannableString spannableString = ExpressionUtil.getExpressionString(contentView.getContext(), topic.getContent(), (int)getResources().getDimension(R.dimen.medium_font_size));
		contentView.setText(spannableString);
		
		// 装载所有的图片路径
		List<String> images = new ArrayList<String>();
		// images holds a JSON array of relative paths; null, empty or an empty array hides the
		// container.
		if (!StringUtils.isEmpty(topic.getImages())) {
			// Clearing first keeps a second call from stacking the same images twice.
			imageContainer.removeAllViews();
			Type type = new TypeToken<List<String>>(){}.getType();
			List<String> imageRelativePathList = new GsonBuilder().create().fromJson(topic.getImages(), type);
			if (!imageRelativePathList.isEmpty()) {
				for (String imageRelativePath: imageRelativePathList) {
					// Each image is asked for at 800 by 800 through resizeImage on its full URL.
					int imageWidth = 800; // 宽度
					String imageWebURL = NLUtil.resizeImage(ServerUrls.imagePath(imageRelativePath), imageWidth, imageWidth);
					ImageView imageView = new ImageView(this);
					LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.FILL_PARENT);
					// 注意图片的外边距
					layoutParams.setMargins(0, NLUIUtils.dip2px(this, 4), 0, 0);
					imageView.setLayoutParams(layoutParams);
					imageView.setMaxWidth(imageContainer.getWidth());
					imageContainer.addView(imageView);
					Picasso.with(this).load(imageWebURL).noFade().into(imageView);
				}
				imageContainer.setVisibility(View.VISIBLE);
			} else {
				imageContainer.setVisibility(View.GONE);
			}
		} else {
			imageContainer.setVisibility(View.GONE);
		}
		// 组合底部按钮点击数
		viewCountView.setText(""+topic.getViewCount());
		commentCountView.setText(""+topic.getCommentCount());
		commentCountView2.setText("评论 " + topic.getCommentCount());
		// The count is kept as an Integer tag so sendComment's handler can add one without parsing
		// the text.
		commentCountView.setTag(topic.getCommentCount()); // 设置评论数量，方便后续更新
		commentCountView2.setTag(topic.getCommentCount()); // 设置评论数量，方便后续更新
	}
	
	/**
	 * 添加评论列表
	 * 评论列表中可能有些原始评论并没有评论，所以从最新评论列表中过滤掉已经存在的评论
	 * @param commentList
	 */
	private void addTopCommentList(List<TopicComment> commentList) {
		// The offset grows by the whole page before duplicates are filtered: a page of 15 with 2
		// already-shown ids adds 15 here but only 13 floors.
		loadedCommentCount += commentList.size();
		for (int i = 0; i < commentList.size(); i++) {
			addTopicComment(commentList.get(i));
		}
	}
	
	/**
	 * 添加评论
	 * @param topicComment
	 */
	private void addTopicComment(final TopicComment topicComment) {
		// 重复加载的评论就不再加载到评论中了
		if (allTopicCommentId.contains(topicComment.getId())) {
			// A duplicate is only logged; no view is built for it.
			Log.d(TAG, "topic comment has already been there: " + topicComment.getId() + topicComment.getContent());
		} else {
			ViewGroup commentItem = createCommentViewAndSubCommentsAndBindEvent(topicComment);
			// 计算楼数
			TextView textView = (TextView)commentItem.findViewById(R.id.nl_topic_floor);
			// The floor number is one past the floors already shown, so the first placed comment
			// reads "第1楼"; skipped duplicates don't take a number.
			textView.setText("第" + (commentContainer.getChildCount() + 1) + "楼");
			textView.setVisibility(View.VISIBLE);
			// 添加到楼数
			commentContainer.addView(commentItem);
			// The id is recorded only after the view is added, so a later page with the same id is
			// skipped.
			allTopicCommentId.add(topicComment.getId());
		}
	}
	
	/**
	 * 创建评论，并加上点击事件
	 * 用于回复楼主使用的
	 * @param topicComment
	 * @return
	 */
	private ViewGroup createCommentViewAndSubCommentsAndBindEvent(final TopicComment topicComment) {
		// Both a tap on the whole item and its reply button call replyComment with this comment.
		ViewGroup commentItem = createCommentView(topicComment);
		// 设置评论容器点击事件，用户回复楼主
		commentItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				replyComment(topicComment);
			}
		});
		
		// 所有评论的子评论
		LinearLayout subCommentContainer = (LinearLayout)commentItem.findViewById(R.id.nl_topic_comment_sub_container);
		subCommentContainer.removeAllViews(); // 先清除所有的子评纶
		// The sub-comment list must not be null, since the loop would throw NullPointerException.
		for (TopicComment subComment: topicComment.getSubTopicCommentList()) {
			TextView subCommentTextView = createSubCommentTextViewAndBindEvent(subComment);
			subCommentContainer.addView(subCommentTextView);
		}
		
		View replyBtn = commentItem.findViewById(R.id.nl_topic_detail_reply_btn);
		replyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				replyComment(topicComment);
			}
		});
		return commentItem;
	}
	
	/**
	 * 创建评论视图
	 * @param topicComment
	 */
	private ViewGroup createCommentView(TopicComment topicComment) {
		// Inflated with no parent, so the layout params from the XML root are not applied until it
		// is added to commentContainer.
		ViewGroup commentItem = (ViewGroup)inflater.inflate(R.layout.nl_topic_comment_item, null);
		ImageView commentUserPortrait = (ImageView)commentItem.findViewById(R.id.nl_topic_user_portrait);
		TextView commentUserNameView = (TextView)commentItem.findViewById(R.id.nl_topic_user_name);
		TextView commentSendTimeView = (TextView)commentItem.findViewById(R.id.nl_topic_send_time);
		TextView commentContentView = (TextView)commentItem.findViewById(R.id.nl_topic_comment_item_content);
		
		// The comment object as tag lets sendComment's handler find this item with
		// findViewWithTag, which matches by equals.
		commentItem.setTag(topicComment); // 设置评论对象
		commentUserNameView.setText(topicComment.getUser().getForumNick() + " " + topicComment.getUser().getSex());
		setUserPortrait(topicComment.getUser(), commentUserPortrait, this);
		commentSendTimeView.setText(HumanTime.format(topicComment.getCreateTime()));
		
		SpannableString spannableString = ExpressionUtil.getExpressionString(this, topicComment.getContent(), (int)getResources().getDimension(R.dimen.medium_font_size));
		commentContentView.setText(spannableString);
		return commentItem;
	}
	
	/**
	 * 创建子评论并绑定它的点击事件
	 * @param subComment
	 * @return
	 */
	private TextView createSubCommentTextViewAndBindEvent(final TopicComment subComment) {
		TextView subCommentTextView = createSubCommentTextView(subComment);
		subCommentTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				replySubComment(view);
			}
		});
		return subCommentTextView;
	}
	
	/**
	 * 创建子评论
	 * @param subComment
	 * @return
	 */
	private TextView createSubCommentTextView(TopicComment subComment) {
		// The sub-item layout's root must be a TextView for this cast to hold.
		TextView textView = (TextView)inflater.inflate(R.layout.nl_topic_comment_sub_item, null);
		String userName = subComment.getUser().getForumNick(); // 获取用户名
		String comment_content = subComment.getContent(); // 获取内容
		String send_time = HumanTime.format(subComment.getCreateTime()); // 获取发送时间
		int link_color = getResources().getColor(R.color.nl_link_color);
		int smallSize = (int)this.getResources().getDimension(R.dimen.xsmall_font_size);
		int grayColor = this.getResources().getColor(R.color.gray);
		// The text is built as name in the link color, then ": content ", then the send time in
		// small gray.
		LinkTextViewUtil.appendColorText(textView, userName, link_color);
		textView.append(": " + comment_content + " ");
		// This tag feeds both replySubComment(View) and the send handler, which takes this view's
		// parent as the container for the new reply.
		textView.setTag(subComment); // 设置子评论容器的对象，用于回复时记录用
		LinkTextViewUtil.appendClickableText(textView, send_time, grayColor, smallSize, false, null);
		return textView;
	}
	
	/**
	 * 评论子评论
	 * @param subCommentView
	 */
	private void replySubComment(View subCommentView) {
		// The tag set in createSubCommentTextView is the comment being answered.
		TopicComment comment = (TopicComment)subCommentView.getTag();
		replySubComment(comment);
	}
	
	/**
	 * 评论子评论
	 * @param comment
	 */
	private void replySubComment(TopicComment comment) {
		currentReplyComment = comment;
		// 获取用户名
		String userName = comment.getUser().getForumNick();
		// The input is replaced by an "@name " prefix; showKeyboard then puts the cursor after it.
		commentInputTextView.setText("@" + userName + " ");
		showKeyboard(commentInputTextView);
	}
	
	private void replyComment(TopicComment comment) {
		// Unlike replySubComment, the input text is left as it is; only the target changes.
		currentReplyComment = comment;
		String userName = comment.getUser().getForumNick(); // 获取用户名
		showKeyboard(commentInputTextView);
	}
	
	/**
	 * 发送评论
	 */
	private void sendComment() {
		String commentContent = commentInputTextView.getText().toString(); // 获取回复内容
		// An empty input only shows a toast; no request is sent and the reply target is kept.
		if (StringUtils.isEmpty(commentContent)) {
			NLUIUtils.showToast(this, "评价内容不能为空");
		} else {
			final Dialog dialog = NLUIUtils.showMessage(this, "发布中......");
			// The progress dialog is closed in both handlers.
			dialog.show();
			XQRequest request = XQRequest.create()
					.setUrl(ServerUrls.sendComment(topic.getId().toString()))
					.addPara("content", commentContent)
					.addPara("token", AppContext.instance.getLoginToken()) // 添加登录标记
					.setMethod("POST");
			// Without a target the request has no commentId, which makes it a comment on the
			// topic.
			if (currentReplyComment != null) {
				String commentId = currentReplyComment.getId().toString();
				// 如果存在父级id，就使用父级id
				if (currentReplyComment.getParentId() != null)
					commentId = currentReplyComment.getParentId().toString();
				// Replies always attach to a top-level comment: answering a sub-comment with id 42
				// and parentId 7 sends commentId 7.
				request.addPara("commentId", commentId);
			}
			StringResponseParser stringResponsePaser = new StringResponseParser();
			XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(stringResponsePaser);
			OnPostHandler<String> handler = new OnPostHandler<String>() {
				@Override
				public void onSuccess(Result<String> result) {
					// Dismissed before parsing; the failure path dismisses it as well.
					dialog.dismiss();
					MapDeserializer mapDeserializer = new MapDeserializer();
					mapDeserializer.setType("comment", TopicComment.class)
						.registerDeserialize(Date.class, new DateTypeAdapter());
					// The content map's "comment" entry is typed as TopicComment, with dates read
					// by DateTypeAdapter.
					MessageResult messageResult = new GsonBuilder().registerTypeAdapter(Map.class, mapDeserializer)
							.create().fromJson(result.getData(), MessageResult.class);
					// A refused send (an expired login, say) brings no comment; the input is kept.
					if (!messageResult.isSuccess()) {
						NLUIUtils.alert(TopicDetailActivity.this, messageResult.getMessage());
						return;
					}
					
					// The new comment is shown at once from the server's reply, without reloading
					// the page.
					TopicComment topicComment = (TopicComment)messageResult.getContent().get("comment");
					// 如果当前有回复哪位评论
					if (currentReplyComment != null) {
						ViewGroup subCommentContainer;
						// For a top-level target the reply goes into the sub container inside its
						// floor; for a sub-comment target it goes into the container that already
						// holds that sub-comment view.
						if (currentReplyComment.getParentId() == null) {
							// 每个TopicCommentItem中的父容器
							subCommentContainer = (ViewGroup)commentContainer.findViewWithTag(currentReplyComment)
								.findViewById(R.id.nl_topic_comment_sub_container);
						} else {
							// 每个子评中的父容器
							subCommentContainer = (ViewGroup)commentContainer.findViewWithTag(currentReplyComment).getParent();
						}
						
						// The new sub-comment gets its own click handler, so it can be answered in
						// turn.
						View subCommentView = createSubCommentTextViewAndBindEvent(topicComment);
						subCommentContainer.addView(subCommentView);
						// 回复完成之后，清空当前评纶
						currentReplyComment = null;
					} else { // 如果对帖子内容回复
						// A floor added here is not counted in loadedCommentCount, so the next
						// page query still starts after the last server page.
						addTopicComment(topicComment);
					}
					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only after a successful send.
					imm.hideSoftInputFromWindow(commentInputTextView.getWindowToken(), 0);
					// 评论加1
					int totalCommentCount = ((Integer)commentCountView2.getTag()) + 1;
					commentCountView.setText("" + totalCommentCount);
					commentCountView2.setText("评论 " + (((Integer)commentCountView2.getTag()) + 1));
					commentCountView.setTag(totalCommentCount);// 设置评论数量，方便后续更新
					commentCountView2.setTag(totalCommentCount); // 设置评论数量，方便后续更新
					NLUIUtils.showToast(TopicDetailActivity.this, "回复成功");
					// The input is cleared only on success, so a refused or failed send keeps the
					// text for another try.
					commentInputTextView.setText("");
				}
				@Override
				public void onFailure(Result<String> result) {
					// On network failure the reply target and input are kept as they were.
					NLUIUtils.alert(TopicDetailActivity.this, "发布失败，有可能是网络原因造成的");
					dialog.dismiss();
				}
			};
			requestTask.setOnPostHandler(handler);
			requestTask.execute(request);
		}
	}
	
	/**
	 * Used for both the topic author and every comment author; a user without portrait info gets
	 * the default avatar, which is also the error image when loading fails.
	 */
	public static void setUserPortrait(User user, ImageView imageView, Context context) {
		CircleTransform circleTransform = new CircleTransform();
		if (user.getForumPortraitInfo() != null) {
			// Here resizeImage works on the relative path at 150 by 150 before imagePath makes it
			// a URL, the opposite order from the topic images.
			String portraitURL = ServerUrls.imagePath(NLUtil.resizeImage(user.getForumPortraitInfo().getPath(), 150, 150));
			Picasso.with(context).load(portraitURL)
				.error(R.drawable.nl_default_avatar_nologin).transform(circleTransform).noFade().into(imageView);
		} else {
			Picasso.with(context).load(R.drawable.nl_default_avatar_nologin)
				.error(R.drawable.nl_default_avatar_nologin).transform(circleTransform).noFade().into(imageView);
		}
	}
	
	private void loadComment() {
		// The first comment page is requested after 500 ms, from the comments loaded by then,
		// which is none.
		pullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 加载评论
				queryComment(topic.getId().toString(), loadedCommentCount, pageSize, new CommentLoadRequestPostHandler(true));
			}
		}, 500L);
	}
	
	/**
	 * GET of one comment page, with startIndex as offset and pageSize as length; the response is
	 * handled by the given handler.
	 */
	private void queryComment(String topicId, int startIndex, int pageSize, OnPostHandler<String> handler) {
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new StringResponseParser());
		XQRequest request = new XQRequest();
		String url = ServerUrls.getTopicComment(topicId);
		request.setUrl(url).setMethod("get").addPara("pageSize", ""+pageSize)
			.addPara("startIndex", ""+startIndex)
			.addPara("token", AppContext.instance.getLoginToken());
		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
		// Tracked like loadTopic's task; CommentLoadRequestPostHandler removes the latest entry
		// when the response comes back.
		pendingRequestList.add(requestTask);
	}
	
	/**
	 * Comment query replies hold the page under the key "result", typed as PageVo<TopicComment>
	 * with dates read by DateTypeAdapter.
	 */
	private MessageResult deserializeData(String data) {
		MapDeserializer mapDeserializer = new MapDeserializer();
		Type type = new TypeToken<PageVo<TopicComment>>(){}.getType();
		mapDeserializer.setType("result", type)
			.registerDeserialize(Date.class, new DateTypeAdapter());
		MessageResult messageResult = new GsonBuilder().registerTypeAdapter(Map.class, mapDeserializer).create().fromJson(data, MessageResult.class);
		return messageResult;
	}
	
	/**
	 * 显示键盘
	 * @param editText
	 */
	private void showKeyboard(EditText editText) {
		editText.requestFocus();//设置输入框获取焦点
		// Putting the cursor at the end keeps typing after any "@name " prefix.
		editText.setSelection(editText.getText().length());//把光标定位末尾
		// 显示输入法
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText,InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * 加载评论
	 */
	public class CommentLoadRequestPostHandler implements OnPostHandler<String> {
		
		private boolean isLoadMore = false;
		
		public CommentLoadRequestPostHandler(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}
		
		public void setIsLoadMore(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}
		
		@Override
		public void onSuccess(Result<String> result) {
			// The request is taken off the pending list first, on every outcome.
			removeLatestRequestTask();
			
			MessageResult messageResult = deserializeData(result.getData());
			// A refused query (the topic deleted, say) brings no page.
			if (!messageResult.isSuccess()) {
				pullToRefreshScrollView.onRefreshComplete();
				NLUIUtils.alert(TopicDetailActivity.this, messageResult.getMessage());
				return;
			}
			// 注意此处获取的返回类型一直要前置一个对象标记
			@SuppressWarnings("unchecked")
			PageVo<TopicComment> page = (PageVo<TopicComment>)messageResult.getContent().get("result");
			// The page's content list must not be null; isEmpty below would throw
			// NullPointerException.
			List<TopicComment> commentList = page.getContent();
			// 如果评论长度为空
			if (commentList.isEmpty()) {
				// The toast needs an earlier page with comments: a topic with no comments gets a
				// silent first empty page, while after loadTopic brought comments (pageIndex 0) an
				// empty pull shows it.
				if (pageIndex != -1) {
					NLUIUtils.showToast(TopicDetailActivity.this, "没有更多评论");
				}
				pullToRefreshScrollView.onRefreshComplete();
			} else {
				// Adding the page also raises loadedCommentCount, which sets the next query's
				// offset.
				addTopCommentList(commentList);
				// pageIndex advances only when a page brought comments; the next offset comes
				// from loadedCommentCount.
				pageIndex++;
				pullToRefreshScrollView.onRefreshComplete();
			}
		}
		@Override
		public void onFailure(Result<String> result) {
			// A failure leaves loadedCommentCount unchanged, so the next pull asks for the same
			// offset again.
			removeLatestRequestTask();
			pullToRefreshScrollView.onRefreshComplete();
			NLUIUtils.alert(TopicDetailActivity.this, "发生错误，请检查网络");
		}
	}
	
}
