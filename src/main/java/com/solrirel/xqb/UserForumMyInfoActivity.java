/*
 * Lets the logged-in user edit the forum nickname and sex and replace the forum portrait. onCreate
 * fills the form from AppContext's login user and wires two clicks: the save button calls
 * saveInfo, and the portrait opens a photo picker whose result comes back through onActivityResult
 * to uploadPortaitImage. Both network paths build an XQHttpClient request, run it in an
 * XQHttRequestTask and add the task to the inherited pendingRequestList, which each handler trims
 * with removeLatestRequestTask. Only after the server reports success is the user object changed
 * and saved through AppContext, so after a failed save the form and the stored user can differ.
 */
package com.solrirel.xqb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class UserForumMyInfoActivity extends NLActivity {
    /**
     * user is fetched once in onCreate and is the object both success handlers update and then
     * pass to saveUser.
     */
    AppContext appContext;
    User user;
    RadioButton sexMaleRadioBtn;
    RadioButton sexFemaleRadioBtn;
    EditText nickTextView;
    ImageView portraitImageView;
    TextView portraitImageStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long start= System.currentTimeMillis();
        setContentView(R.layout.nl_activity_forum_my_info);
        appContext = (AppContext) getApplicationContext();
        user = appContext.getNewLoginUser();

        nickTextView = (EditText) findViewById(R.id.nl_myinfo_nick);
        // The forum nickname wins and the general nickname is only a fallback; when both are empty
        // the field keeps its layout default.
        String nick = user.getForumNick();
        if (!StringUtils.isEmpty(user.getForumNick())) {
            nickTextView.setText(nick);
        } else if (!StringUtils.isEmpty(user.getNick())) {
            nickTextView.setText(user.getNick());
        }

        RadioGroup sexGroupRadioBtn = (RadioGroup) findViewById(R.id.nl_myinfo_sex_group);
        sexMaleRadioBtn = (RadioButton) findViewById(R.id.nl_myinfo_sex_male);
        sexFemaleRadioBtn = (RadioButton) findViewById(R.id.nl_myinfo_sex_female);
        // With no stored sex neither radio is checked, so saveInfo refuses to save until the user
        // picks one.
        if (StringUtils.isEmpty(user.getSex())) {
            //todo 不做设置,下次改变
        } else {
            // Only the male value (compared case-insensitively) checks the male radio; every other
            // non-empty value checks female.
            if ("男".equalsIgnoreCase(user.getSex())) {
                sexMaleRadioBtn.setChecked(true);
            } else {
                sexFemaleRadioBtn.setChecked(true);
            }
        }

        portraitImageView = (ImageView) findViewById(R.id.nl_myinfo_portrait);
        setUserPortrait(user.getForumPortraitInfo(), portraitImageView, UserForumMyInfoActivity.this);

        View save = findViewById(R.id.nl_myinfo_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });

            findViewById(R.id.nl_myinfo_portrait).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(UserForumMyInfoActivity.this);
                    intent.setPhotoCount(0);
                    intent.setShowCamera(true);
                    // Request code 1 is the value onActivityResult checks for, so both places must
                    // change together.
                    startActivityForResult(intent, 1);
                }

            });
    }

    /**
     * Rejects an empty nickname or an unset sex with a toast before any dialog or request, then
     * POSTs to the update-by-fields URL for this user's id with the login token.
     */
    public void saveInfo() {
        String nick = nickTextView.getText().toString();
        if (StringUtils.isEmpty(nick)) {
            toast("昵称不能为空");
            return;
        }
        if (!(sexFemaleRadioBtn.isChecked() || sexMaleRadioBtn.isChecked())) {
            toast("请选择性别");
            return;
        }
        // Validation above guarantees one radio is checked, so an unchecked male radio means
        // female.
        String sex = sexMaleRadioBtn.isChecked() ? "男" : "女";
        final Dialog dialog = NLUIUtils.showMessage(UserForumMyInfoActivity.this, "保存中......");
        dialog.show();
        // fields and fieldsValue are parallel lists matched by index: forumNick pairs with nick at
        // index 0 and sex with sex at index 1, so both lists must be appended in the same order.
        List<String> fields = new ArrayList<>();
        fields.add("forumNick");
        fields.add("sex");
        List<String> fieldsValue = new ArrayList<>();
        fieldsValue.add(nick);
        fieldsValue.add(sex);
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.updateUserInfoByFields(user.getId().toString()))
                .addPara("fields", fields)
                .addPara("fieldsValue", fieldsValue)
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                // The task is removed from the pending list on both outcomes, before the dialog is
                // closed.
                removeLatestRequestTask();
                dialog.dismiss();
                Gson gson = new GsonBuilder().create();
                MessageResult messageResult = gson.fromJson(result.getData(), MessageResult.class);
                // The local user changes only when the body parses to a successful MessageResult;
                // nick and sex are the values captured when save was pressed, not the current
                // field text.
                if (messageResult.isSuccess()) {
                    UserForumMyInfoActivity.this.toast("保存成功");
                    user.setForumNick(nick);
                    user.setSex(sex);
                    AppContext.instance.saveUser(user);
                } else {
                    NLUIUtils.alert(UserForumMyInfoActivity.this, AppContext.instance.getString(R.string.nl_possible_server_error));
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                dialog.dismiss();
                NLUIUtils.alert(UserForumMyInfoActivity.this, "保存失败，可能是您的网络问题");
            }

        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        // The task is registered in pendingRequestList right after execute, so the list holds it
        // while it is in flight.
        pendingRequestList.add(requestTask);
    }

    private void toast(String s) {
        NLUIUtils.showToast(this, s);
    }

    /**
     * Acts only on RESULT_OK for request code 1 with non-null data, and only when the picker
     * returns exactly one path under SELECTED_PHOTOS; zero or several selections are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    ArrayList<String> photos =
                            data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (photos.size() == 1) {
                        String file_path = photos.get(0);
                        uploadPortaitImage(file_path);
                    }
                }
            }
        }
    }

    /**
     * Sends the chosen file as a multipart part named file labelled image/jpeg, plus the token as
     * a string part. On success the response's content.image map supplies the new image id and src
     * path, which become the user's forum portrait, are saved through appContext and are shown at
     * once.
     */
    private void uploadPortaitImage(final String uploading_image_file_uri) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.uploadForumPortrait())
                .addFileEntity("file", new File(uploading_image_file_uri), "image/jpeg")
                .addStringEntity("token", appContext.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                Gson gson = new GsonBuilder().create();
                MessageResult messageResult = gson.fromJson(result.getData(), MessageResult.class);
                if (messageResult.isSuccess()) {
                    Map map = (Map) messageResult.getContent().get("image");
                    String id = map.get("id").toString();
                    String image_path = map.get("src").toString();
                    User.CommonImage commonImage = new User.CommonImage();
                    // Gson turns JSON numbers in an untyped map into Double, so toString gives a
                    // value like "42.0"; Double.valueOf then intValue yields 42, where
                    // Integer.parseInt would throw.
                    commonImage.setId(Double.valueOf(id).intValue());
                    commonImage.setPath(image_path);
                    user.setForumPortrait(commonImage);
                    appContext.saveUser(user);
                    setUserPortrait(commonImage, portraitImageView, UserForumMyInfoActivity.this);
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                NLUIUtils.alert(UserForumMyInfoActivity.this, "上传失败，有可能是您的网络问题造成的");
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        pendingRequestList.add(requestTask);
    }

    /**
     * Resizes the stored path to 150 by 150 through NLUtil.resizeImage before ServerUrls.imagePath
     * builds the URL. Both branches apply the same CircleTransform and noFade, and a null image or
     * a failed load shows the default avatar.
     */
    public static void setUserPortrait(User.CommonImage commonImage, ImageView imageView, Context context) {
        CircleTransform circleTransform = new CircleTransform();
        if (commonImage != null) {
            String portraitURL = ServerUrls.imagePath(NLUtil.resizeImage(commonImage.getPath(), 150, 150));
            Picasso.with(context)
                    .load(portraitURL)
                    .error(R.drawable.nl_default_avatar)
                    .transform(circleTransform)
                    .noFade()
                    .into(imageView);
        } else {
            Picasso.with(context)
                    .load(R.drawable.nl_default_avatar)
                    .error(R.drawable.nl_default_avatar)
                    .transform(circleTransform)
                    .noFade()
                    .into(imageView);
        }
    }
}
