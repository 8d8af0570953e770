/*
 * Shows one forum tab: a pull-to-refresh list of topics for one tag, with a separate strip of
 * pinned topics above it. Pulling down queries page 0; once the list has rows, the returned topics
 * go to its head. Pulling up queries page pageIndex + 1 and appends the result. Each query runs as
 * an XQHttRequestTask, and its RequestPostHandler turns the JSON into a MessageResult, fills the
 * pinned strip from the "showOnTop" entry and fills the list from the "result" page. Tapping a row
 * or a pinned item opens the topic only for a logged-in user.
 */
package com.solrirel.xqb.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.Constants;
import com.solrirel.xqb.FragmentSelectedListener;
import com.solrirel.xqb.LoginActivity;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.adaptor.NLArrayAdaptor;
import com.solrirel.xqb.bean.PageVo;
import com.solrirel.xqb.bean.Topic;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.ExpressionUtil;
import com.solrirel.xqb.util.HumanTime;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ForumFragment extends NLFragment implements FragmentSelectedListener.OnFragmentSelectedListener
{
    private static final String TAG = ForumFragment.class.getName();
    private NLArrayAdaptor<Topic> adaptor;
    private LinearLayout showOnTopTopicContainer;
    private PullToRefreshListView mPullRefreshListView;
    private ViewGroup fragmentRootView;

    /**
     * Index of the last page appended, where -1 means none yet. The first successful load into an
     * empty list raises it to 0, so the next pull-up requests page 1.
     */
    private int pageIndex = -1;
    private int pageSize = 15;
    /**
     * Tag sent with each query; a null or empty value is replaced by "all" on the first query.
     */
    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setForumTag(String tag)
    {
        this.tag = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "==>create view of " + tag);
        fragmentRootView = (ViewGroup) inflater.inflate(R.layout.nl_fragment_forum, null);
        showOnTopTopicContainer = (LinearLayout) fragmentRootView.findViewById(R.id.nl_forum_show_on_top_container);
        mPullRefreshListView = (PullToRefreshListView) fragmentRootView.findViewById(R.id.pull_refresh_list);
        // Taps are resolved through the clicked row view, whose tag holds its Topic, and not
        // through the index.
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> listView, View clickedView, int index, long itemId)
            {
                onClickItem(clickedView);
            }
        });
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-down always asks for page 0. RequestPostHandler appends the result if the
                // list is empty and otherwise puts it at the head.
                query(0, pageSize, new RequestPostHandler(false));
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Asks for the page after the last one appended, so pageIndex 2 requests page 3.
                query(pageIndex + 1, pageSize, new RequestPostHandler(true));
            }
        });

        adaptor = new NLArrayAdaptor<Topic>(getActivity(), new ArrayList<Topic>(), new NLArrayAdaptor.ViewCreator<Topic>()
        {
            @SuppressWarnings("deprecation")
            @Override
            public View onCreate(int position, View convertView, ViewGroup parent, List<Topic> mList)
            {
                // convertView may be a recycled row that still shows an earlier topic, so every
                // field is set again below.
                final Topic topic = mList.get(position);
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.nl_topic_item, parent, false);
                // The row carries its Topic as its tag so onClickItem can recover it from the
                // clicked view alone.
                convertView.setTag(topic);
                View eliteView = convertView.findViewById(R.id.nl_elite_ic_view);
                final ImageView userPortrait = (ImageView) convertView.findViewById(R.id.nl_topic_item_user_portrait);
                TextView userNameView = (TextView) convertView.findViewById(R.id.nl_topic_item_user_name);
                TextView sentTimeView = (TextView) convertView.findViewById(R.id.nl_topic_item_send_time);
                TextView titleView = (TextView) convertView.findViewById(R.id.nl_topic_item_title);
                TextView contentView = (TextView) convertView.findViewById(R.id.nl_topic_item_content);
                TextView viewCountView = (TextView) convertView.findViewById(R.id.nl_topic_item_view_count);
                TextView commentCountView = (TextView) convertView.findViewById(R.id.nl_topic_item_comment_count);
                final LinearLayout imageContainer = (LinearLayout) convertView
                        .findViewById(R.id.nl_topic_item_image_container);

                eliteView.setVisibility(topic.isElite() ? View.VISIBLE : View.GONE);
                setUserPortrait(topic.getUser(), userPortrait, getActivity());
                userNameView.setText(topic.getUser().getForumNick());
                sentTimeView.setText(HumanTime.format(topic.getCreateTime()));

                titleView.setText(topic.getTitle());
                // The content goes through ExpressionUtil at the medium font size before display,
                // while the title is set as plain text.
                SpannableString spannableString = ExpressionUtil.getExpressionString(titleView.getContext(),
                        topic.getContent(), (int) getResources().getDimension(R.dimen.medium_font_size));
                contentView.setText(spannableString);
                commentCountView.setText("" + topic.getCommentCount());
                viewCountView.setText("" + topic.getViewCount());

                List<String> imagesList = new ArrayList<String>();
                // images holds a JSON array of image paths. Old thumbnails are removed only on
                // this path, and every other path hides the container, so thumbnails from a
                // recycled row are not left visible.
                if (!StringUtils.isEmpty(topic.getImages()))
                {
                    imageContainer.removeAllViews();
                    Type listType = new TypeToken<List<String>>()
                    {
                    }.getType();
                    Gson gson = new GsonBuilder().create();
                    imagesList = gson.fromJson(topic.getImages(), listType);
                    if (!imagesList.isEmpty())
                    {
                        // Caps a row at three thumbnails, so with five paths the loop adds three
                        // and then breaks.
                        int totalImageCountLimit = 3;
                        int imageAddedCounter = 0;
                        for (String imageSrc : imagesList)
                        {
                            // Each path becomes a server URL sized to 100x100 and is shown in a
                            // 100 dp square, converted to pixels for the device.
                            String resizeImageUrl = ServerUrls.imagePath(imageSrc);
                            resizeImageUrl = NLUtil.resizeImage(resizeImageUrl, 100, 100);

                            ImageView imageItem = new ImageView(getActivity());
                            int length = NLUIUtils.dip2px(getActivity(), 100);
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(length, length);
                            imageItem.setLayoutParams(param);
                            imageContainer.addView(imageItem);
                            Picasso.with(getActivity()).load(resizeImageUrl).fit().noFade().into(imageItem);

                            imageAddedCounter++;
                            if (imageAddedCounter == totalImageCountLimit)
                                break;
                        }

                        imageContainer.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imageContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    imageContainer.setVisibility(View.GONE);
                }

                return convertView;
            }
        });

        mPullRefreshListView.setAdapter(adaptor);

        // Posting defers the refresh until the returned view is attached. The list then reports
        // the refresh to the listener above as a pull-down, which loads page 0.
        fragmentRootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mPullRefreshListView.setRefreshing(true);
            }
        });

        return fragmentRootView;
    }

    @Override
    public void onSelected()
    {
        Log.d(TAG, "forum of category " + tag + " is selected");
        // Ends any refresh still in progress before deciding whether to reload. A list that
        // already has rows is left as it is.
        mPullRefreshListView.onRefreshComplete();
        // if no data has been loaded, reload data
        if (adaptor.getCount() == 0)
        {
            fragmentRootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mPullRefreshListView.setRefreshing(true);
                }
            });
        }
    }

    private void onClickItem(View clickedView)
    {
        // Both list rows and pinned items store their Topic as the view tag.
        Topic itemTopic = (Topic) clickedView.getTag();
        User user = AppContext.instance.getNewLoginUser();
        // The browse is logged before the login check, with an empty nick for a guest.
        NLRequestUtil.postMonitorLog(Constants.monitor_log_topicBrowsed, "topicId", itemTopic.getId().toString(), "user",
                user == null ? "" : user.getNick());
        if (user == null)
        {
            // Sends guests to LoginActivity instead of the topic, with a reason extra for that
            // screen.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("whyToLogin", "noAccessRight");
            startActivity(intent);
        }
        else
        {
            NLRequestUtil.topicBrowsedByUser(itemTopic.getId());

            Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
            intent.putExtra("topic", itemTopic);
            startActivity(intent);
        }
    }

    private void displayShowOnTopTopicList(List<Topic> showOnTopTopicList)
    {
        // A null or empty list leaves the pinned items from an earlier response on screen.
        if (showOnTopTopicList == null || showOnTopTopicList.isEmpty())
            return;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        showOnTopTopicContainer.removeAllViews();
        for (Topic item : showOnTopTopicList)
        {
            // Each item is inflated fresh, so the elite and top markers keep the layout's default
            // visibility unless they are made visible here.
            LinearLayout showOnTopItem = (LinearLayout) inflater.inflate(R.layout.nl_topic_show_on_top_item, null);

            showOnTopItem.setTag(item);
            View eliteView = showOnTopItem.findViewById(R.id.nl_elite_ic_view);
            View topView = showOnTopItem.findViewById(R.id.nl_show_on_top_ic_view);
            TextView topicTitle = (TextView) showOnTopItem.findViewById(R.id.nl_topic_show_on_top_item_title);

            if (item.isElite())
                eliteView.setVisibility(View.VISIBLE);
            if (item.isShowOnTop())
                topView.setVisibility(View.VISIBLE);
            topicTitle.setText(item.getTitle());

            showOnTopItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View clickedView)
                {
                    onClickItem(clickedView);
                }
            });

            showOnTopTopicContainer.addView(showOnTopItem);
        }
    }

    /**
     * pageSize2 is the value actually sent, and both callers pass the pageSize field. The login
     * token goes along as a parameter with the page, size and tag.
     */
    private void query(int page, int pageSize2, XQHttRequestTask.OnPostHandler<String> postHandler)
    {
        XQHttRequestTask<String> postTask = new XQHttRequestTask<String>(
                new XQHttpClient.StringResponseParser());

        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        // Rewrites the field itself, so later queries and log lines also use "all".
        if (StringUtils.isEmpty(tag))
            tag = "all";
        String url = ServerUrls.getTopics(tag);
        request.setUrl(url).setMethod("get")
                .addPara("pageSize", "" + pageSize2)
                .addPara("page", "" + page)
                .addPara("tag", tag)
                .addPara("token", AppContext.instance.getLoginToken());
        postTask.setOnPostHandler(postHandler);

        postTask.execute(request);
        // The task is tracked in pendingRequestList, and both handler callbacks call
        // removeLatestRequestTask when the response arrives.
        pendingRequestList.add(postTask);
    }

    /**
     * Handles the response to one query. isLoadMore chooses between appending and prepending, but
     * a response that reaches an empty list is always appended.
     */
    public class RequestPostHandler implements XQHttRequestTask.OnPostHandler<String>
    {
        private boolean isLoadMore = false;

        public RequestPostHandler(boolean isLoadMore)
        {
            this.isLoadMore = isLoadMore;
        }

        public void setIsLoadMore(boolean isLoadMore)
        {
            this.isLoadMore = isLoadMore;
        }

        @Override
        public void onSuccess(XQHttpClient.Result<String> postResult)
        {
            // Runs first, so the task is untracked even when the server refuses the query below.
            removeLatestRequestTask();
            MessageResult newPostMessage = deserializeData(postResult.getData());
            // A refused query (an expired login, say) brings no topics; the list stays.
            if (!newPostMessage.isSuccess())
            {
                mPullRefreshListView.onRefreshComplete();
                NLUIUtils.alert(getActivity(), newPostMessage.getMessage());
                return;
            }
            // add show on top topic
            @SuppressWarnings("unchecked")
            List<Topic> showOnTopTopics = (List<Topic>) newPostMessage.getContent().get("showOnTop");
            displayShowOnTopTopicList(showOnTopTopics);
            // add normal topic
            @SuppressWarnings("unchecked")
            PageVo<Topic> topicsPage = (PageVo<Topic>) newPostMessage.getContent().get("result");

            // The casts hold because deserializeData registers PageVo<Topic> for "result" and
            // List<Topic> for "showOnTop".
            List<Topic> posts = topicsPage.getContent();
            // The list added is whatever NLUtil.getNewOneList returns for the fetched posts and
            // the adaptor, while the empty check below tests the unfiltered posts.
            List<Topic> newPosts = NLUtil.getNewOneList(posts, adaptor);
            // A load-more or a first load appends. A pull-down on a list that already has rows
            // prepends and leaves pageIndex alone.
            if (isLoadMore || adaptor.getCount() == 0)
            {
                // An empty page leaves pageIndex unchanged, so the next pull-up asks for the same
                // page again. For example, at pageIndex 1 an empty page 2 keeps it at 1.
                if (posts.isEmpty())
                {
                    NLUIUtils.showToast(getActivity(), "没有数据");
                    mPullRefreshListView.onRefreshComplete();
                }
                else
                {
                    // A page is counted only when it brought posts.
                    pageIndex++;
                    adaptor.addMore(newPosts);
                    adaptor.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                }
            }
            else
            {
                // Prepending leaves paging untouched: the head is refreshed from page 0 while
                // pageIndex still points at the last page appended.
                adaptor.addAllToHead(newPosts);
                mPullRefreshListView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(XQHttpClient.Result<String> result)
        {
            // Stops the spinner and shows a network error alert; the list and pageIndex stay as
            // they were.
            removeLatestRequestTask();
            mPullRefreshListView.onRefreshComplete();
            NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
        }
    }

    private MessageResult deserializeData(String data)
    {
        // Builds a fresh Gson for each response. Its MapDeserializer types the "result" value as
        // PageVo<Topic> and the "showOnTop" value as List<Topic>, parses dates with
        // DateTypeAdapter, and is registered for Map so the map values in MessageResult come back
        // with these types.
        MapDeserializer mapDeserializer = new MapDeserializer();
        Type resultPagingObjectType = new TypeToken<PageVo<Topic>>()
        {
        }.getType();
        Type showOnTopResultType = new TypeToken<List<Topic>>()
        {
        }.getType();
        mapDeserializer.setType("result", resultPagingObjectType).setType("showOnTop", showOnTopResultType)
                .registerDeserialize(Date.class, new DateTypeAdapter());
        Gson gson = new GsonBuilder().registerTypeAdapter(Map.class, mapDeserializer).create();

        MessageResult messageResult = gson.fromJson(data, MessageResult.class);
        return messageResult;
    }

    /**
     * Shared helper that loads the user's portrait at 150x150 into a circle-cropped image. It uses
     * the default avatar if the load fails or the user has no portrait info.
     */
    public static void setUserPortrait(User tmpUser, ImageView portraitImage, Context activity)
    {
        CircleTransform transformation = new CircleTransform();
        if (tmpUser.getForumPortraitInfo() != null)
        {
            String url = ServerUrls.imagePath(NLUtil.resizeImage(tmpUser.getForumPortraitInfo().getPath(), 150, 150));
            Picasso.with(activity).load(url).error(R.drawable.nl_default_avatar).transform(transformation).noFade()
                    .into(portraitImage);
        }
        else
        {
            Picasso.with(activity).load(R.drawable.nl_default_avatar).transform(transformation).noFade()
                    .into(portraitImage);
        }
    }
}
