/*
 * Lists the logged-on user's own topics page by page with pull-to-refresh; a tap opens a topic,
 * and a row's button deletes it. Pull-down asks for page 0 and pull-up asks for the page after
 * pageIndex, both through query with the login token. RequestPostHandler parses the reply with
 * deserializeData, then either appends a page or puts new topics at the head. Requests live in the
 * pendingRequestList inherited from NLActivity: queries are appended and later removed as the
 * newest entry, deletions are inserted at the front and removed by reference, and onStop cancels
 * whatever remains.
 */
package com.solrirel.xqb.forum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.solrirel.xqb.bean.PageVo;
import com.solrirel.xqb.bean.Topic;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.util.HumanTime;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyTopicsActivity extends NLActivity {
    private NLArrayAdaptor<Topic> adaptor;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Last page appended to the list; while it is -1, pull-up's pageIndex + 1 asks for page 0.
     */
    private int pageIndex = -1; // 默认第一页0 开始
    /**
     * Sent as the pageSize parameter of every query, first page or later.
     */
    private int pageSize = 15;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nl_activity_my_topics);

        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the row's Topic, passed whole in the intent, so Topic must be
                // Serializable or Parcelable for putExtra to accept it.
                Topic topic = (Topic)view.getTag();
                Intent topicDetailIntent = new Intent(MyTopicsActivity.this, TopicDetailActivity.class);
                topicDetailIntent.putExtra("topic", topic);
                startActivity(topicDetailIntent);
                return;
            }
        });

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down asks for page 0; whether the reply is appended or put at the head
                // depends on whether the list already has rows.
                query(0, pageSize, new RequestPostHandler(false));
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after pages 0 and 1 are appended, pageIndex is 1, so this asks for page
                // 2. pageIndex only moves when that page arrives non-empty.
                query(pageIndex + 1, pageSize, new RequestPostHandler(true));
            }
        });

        adaptor = new NLArrayAdaptor<Topic>(this, new ArrayList<Topic>(), new NLArrayAdaptor.ViewCreator<Topic>(){
            @Override
            public View onCreate(int position, View convertView, ViewGroup parent, List<Topic> mList) {
                // Final so the delete listener below captures this row's topic.
                final Topic topic = mList.get(position);

                if(convertView == null){
                    convertView = LayoutInflater.from(MyTopicsActivity.this).inflate(R.layout.nl_my_topic_item, parent, false);
                }
                convertView.setTag(topic);

                TextView titleView = (TextView)convertView.findViewById(R.id.nl_my_topic_title);
                TextView sentTimeView = (TextView)convertView.findViewById(R.id.nl_my_topic_sendtime);
                TextView commentCountView = (TextView)convertView.findViewById(R.id.nl_my_topic_comment_count);

                titleView.setText(topic.getTitle());
                sentTimeView.setText(HumanTime.format(topic.getCreateTime()));
                // For 3 comments and 40 views this gives "3条回复, 40 次查看".
                String commentCountText = topic.getCommentCount() + "条回复, " + topic.getViewCount() + " 次查看";
                commentCountView.setText(commentCountText);

                TextView del_btn = (TextView)convertView.findViewById(R.id.nl_my_topic_item_delete_btn);
                // A new listener is set on every bind and replaces the one from the view's
                // previous topic, so a recycled row deletes the topic it now shows.
                del_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMyTopic(topic);
                    }
                });
                return convertView;
            }
        });

        mPullRefreshListView.setAdapter(adaptor);
        // The Handler is created on the main thread in onCreate, so the runnable runs there 300 ms
        // later, after layout. setRefreshing(true) then triggers the pull-down listener and the
        // first query.
        Handler uiThread = new Handler();
        uiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing(true);
            }
        }, 300);

    }

    /**
     * Several requests can be in flight at once, so this task removes itself by reference rather
     * than as the latest entry. It goes to the front of the list, so a query, which drops the
     * latest entry, doesn't drop it.
     */
    private void deleteMyTopic(final Topic topic){
        final XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        request.setUrl(ServerUrls.topic(topic.getId()))
                .setMethod("delete")
                .addPara("token", AppContext.instance.getLoginToken());

        requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                MyTopicsActivity.this.removeRequestTask(requestTask);
                Gson gson = new GsonBuilder().create();
                MessageResult messageResult =
                        gson.fromJson(result.getData(), MessageResult.class);

                // On success the same Topic object is removed from the adaptor's backing list,
                // matched through equals, and the list is redrawn. On a refusal the rows stay and
                // a general error alert is shown.
                if(messageResult.isSuccess()){
                    adaptor.getAll().remove(topic);
                    adaptor.notifyDataSetChanged();
                }else{
                    NLUIUtils.alert(MyTopicsActivity.this, "发生系统错误");
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                MyTopicsActivity.this.removeRequestTask(requestTask);
                NLUIUtils.alert(MyTopicsActivity.this, "发生了错误， 可能是网络原因导致的");
            }
        });

        requestTask.execute(request);
        pendingRequestList.add(0, requestTask);
    }


    private void query(int pageIndex, int pageSize, XQHttRequestTask.OnPostHandler<String> handler){
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        // Page index and size are sent as decimal strings, together with the login token.
        request.setUrl(ServerUrls.getMyTopics())
                .setMethod("get")
                .addPara("pageSize", "" + pageSize)
                .addPara("page", "" + pageIndex)
                .addPara("token", AppContext.instance.getLoginToken());

        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        // Appended last, so RequestPostHandler's removeLatestRequestTask treats it as the newest
        // entry.
        pendingRequestList.add(requestTask);
    }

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
            removeLatestRequestTask();
            MessageResult messageResult = deserializeData(result.getData());
            // A refused query (an expired login, say) brings no page; pageIndex and the list stay.
            if (!messageResult.isSuccess()) {
                mPullRefreshListView.onRefreshComplete();
                NLUIUtils.alert(MyTopicsActivity.this, messageResult.getMessage());
                return;
            }
            // The cast holds because deserializeData registered PageVo<Topic> as the type of the
            // "result" entry.
            PageVo<Topic> page = (PageVo<Topic>)messageResult.getContent().get("result");
            List<Topic> topicsList = page.getContent();

            // What gets added is the list NLUtil.getNewOneList builds from this page and the
            // adaptor, while the emptiness check below still looks at the raw page.
            List<Topic> newOneList = NLUtil.getNewOneList(topicsList, adaptor);

            // The page is appended on a pull-up, or when the list is empty, so a first pull-down
            // fills it and counts as page 0: pageIndex moves from -1 to 0. A pull-down on a filled
            // list puts the new topics at the head and leaves pageIndex unchanged.
            if(isLoadMore || adaptor.getCount() == 0){
                // An empty page leaves pageIndex unchanged, so the next pull-up asks for the same
                // page again.
                if(topicsList.isEmpty()){
                    NLUIUtils.showToast(MyTopicsActivity.this, "没有数据");
                    mPullRefreshListView.onRefreshComplete();
                }else{
                    MyTopicsActivity.this.pageIndex ++;
                    adaptor.addMore(newOneList);
                    adaptor.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                }
            }else{
                adaptor.addAllToHead(newOneList);
                mPullRefreshListView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(XQHttpClient.Result<String> result) {
            // A network or HTTP failure leaves both the rows and pageIndex unchanged.
            removeLatestRequestTask();
            mPullRefreshListView.onRefreshComplete();
            NLUIUtils.alert(MyTopicsActivity.this, "发生错误，请检查网络");
        }
    }

    /**
     * Like the message list's parser, except that the "result" entry becomes a PageVo<Topic>,
     * whose Date fields are read by DateTypeAdapter.
     */
    private MessageResult deserializeData(String data){
        MapDeserializer  mapDeserializer = new MapDeserializer();
        Type listType = new TypeToken<PageVo<Topic>>(){}.getType();
        mapDeserializer.setType("result", listType)
                .registerDeserialize(Date.class, new DateTypeAdapter());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Map.class, mapDeserializer)
                .create();

        MessageResult messageResult = gson.fromJson(data, MessageResult.class);
        return messageResult;
    }
}
