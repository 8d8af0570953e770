/*
 * Drives a pull-to-refresh list of the logged-on user's latest conversations inside a fragment's
 * root view, which it doesn't create. init wires up the list, its adaptor and its listeners, then
 * starts a refresh. That refresh's pull-down listener posts the login token to the latest-talk URL
 * through query. Each request task stays in pendingRequestList until RequestPostHandler removes it
 * or onStop cancels it. On success the JSON is parsed by deserializeData, and its "messages" list
 * replaces the adaptor's rows. Each talk's sender is compared with loggedOnUser to decide whose
 * name, portrait and read status a row shows, and which user a tapped row opens in TalkActivity.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class MessageListController {
    private ViewGroup fragmentRootView;
    /**
     * Used to inflate rows, start TalkActivity and show alerts; the constructor casts its
     * application context to AppContext, so the app's Application must be that class.
     */
    private Activity context;
    private AppContext appContext;
    private NLArrayAdaptor<Talk> adaptor;
    private PullToRefreshListView mPullRefreshListView;

    /**
     * Tasks started by query and not yet finished; onStop cancels whatever is left here.
     */
    protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

    private int pageIndex = -1; // 默认第一页0 开始
    private int pageSize = 100;

    private User loggedOnUser = null;

    public MessageListController(ViewGroup fragmentRootView, Activity context, User loggedOnUser){
        this.fragmentRootView = fragmentRootView;
        this.context = context;
        appContext = (AppContext) context.getApplicationContext();
        this.loggedOnUser = loggedOnUser;
    }

    /**
     * cancel(true) also interrupts running tasks. The refresh indicator is ended here because the
     * handlers that normally end it belong to the tasks just cancelled. The null check lets this
     * run even if init never did.
     */
    public void onStop() {
        for( AsyncTask task : pendingRequestList){
            task.cancel(true);
        }

        pendingRequestList.clear();
        if(mPullRefreshListView != null)
            mPullRefreshListView.onRefreshComplete();
    }


    /**
     * Drops the newest entry rather than a given task, so it matches the finishing request only
     * when that request was the last one added. The empty check keeps remove(-1) from throwing
     * after onStop has cleared the list.
     */
    public void removeLatestRequestTask(){
        if(pendingRequestList.isEmpty())
            return;
        pendingRequestList.remove(pendingRequestList.size() - 1);
    }

    private boolean initialized = false;

    /**
     * Must run before reloadMessage, which uses mPullRefreshListView with no null check; a second
     * call replaces the listeners and swaps in a fresh, empty adaptor.
     */
    public void init(){

        mPullRefreshListView = (PullToRefreshListView)fragmentRootView.findViewById(R.id.nl_message_pull_refresh_list);
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // viewCreator tags every bound row with its Talk, so the tag always matches what
                // the row shows.
                Talk talk = (Talk) view.getTag();
                Integer targetUserId;
                // Comparing intValue() of both ids avoids Integer identity comparison; both
                // loggedOnUser and the talk's ids must be non-null here.
                if(loggedOnUser.getId().intValue() == talk.getSenderId().intValue()){ //我是发送者
                    targetUserId = talk.getReceiverId();
                }else{
                    targetUserId = talk.getSenderId();
                }

                Intent talkActivityIntent = new Intent(context, TalkActivity.class);
                talkActivityIntent.putExtra("targetUserId" , targetUserId);
                context.startActivity(talkActivityIntent);
                return;
            }
        });

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always runs the full latest-talk query, whose result replaces every
                // row.
                query(0, pageSize, new RequestPostHandler(false));
            }

            // Pulling up starts no request, so only the pull-down refresh loads talks.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        // The adaptor starts empty and gets rows only from RequestPostHandler.onSuccess.
        adaptor = new NLArrayAdaptor<Talk>(context, new ArrayList<Talk>(), viewCreator);
        mPullRefreshListView.setAdapter(adaptor);

        // Posted so it runs after the root view is attached and laid out; setRefreshing(true)
        // shows the refresh state and, through the pull-down listener above, fires the first
        // query.
        fragmentRootView.post(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing(true);
            }
        });

        // Set last, so isInitialized reports true only once the listeners and adaptor exist.
        initialized = true;
    }

    /**
     * Later bindings and taps compare against the new user; rows already on screen keep their
     * status until they are bound again.
     */
    public void setUser(User user) {
        this.loggedOnUser = user;
    }

    /**
     * Only ends the refresh indicator; it starts no request and leaves the rows as they are.
     */
    public void reloadMessage(){
        mPullRefreshListView.onRefreshComplete();
    }

    public boolean isInitialized(){
        return initialized;
    }

    /**
     * NLArrayAdaptor calls this for each position, passing a recycled convertView when it has one.
     * That is why every label, both status views' visibility and the portrait are set on each
     * call: otherwise a reused row would keep a previous talk's state.
     */
    public NLArrayAdaptor.ViewCreator<Talk> viewCreator = new NLArrayAdaptor.ViewCreator<Talk>(){
        @Override
        public View onCreate(int position, View convertView, ViewGroup parent, List<Talk> mList) {
            Talk talk = mList.get(position);

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.nl_message_item, parent, false);
            }
            // The item click listener in init reads this tag to find the other user.
            convertView.setTag(talk);

            TextView userName = (TextView)convertView.findViewById(R.id.nl_message_user_name);
            TextView content = (TextView)convertView.findViewById(R.id.nl_message_content);
            TextView messageTime = (TextView)convertView.findViewById(R.id.nl_message_time);
            TextView unreadStatus = (TextView)convertView.findViewById(R.id.nl_message_status);
            TextView status2 = (TextView)convertView.findViewById(R.id.nl_message_status_2);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.nl_message_user_portrait);


            String targetUserName;
            String targetUserImagePath;
            // At most one flag ends up true: sent and read gives readed, sent and unread gives
            // arrived, received and unread gives unreaded, and received and read leaves all three
            // false.
            boolean arrived = false;
            boolean readed = false;
            boolean unreaded = false;

            if(loggedOnUser.getId().intValue() == talk.getSenderId().intValue()){ //我是发送者
                targetUserName = talk.getReceiverName();
                targetUserImagePath = talk.getReceiverPortraitPath();

                //接受者读取
                if(talk.isReadedByReceiver()){
                    readed = true;
                }else{
                    arrived = true;
                }

            }else{ //我是接受者
                targetUserName = talk.getSenderName();
                targetUserImagePath = talk.getSenderPortraitPath();

                //我是接受者
                if(!talk.isReadedByReceiver()){
                    unreaded = true;
                }
            }

            //未读，已送达，已读显示
            if(readed || arrived){
                unreadStatus.setVisibility(View.GONE);
                status2.setVisibility(View.VISIBLE);
                if(readed){
                    status2.setText("已被阅读");
                }else
                    status2.setText("未被阅读");
            }else if(unreaded){
                unreadStatus.setVisibility(View.VISIBLE);
                status2.setVisibility(View.GONE);
                unreadStatus.setText("未读");
            }else{
                unreadStatus.setVisibility(View.GONE);
                status2.setVisibility(View.GONE);
            }

            userName.setText(targetUserName);
            // The content is rendered as HTML, so markup in it formats the text instead of
            // appearing literally.
            content.setText(Html.fromHtml(talk.getContent()));

            messageTime.setText(talk.getHumanTime());

            Transformation transformation = new CircleTransform();

            // With a portrait path, the path goes through NLUtil.resizeImage with 150 by 150 and
            // becomes a server URL, and a failed load falls back to the default avatar. Without
            // one, the default avatar is drawn directly through the same circle transform.
            if(!StringUtils.isEmpty(targetUserImagePath)){
                String path = NLUtil.resizeImage(targetUserImagePath, 150, 150);
                String portraitURL = ServerUrls.imagePath(path);

                Picasso.with(appContext).load(portraitURL).error(R.drawable.nl_default_avatar).transform(transformation).noFade().into(imageView);
            }else{
                Picasso.with(appContext).load(R.drawable.nl_default_avatar).transform(transformation).into(imageView);
            }

            return convertView;
        }
    };


    /**
     * 获取最新消息
     * @param pageIndex
     * @param pageSize
     * @param handler
     */
    private void query(int pageIndex, int pageSize, XQHttRequestTask.OnPostHandler<String> handler){
        // The response body is parsed as a plain String. The task is added to pendingRequestList
        // after execute so onStop can cancel it, and it is removed as the newest entry by
        // RequestPostHandler.
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        String url = ServerUrls.latestTalk();
        request.setUrl(url)
                .setMethod("post")
                .addPara("token", appContext.getLoginToken());

        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        pendingRequestList.add(requestTask);
    }

    /**
     * Both callbacks first drop the newest pending task and always end the refresh indicator, so
     * the spinner stops whatever the outcome.
     */
    public class RequestPostHandler implements XQHttRequestTask.OnPostHandler<String> {
        private boolean isLoadMore = false;
        public RequestPostHandler(boolean isLoadMore){
            this.isLoadMore = isLoadMore;
        }
        public void setIsLoadMore(boolean isLoadMore){
            this.isLoadMore = isLoadMore;
        }

        @Override
        public void onSuccess(XQHttpClient.Result<String> result) {
            // Done before parsing, so the entry is gone even if parsing below throws.
            removeLatestRequestTask();
            MessageResult messageResult = deserializeData(result.getData());
            // A refused query (an expired login, say) brings no talks; the rows stay.
            if (!messageResult.isSuccess()) {
                mPullRefreshListView.onRefreshComplete();
                NLUIUtils.alert(context, messageResult.getMessage());
                return;
            }
            // The cast holds because deserializeData registered List<Talk> as the type of the
            // "messages" entry.
            List<Talk> talks = (List<Talk>)messageResult.getContent().get("messages");
            // An empty list only shows a toast and keeps the current rows; a non-empty one
            // replaces them all through setData.
            if(talks.isEmpty()){
                NLUIUtils.showToast(context, "没有数据");
                mPullRefreshListView.onRefreshComplete();
            }else{
                adaptor.setData(talks);
                adaptor.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(XQHttpClient.Result<String> result) {
            // A network or HTTP failure leaves the rows untouched and shows a generic network
            // alert.
            removeLatestRequestTask();
            mPullRefreshListView.onRefreshComplete();
            NLUIUtils.alert(context, "发生错误，请检查您的网络");
        }
    }

    /**
     * A new Gson is built on each call with MapDeserializer registered for Map types. As a result,
     * the "messages" entry of the parsed result becomes a List<Talk> with its Date fields read by
     * DateTypeAdapter, rather than staying generic JSON values.
     */
    private MessageResult deserializeData(String data){
        MapDeserializer  mapDeserializer = new MapDeserializer();
        Type listType = new TypeToken<List<Talk>>(){}.getType();
        mapDeserializer.setType("messages", listType)
                .registerDeserialize(Date.class, new DateTypeAdapter());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Map.class, mapDeserializer)
                .create();

        MessageResult messageResult = gson.fromJson(data, MessageResult.class);
        return messageResult;
    }


}
