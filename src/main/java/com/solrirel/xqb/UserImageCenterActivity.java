/*
 * Shows the logged-in user's images in a three-column staggered grid and uploads newly picked
 * photos. On creation it fetches the account from the server, saves it, and fills the grid from
 * the account's images. Photos returned by the picker are appended as pending entries, and each
 * one starts its own upload. Upload callbacks then update or remove their entry, looking it up
 * again in the shared selectedPhotos list. Every change to that list is followed by an adapter
 * notification so the grid stays in step.
 */
package com.solrirel.xqb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.solrirel.xqb.widget.PhotoAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class UserImageCenterActivity extends NLActivity {

    public static final int PICK_UP_REQUEST_CODE = 1;
    public static final int PREVIEW_REQUEST_CODE = 2;

    /**
     * The adapter is given this same list object, so it is changed in place and never reassigned.
     */
    ArrayList<PhotoInfo> selectedPhotos = new ArrayList<PhotoInfo>();
    RecyclerView recyclerView;
    PhotoAdapter photoAdapter;

    AppContext appContext;

    /**
     * A grid entry is either server-backed, with id, image_path and image_status set, or pending,
     * with only uploading_image_file_uri set; a successful upload turns a pending entry into a
     * server-backed one.
     */
    public static class PhotoInfo{
        public Integer id;
        public String image_path;
        public String image_status;
        public String uploading_image_file_uri;
        public boolean isPortrait;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext)getApplicationContext();
        setContentView(R.layout.nl_activity_user_image_center);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        photoAdapter = new PhotoAdapter(this, selectedPhotos);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(photoAdapter);
        findViewById(R.id.nl_user_image_center_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(UserImageCenterActivity.this);
                // Allows at most six photos per pick, plus a camera option; the chosen paths come
                // back in onActivityResult under PICK_UP_REQUEST_CODE.
                intent.setPhotoCount(6);
                intent.setShowCamera(true);
                startActivityForResult(intent, PICK_UP_REQUEST_CODE);
            }
        });
        loadMyInfo();
    }

    /**
     * Sends a GET with the login token and keeps the task in pendingRequestList; both callbacks
     * call removeLatestRequestTask before anything else.
     */
    private void loadMyInfo() {
        final AppContext appContext = (AppContext)getApplicationContext();
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.myInfo()).addPara("token", appContext.getLoginToken())
                .setMethod("GET");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(stringResponsePaser);
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                MessageResult messageResult = deserializeData(result.getData());
                if (messageResult.isSuccess()) {
                    // The cast holds because deserializeData registers the User type for the
                    // "account" key.
                    User user = (User) messageResult.getContent().get("account");
                    AppContext.instance.saveUser(user);
                    // showUserImage reads the user back from appContext rather than using the
                    // local user.
                    showUserImage();
                } else {
                    NLUIUtils.showToast(UserImageCenterActivity.this, AppContext.instance.getString(R.string.nl_possible_server_error));
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                NLUIUtils.alert(UserImageCenterActivity.this, AppContext.instance.getString(R.string.nl_possible_network_problem));
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        pendingRequestList.add(requestTask);
    }

    /**
     * Registers MapDeserializer for every Map so that the "account" entry becomes a User, with
     * Date fields parsed by DateTypeAdapter.
     */
    private MessageResult deserializeData(String data) {
        MapDeserializer mapDeserializer = new MapDeserializer();
        Type userType = new TypeToken<User>(){}.getType();
        mapDeserializer.setType("account", userType).registerDeserialize(Date.class, new DateTypeAdapter());
        Gson gson = new GsonBuilder().registerTypeAdapter(Map.class, mapDeserializer).create();
        MessageResult messageResult = gson.fromJson(data, MessageResult.class);
        return messageResult;
    }

    private void showUserImage() {
        User user = appContext.getNewLoginUser();
        List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
        for (User.Image image : user.getImages()) {
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.id = image.getId();
            photoInfo.image_path = image.getPath();
            photoInfo.image_status = image.getStatus();
            photoInfos.add(photoInfo);
        }
        // Appends after any entries already in the list, then redraws the whole grid.
        selectedPhotos.addAll(photoInfos);
        photoAdapter.notifyDataSetChanged();
    }

    public void previewPhoto(Intent intent) {
        startActivityForResult(intent,PREVIEW_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> photos = null;
        // Only successful pick results are handled; if data is null or has no "SELECTED_PHOTOS"
        // extra, photos stays null and nothing is added.
        if (resultCode == RESULT_OK && requestCode == PICK_UP_REQUEST_CODE) {
            if (data != null) {
                photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            if (photos != null) {
                for (String photo_file_uri : photos) {
                    PhotoInfo pi = new PhotoInfo();
                    pi.uploading_image_file_uri = photo_file_uri;
                    selectedPhotos.add(pi);
                    // Each placeholder is announced at its own index before its upload starts;
                    // with 4 entries and 2 picks, the inserts land at 4 and then 5, and two
                    // uploads run.
                    photoAdapter.notifyItemInserted(selectedPhotos.size() - 1);
                    uploadImage(pi);
                }
            }
        }
    }

    /**
     * Posts a multipart form with the picked file as the "file" part, typed "image/jpeg", plus the
     * token; unlike loadMyInfo, this task is not added to pendingRequestList.
     */
    private void uploadImage(final PhotoInfo photoInfo) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.uploadUserImage())
                .addFileEntity("file", new File(photoInfo.uploading_image_file_uri), "image/jpeg")
                .addStringEntity("token", ((AppContext) getApplicationContext()).getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(stringResponsePaser);
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                Gson gson = new GsonBuilder().create();
                MessageResult messageResult = gson.fromJson(result.getData(), MessageResult.class);
                // The position is looked up when the callback runs, because earlier removals may
                // have shifted it; PhotoInfo has no equals override, so indexOf matches this exact
                // object.
                int position = selectedPhotos.indexOf(photoInfo);
                if (messageResult.isSuccess()) {
                    Map<String, Object> imageInfo = (Map<String, Object>) messageResult.getContent().get("image");
                    String id = imageInfo.get("id").toString();
                    String image_path = imageInfo.get("src").toString();
                    // Plain Gson parses untyped JSON numbers as Double, so status is converted to
                    // int, and id goes through its string form: 42.0 becomes "42.0" and then 42.
                    int status_ordinal = ((Double) imageInfo.get("status")).intValue();
                    Boolean portrait = (Boolean) imageInfo.get("portrait");
                    photoInfo.id = Double.valueOf(id).intValue();
                    photoInfo.image_path = image_path;
                    // The numeric status is used as an ordinal into AccountImageStatus and stored
                    // as that constant's name; for example, 1 selects the second constant.
                    photoInfo.image_status = User.AccountImageStatus.values()[status_ordinal].name();
                    // If the response has no "portrait" value, isPortrait keeps its default of
                    // false.
                    if (portrait != null) {
                        photoInfo.isPortrait = portrait;
                    }
                    // An empty URI marks the entry as uploaded.
                    photoInfo.uploading_image_file_uri = "";
                    photoAdapter.notifyItemChanged(position);
                } else {
                    // If the server rejects the upload, the entry is dropped silently; only the
                    // network-failure path shows an alert.
                    selectedPhotos.remove(position);
                    photoAdapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                // The alert says the upload failed and asks the user to check the network; the
                // pending entry is then removed the same way as on rejection.
                NLUIUtils.alert(UserImageCenterActivity.this, "上传失败，请检查您的网络");
                int position = selectedPhotos.indexOf(photoInfo);
                selectedPhotos.remove(position);
                photoAdapter.notifyItemRemoved(position);
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
    }

}
