/*
 * Shows one shop's details and its comments, and lets the logged-in user post a new comment.
 * onCreate parses the "shopInfo" extra from JSON into a Map and fills the header views from it. It
 * then calls loadComment, which fetches the shop's comments and inflates one row per comment into
 * a LinearLayout. postComment sends the typed text; when the response status is 1, it appends a
 * locally built row for the current user instead of reloading the list. Both requests take the
 * shop id from the same map, and all rows are filled by populateCommentItem.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShopDetailActivity extends Activity {

    /**
     * Gson parses into an untyped Map, so every JSON number arrives as a Double. That is why "id"
     * and "distance" are cast to Double below.
     */
    private Map shopInfo = null;
    private View commentLoadingContainer;
    private TextView noCommentMessage;
    private LinearLayout listView;
    private EditText commentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xqb_activity_shop_detail);
        // 打开详情将商店信息转成map
        String shopInfoString = getIntent().getStringExtra("shopInfo");
        Gson gson = new GsonBuilder().create();
        shopInfo = gson.fromJson(shopInfoString, Map.class);

        // 获取控件
        ImageView imageView = (ImageView)findViewById(R.id.xqb_shop_detail_image);
        TextView nameTextView = (TextView)findViewById(R.id.xqb_shop_detail_name);
        TextView phonesTextView = (TextView)findViewById(R.id.xqb_shop_detail_phone);
        TextView addressTextView = (TextView)findViewById(R.id.xqb_shop_detail_address);
        TextView tagsTextView = (TextView)findViewById(R.id.xqb_shop_detail_tags);
        View callContainer = findViewById(R.id.xqb_shop_detail_phone_container);

        // 设置获取到的信息
        String images =  (String)shopInfo.get("images");
        String name =  (String)shopInfo.get("name");
        String address = (String)shopInfo.get("address");
        // Declared final so the dial click listener can capture it.
        final String phones = (String)shopInfo.get("phones");
        String tags = (String)shopInfo.get("tags");
        Double distance = (Double)shopInfo.get("distance");
        if(!StringUtils.isEmpty(images)){
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(0x66999999)
                    .borderWidthDp(1.0f)
                    .cornerRadiusDp(2)
                    .oval(false)
                    .build();
            // Only the first entry of the comma-separated value is shown. For example,
            // "a.jpg,b.jpg" loads a.jpg through ServerUrls.shopImage.
            String image = images.split(",")[0];
            Picasso.with(this)
                    .load(ServerUrls.shopImage(image))
                    .fit()
                    .transform(transformation)
                    .into(imageView);
        }
        nameTextView.setText(name);
        phonesTextView.setText(phones);
        // The distance is truncated, not rounded: 123.7 shows as "123米 " followed by the address.
        addressTextView.setText(distance.intValue() + "米 " + address);
        tagsTextView.setText(tags);
        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:"+phones));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // These fields must be assigned before loadComment runs at the end of onCreate, because it
        // changes their visibility straight away.
        commentLoadingContainer = findViewById(R.id.xqb_shop_detail_comment_loading_container);
        noCommentMessage = (TextView)findViewById(R.id.xqb_shop_detail_comment_message);
        listView = (LinearLayout) findViewById(R.id.xqb_shop_detail_comment_container);
        commentTextView = (EditText)findViewById(R.id.xqb_shop_detail_comment_text);
        Button sendComment = (Button) findViewById(R.id.xqb_shop_detail_comment_send_btn);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(commentTextView.getText()  .toString());
            }
        });
        loadComment();
    }

    /**
     * Empty text stops here with an alert and sends no request. Otherwise the method POSTs the
     * login token, the content and the shop id, with comment.target fixed to "1". A message dialog
     * stays open until either callback dismisses it.
     */
    private void postComment(final String comment) {
        if(StringUtils.isEmpty(comment)){
            NLUIUtils.alert(this, "请输入您的评论吧");
            return;
        }

        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        // The id is a Double from the Gson map, so intValue() + "" turns 42.0 into "42" rather
        // than "42.0".
        String shopId = ((Double)shopInfo.get("id")).intValue() + "";
        request.setMethod("POST")
                .setUrl(ServerUrls.commentCreate())
                .addPara("loginToken", ((AppContext)getApplication()).getLoginToken())
                .addPara("comment.content", comment)
                .addPara("comment.targetId", shopId)
                .addPara("comment.target", "1");


        final Dialog postingDialog = NLUIUtils.showMessage(this, "正在发表评论，请稍等哦。。。");
        requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                postingDialog.dismiss();
                String data = result.getData();
                Gson gson = new GsonBuilder().create();
                XQResponse xqResponse = gson.fromJson(data, XQResponse.class);
                // A status other than 1 is handled exactly like a network failure, by calling
                // onFailure directly.
                if (xqResponse.getStatus() != 1) {
                    onFailure(result);
                } else {
                    View view = createUserPostCommentItemView(comment);
                    // After an empty load, the list is hidden and the no-comment message is shown.
                    // The first posted comment swaps these two.
                    if (listView.getChildCount() == 0) {
                        listView.setVisibility(View.VISIBLE);
                        noCommentMessage.setVisibility(View.GONE);
                    }
                    // The new row goes after the rows already loaded, and the list is not fetched
                    // again.
                    listView.addView(view, listView.getChildCount());
                    NLUIUtils.showToast(ShopDetailActivity.this, "您的评论发表成功");

                    // The input is cleared only on success, so after a failure the text stays for
                    // another try.
                    commentTextView.setText("");
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                postingDialog.dismiss();
                NLUIUtils.alert(ShopDetailActivity.this, "网络发生异常，评论失败");
            }
        });
        requestTask.execute(request);
    }

    /**
     * The method first shows only the loading indicator. It then asks for a page size of 10000 so
     * that every comment, up to that count, comes back in one page. A "totalRow" of 0 and any
     * failure both end with the no-comment message. Otherwise each entry of "list" becomes an
     * appended row.
     */
    private void loadComment(){
        listView.setVisibility(View.GONE);
        noCommentMessage.setVisibility(View.GONE);
        commentLoadingContainer.setVisibility(View.VISIBLE);
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(new XQHttpClient.StringResponseParser());
        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        String shopId = ((Double)shopInfo.get("id")).intValue() + "";
        request.setMethod("GET")
                .setUrl(ServerUrls.shopComment(shopId))
                .addPara("pageSize", "10000");
        requestTask.setOnPostHandler(new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                String data = result.getData();
                Gson gson = new GsonBuilder().create();
                XQResponse xqResponse = gson.fromJson(data, XQResponse.class);
                if(xqResponse.getStatus() != 1){
                    onFailure(result);
                }else{
                    String content = xqResponse.getContent();
                    Map contentMap = new GsonBuilder().create().fromJson(content, Map.class);
                    // totalRow is a Double after the Gson Map parse, so it is compared with 0D.
                    if(((Double)contentMap.get("totalRow")).doubleValue() == 0D){
                        listView.setVisibility(View.GONE);
                        noCommentMessage.setVisibility(View.VISIBLE);
                        commentLoadingContainer.setVisibility(View.GONE);
                    }else {
                        listView.setVisibility(View.VISIBLE);
                        noCommentMessage.setVisibility(View.GONE);
                        commentLoadingContainer.setVisibility(View.GONE);
                        List comments = (List) contentMap.get("list");
                        List<View> views = createListView(comments);
                        for (View view : views) {
                            // Rows are appended without removing existing children; in this class
                            // only onCreate calls loadComment.
                            listView.addView(view);
                        }
                    }

                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                listView.setVisibility(View.GONE);
                noCommentMessage.setVisibility(View.VISIBLE);
                commentLoadingContainer.setVisibility(View.GONE);
            }
        });
        requestTask.execute(request);
    }

    /**
     * Each element is cast to a Map, the form Gson gives a JSON object. The keys such as
     * "user.nick" are looked up as literal flat names, not as nested objects. Rows are inflated
     * against listView with attachToRoot false, which gives them the parent's layout params; the
     * caller adds them.
     */
    private List<View> createListView(List comments){
        List<View> views = new ArrayList<>();
        for(Object comment : comments){
            Map commentInfo = (Map)comment;

            View convertView = LayoutInflater.from(this).inflate(R.layout.xqb_shop_comment_item, listView, false);

            String content = (String) commentInfo.get("content");
            String createDate = (String) commentInfo.get("createDate");
            String userNick = (String) commentInfo.get("user.nick");
            String userPortrait = (String) commentInfo.get("user.portrait");
            String xiaoQuName = (String)commentInfo.get("user.xiaoqu.name");

            populateCommentItem(convertView, userNick, xiaoQuName, userPortrait, content, createDate);
            views.add(convertView);
        }
        return views;
    }

    /**
     * Builds the row for a just-posted comment from the logged-in user held by AppContext. The
     * date is the device's current time formatted as yyyy-MM-dd HH:mm:ss, which
     * populateCommentItem then passes to friendly_time.
     */
    private View createUserPostCommentItemView(String comment){
        AppContext appContext = (AppContext)getApplication();
        View view = LayoutInflater.from(this).inflate(R.layout.xqb_shop_comment_item, listView, false);

        String content = comment;
        String createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        OldUser user = appContext.getLoginUser();
        String userNick = user.getNick();
        String userPortrait = user.getPortrait();
        String xiaoQuName = user.getXiaoQuName();

        populateCommentItem(view, userNick, xiaoQuName, userPortrait, content, createDate);
        return view;
    }

    /**
     * Used both for rows from the server and for the local row after posting. The header reads
     * "nick 来自 xiaoqu", and string concatenation prints a null part as "null". The portrait is
     * loaded only when its name is non-empty. The method returns the same view it was given.
     */
    private View populateCommentItem(View itemView, String userNick, String xiaoQuName, String userPortrait, String content, String createDate) {
        ImageView imageView = (ImageView) itemView.findViewById(R.id.xqb_shop_comment_user_portrait);
        TextView userInfoTextView = (TextView) itemView.findViewById(R.id.xqb_shop_comment_user_info);
        TextView sendDateTextView = (TextView) itemView.findViewById(R.id.xqb_shop_comment_send_date);
        TextView contentTextView = (TextView) itemView.findViewById(R.id.xqb_shop_comment_content);
        String userInfo = userNick + " 来自 " + xiaoQuName;
        userInfoTextView.setText(userInfo);
        sendDateTextView.setText(StringUtils.friendly_time(createDate));
        contentTextView.setText(content);
        if (!StringUtils.isEmpty(userPortrait)) {
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(0x66999999)
                    .borderWidthDp(1.0f)
                    .cornerRadiusDp(2)
                    .oval(false)
                    .build();
            Picasso.with(this)
                    .load(ServerUrls.userPortrait(userPortrait))
                    .fit().centerInside()
                    .transform(transformation)
                    .into(imageView);
        }
        return itemView;
    }

    /**
     * An ArrayAdapter over the raw comment maps. It passes resource id 0 because getView inflates
     * and fills rows itself. Unlike populateCommentItem, it shows createDate as given and loads
     * portraits without fit().
     */
    private class CommentListAdaptor extends ArrayAdapter{
        private List mList = null;


        public CommentListAdaptor(Context context, List list) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            Map commentInfo = (Map) mList.get(position);
            // A new row is inflated only when no recycled view is passed in; the text fields below
            // are overwritten on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShopDetailActivity.this).inflate(R.layout.xqb_shop_comment_item, parent, false);
            }

            String content = (String) commentInfo.get("content");
            String createDate = (String) commentInfo.get("createDate");
            String userNick = (String) commentInfo.get("user.nick");
            String userPortrait = (String) commentInfo.get("user.portrait");
            String xiaoQuName = (String)commentInfo.get("user.xiaoqu.name");

            ImageView imageView = (ImageView) convertView.findViewById(R.id.xqb_shop_comment_user_portrait);
            TextView userInfoTextView = (TextView) convertView.findViewById(R.id.xqb_shop_comment_user_info);
            TextView sendDateTextView = (TextView) convertView.findViewById(R.id.xqb_shop_comment_send_date);
            TextView contentTextView = (TextView) convertView.findViewById(R.id.xqb_shop_comment_content);


            String userInfo = userNick + " 来自 " + xiaoQuName;
            userInfoTextView.setText(userInfo);
            sendDateTextView.setText(createDate);
            contentTextView.setText(content);

            if(!StringUtils.isEmpty(userPortrait)) {
                Transformation transformation = new RoundedTransformationBuilder()
                        .borderColor(0x66999999)
                        .borderWidthDp(1.0f)
                        .cornerRadiusDp(2)
                        .oval(false)
                        .build();
                Picasso.with(ShopDetailActivity.this)
                        .load(ServerUrls.userPortrait(userPortrait))
                        .centerInside()
                        .transform(transformation)
                        .into(imageView);
            }
            return convertView;
        }
    }
}
