/*
 * Shows the logged-in user's profile as an editable form, validates the entries, and posts them to
 * the server; it also uploads a new portrait photo. onCreate fills every widget from the User held
 * by AppContext, and a background task loads province and city names from an asset to wire two
 * linked province and city spinner pairs. saveInfo copies the form into that same User object,
 * saves it locally and sends a POST request. Picking a photo returns through onActivityResult to
 * uploadPortaitImage, whose response updates the User's images and redraws the portrait through
 * setPortrait.
 */
package com.solrirel.xqb;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrirel.xqb.bean.Province;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.picasso.GlideCircleTransform;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class UserMyInfoActivity extends NLActivity {

    /**
     * The logged-in user from AppContext. saveInfo and the upload handler change this object in
     * place and pass it to appContext.saveUser, so the form and local storage stay in step.
     */
    User user;

    ImageView portraitImageView;
    TextView portraitImageStatus;

    AppContext appContext;

    EditText nickTextView;
    RadioButton sexMaleRadioBtn;
    RadioButton sexFemaleRadioBtn;

    Spinner tallSpinner;

    Spinner birthYearSpinner;

    Spinner livingProvinceSpinner;
    Spinner livingCitySpinner;
    Spinner homeProvinceSpinner;
    Spinner homeCitySpinner;

    EditText addressTextView;

    Spinner degreeSpinner;
    EditText schoolTextView;

    EditText professionTextView;
    EditText qqTextView;
    EditText wechatTextView;
    EditText introduceTextView;

    /**
     * Static, so they are shared by every instance of this activity. The background task in
     * onCreate overwrites both each time it runs, and onPostExecute reads provinces after that.
     */
    static String province_city_json;
    static List<Province> provinces;

    /**
     * Builds the whole form in one pass. The province and city spinners are looked up before the
     * background task starts, because onPostExecute needs them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long start = System.currentTimeMillis();
        setContentView(R.layout.nl_activity_my_info);

        appContext = (AppContext) getApplicationContext();

        long start3 = System.currentTimeMillis();

        user = appContext.getNewLoginUser();
        // The tip stays visible if the profile is incomplete or every image is still unverified.
        // The message below gets one line for each of those conditions, followed by a fixed
        // closing sentence.
        if (user.isUserInfoCompleted() && !user.isAllImageNotVerified()) {
            findViewById(R.id.nl_myinfo_tip_txt).setVisibility(View.GONE);
        }

        String message = "";
        if (user.isAllImageNotVerified()) {
            message += "只有上传照片通过审核后，才可以查看其他战友照片\n";
        }
        if (!user.isUserInfoCompleted()) {
            message += "只有完善个人资料后，才可以查看其他战友信息\n";
        }
        message += "肝友爱是一个真诚的交友应用，资料必须严格审核";
        ((TextView) findViewById(R.id.nl_myinfo_tip_txt)).setText(message);

        if (!user.isUserInfoCompleted()) {
            Log.d("userinfo", "load user from disk: " + (System.currentTimeMillis() - start3));
        }

        View save = findViewById(R.id.nl_myinfo_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveInfo();
            }
        });

        // The picker is started with request code 1. onActivityResult only acts on that code.
        findViewById(R.id.nl_myinfo_portrait).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(UserMyInfoActivity.this);
                intent.setPhotoCount(0);
                intent.setShowCamera(true);
                startActivityForResult(intent, 1);
            }
        });

        // Birth years run from 1970 to 2000 inclusive, which is 31 entries. The stored year is
        // matched as text, so 1985 becomes "1985" and is selected at index 15.
        List<String> ageList = new ArrayList<>();
        for (int i = 1970; i < 2001; i++) {
            ageList.add(i + "");
        }

        // Heights run from 150 to 199, each with the centimetre suffix. A stored 175 is matched as
        // "175厘米", which is index 25. saveInfo strips the suffix again before it parses or sends
        // the value.
        List<String> tallList = new ArrayList<>();
        for (int i = 150; i < 200; i++) {
            tallList.add(i + "厘米");
        }

        String nick = user.getNick();
        String birthYear = user.getBirthYear() + "";
        String tall = user.getTall() + "厘米";
        String degree = user.getDegree();

        portraitImageView = (ImageView) findViewById(R.id.nl_myinfo_portrait);
        portraitImageStatus = (TextView) findViewById(R.id.nl_myinfo_image_tip);

        long start2 = System.currentTimeMillis();
        setPortrait(user.getPortrait());
        Log.d("userinfo", "set portrat time: " + (System.currentTimeMillis() - start2));

        nickTextView = (EditText) findViewById(R.id.nl_myinfo_nick);
        nickTextView.setText(nick);

        RadioGroup group = (RadioGroup) findViewById(R.id.nl_myinfo_sex_group);
        sexMaleRadioBtn = (RadioButton) findViewById(R.id.nl_myinfo_sex_male);
        sexFemaleRadioBtn = (RadioButton) findViewById(R.id.nl_myinfo_sex_female);
        // "男" checks the male button, and any other non-empty value checks the female one. An
        // empty value leaves both unchecked, and saveInfo then refuses to save until one is
        // chosen.
        if (!StringUtils.isEmpty(user.getSex())) {
            if ("男".equalsIgnoreCase(user.getSex())) {
                sexMaleRadioBtn.setChecked(true);
            } else {
                sexFemaleRadioBtn.setChecked(true);
            }
        }

        birthYearSpinner = (Spinner) findViewById(R.id.nl_myinfo_birthYear);
        ArrayAdapter<String> ageAdaptor = new ArrayAdapter<String>(this, R.layout.nl_common_item, R.id.nl_common_item_txt, ageList);
        birthYearSpinner.setAdapter(ageAdaptor);
        birthYearSpinner.setSelection(ageList.indexOf(birthYear));

        tallSpinner = (Spinner) findViewById(R.id.nl_myinfo_tall);
        ArrayAdapter<String> tallAdaptor = new ArrayAdapter<String>(this, R.layout.nl_common_item, R.id.nl_common_item_txt, tallList);
        tallSpinner.setAdapter(tallAdaptor);
        tallSpinner.setSelection(tallList.indexOf(user.getTall() + "厘米"));

        livingProvinceSpinner = (Spinner) findViewById(R.id.nl_myinfo_livingProvince);
        livingCitySpinner = (Spinner) findViewById(R.id.nl_myinfo_livingCity);
        homeProvinceSpinner = (Spinner) findViewById(R.id.nl_myinfo_homeProvince);
        homeCitySpinner = (Spinner) findViewById(R.id.nl_myinfo_homeCity);

        // The asset read and JSON parse run in doInBackground, away from the UI thread.
        // onPostExecute runs on the UI thread, builds the name list and a name-to-cities map, then
        // wires the living pair and the home pair with the user's saved values.
        AsyncTask<Object, String, String> cascadeProvinceCityTask = new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... arg0) {
                province_city_json = ((AppContext) getApplicationContext()).getFromAssets("province_city.json");
                provinces = new GsonBuilder().create().fromJson(province_city_json, new TypeToken<List<Province>>() {
                }.getType());

                return "";
            }

            @Override
            protected void onPostExecute(String unused) {

                List<String> provinceList = new ArrayList<String>();
                Map<String, List<String>> provinceToCitysMap = new HashMap<String, List<String>>();
                // Provinces keep their JSON order in the list. If two provinces share a name, the
                // list holds both, but the map keeps only the cities of the later one.
                for (Province p : provinces) {
                    provinceList.add(p.getName());
                    List<String> citys = new ArrayList<String>();
                    for (Province.City city : p.getCitys()) {
                        citys.add(city.getName());
                    }

                    provinceToCitysMap.put(p.getName(), citys);
                }

                cascadeProvinceCity(livingProvinceSpinner, livingCitySpinner, provinceList, provinceToCitysMap, user.getLivingProvince(), user.getLivingCity());
                cascadeProvinceCity(homeProvinceSpinner, homeCitySpinner, provinceList, provinceToCitysMap, user.getHomeProvince(), user.getHomeCity());

            }
        };
        cascadeProvinceCityTask.execute();

        addressTextView = (EditText) findViewById(R.id.nl_myinfo_address);
        addressTextView.setText(user.getAddress());

        // The order of this list is what the spinner shows. The stored degree is selected by an
        // exact text match against these entries.
        List<String> degreeList = new ArrayList<>();
        degreeList.add("初中");
        degreeList.add("高中");
        degreeList.add("大专");
        degreeList.add("本科");
        degreeList.add("研究所");
        degreeList.add("博士");

        degreeSpinner = (Spinner) findViewById(R.id.nl_myinfo_degree);
        ArrayAdapter<String> degreeAdaptor = new ArrayAdapter<String>(this, R.layout.nl_common_item, R.id.nl_common_item_txt, degreeList);
        degreeSpinner.setAdapter(degreeAdaptor);
        degreeSpinner.setSelection(degreeList.indexOf(user.getDegree()));

        schoolTextView = (EditText) findViewById(R.id.nl_myinfo_scholl);
        schoolTextView.setText(user.getSchool());

        professionTextView = (EditText) findViewById(R.id.nl_myinfo_profession);
        professionTextView.setText(user.getProfession());

        qqTextView = (EditText) findViewById(R.id.nl_myinfo_qq);
        qqTextView.setText(user.getQq());

        wechatTextView = (EditText) findViewById(R.id.nl_myinfo_wechat);
        wechatTextView.setText(user.getWechat());

        introduceTextView = (EditText) findViewById(R.id.nl_myinfo_introduce);
        introduceTextView.setText(user.getIntroduce());

        Log.d("userinfo", "all time: " + (System.currentTimeMillis() - start));
    }

    /**
     * Loads the resized portrait URL, cropped to a circle, and falls back to the default avatar if
     * loading fails. The status text is cleared for VALID and set to the not-verified notice for
     * NOT_VERIFIED. Any other status leaves the text as it was. A null portrait shows the default
     * avatar and an upload prompt.
     */
    private void setPortrait(User.Image portrait) {
        if (portrait != null) {
            Glide.with(this)
                    .load(ServerUrls.getResizedPortraitURL(portrait))
                    .transform(new GlideCircleTransform(this))
                    .error(R.drawable.nl_default_avatar)
                    .into(portraitImageView);

            String portrait_status = portrait.getStatus();
            if (User.AccountImageStatus.NOT_VERIFIED.name().equalsIgnoreCase(portrait_status)) {
                portraitImageStatus.setText(R.string.nl_image_not_verified2);
            } else if (User.AccountImageStatus.VALID.name().equalsIgnoreCase(portrait_status)) {
                portraitImageStatus.setText("");
            }
        } else {
            Glide.with(this)
                    .load(R.drawable.nl_default_avatar)
                    .transform(new GlideCircleTransform(this))
                    .error(R.drawable.nl_default_avatar)
                    .into(portraitImageView);
            portraitImageStatus.setText("上传照片后，才能查看战友照片");
        }
    }

    /**
     * Reads the fields in form order. The first failing rule shows a toast and returns before the
     * dialog, the request or any change to the user. Once every rule passes, the local User is
     * updated and saved before the server replies, so the local copy keeps the edits even if the
     * request then fails.
     */
    public void saveInfo() {
        String nick = nickTextView.getText().toString();
        if (StringUtils.isEmpty(nick)) {
            toast("昵称不能为空");
            return;
        }

        // Both buttons unchecked means the sex was never chosen; the onCreate logic leaves them
        // that way when no sex is stored.
        if (!(sexFemaleRadioBtn.isChecked() || sexMaleRadioBtn.isChecked())) {
            toast("请选择性别");
            return;
        }

        String sex = null;
        if (sexMaleRadioBtn.isChecked()) {
            sex = "男";
        } else {
            sex = "女";
        }

        // The selected height still carries the suffix, for example "175厘米". It is stripped to
        // "175" both for the request and for Integer.valueOf.
        String tall = (String) tallSpinner.getSelectedItem();
        if (!check("身高", tall)) {
            return;
        }

        String birthYear = (String) birthYearSpinner.getSelectedItem();
        if (!check("年龄", birthYear)) {
            return;
        }

        String livingProvince = (String) livingProvinceSpinner.getSelectedItem();
        String livingCity = (String) livingCitySpinner.getSelectedItem();
        if (!check("居住地", livingProvince)) {
            return;
        }

        if (!check("居住地", livingCity)) {
            return;
        }

        String homeProvince = (String) homeProvinceSpinner.getSelectedItem();
        String homeCity = (String) homeCitySpinner.getSelectedItem();
        if (!check("祖籍", homeProvince)) {
            return;
        }

        if (!check("祖籍", homeCity)) {
            return;
        }

        String address = addressTextView.getText().toString();
        if (!check("大概地址", address)) {
            return;
        }

        String degree = (String) degreeSpinner.getSelectedItem();
        if (!check("学历", degree)) {
            return;
        }

        String school = schoolTextView.getText().toString();

        String profession = professionTextView.getText().toString();
        if (!check("职业", profession)) {
            return;
        }

        String qq = qqTextView.getText().toString();
        if (!check("QQ", qq)) {
            return;
        }
        // Besides the isNumeric test, values shorter than six characters are rejected. For example
        // "12345" fails and "123456" passes the length rule.
        if (!StringUtils.isNumeric(qq) || qq.length() < 6) {
            toast("请输入正确格式的QQ");
            return;
        }

        String wechat = wechatTextView.getText().toString();

        String introduce = introduceTextView.getText().toString();
        if (!check("自我介绍", introduce)) {
            return;
        }

        // The dialog is shown before the request starts and is closed in both handlers.
        final Dialog dialog = NLUIUtils.showMessage(this, "更新中......");
        dialog.show();
        // Sends the form values together with the device location and the login token taken from
        // AppContext. Height is sent without its suffix, and school and wechat are sent as typed,
        // with no rule applied.
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().
                setUrl(ServerUrls.updateMyInfo(user.getId().toString())).
                addPara("nick", nick).
                addPara("sex", sex).
                addPara("birthYear", birthYear).
                addPara("tall", tall.replace("厘米", "")).
                addPara("livingProvince", livingProvince).
                addPara("livingCity", livingCity).
                addPara("homeProvince", homeProvince).
                addPara("homeCity", homeCity).
                addPara("position", appContext.getLocation()).
                addPara("degree", degree).
                addPara("school", school).
                addPara("address", address).
                addPara("profession", profession).
                addPara("introduce", introduce).
                addPara("qq", qq).
                addPara("wechat", wechat).
                addPara("token", appContext.getLoginToken()).
                setMethod("POST");

        // These setters run before the request has finished. birthYear always comes from the
        // spinner's numeric strings, so Integer.valueOf gets a year such as "1985".
        user.setNick(nick);
        user.setSex(sex);
        user.setBirthYear(Integer.valueOf(birthYear));
        user.setTall(Integer.valueOf(tall.replace("厘米", "")));

        user.setLivingProvince(livingProvince);
        user.setLivingCity(livingCity);
        user.setHomeProvince(homeProvince);
        user.setHomeCity(homeCity);
        user.setAddress(address);
        user.setDegree(degree);
        user.setSchool(school);
        user.setProfession(profession);
        user.setQq(qq);
        user.setWechat(wechat);
        user.setIntroduce(introduce);

        // Persists the edited user right away, independent of the server's answer.
        appContext.saveUser(user);

        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);

        // Both branches first remove the latest request task and dismiss the dialog. onSuccess
        // parses the body as a MessageResult and shows either a toast or a server-error alert. It
        // then broadcasts "userInfoUpdated" in both of those cases. onFailure alerts the user but
        // sends no broadcast.
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                dialog.dismiss();

                MessageResult messageResult = new GsonBuilder().create().fromJson(result.getData(), MessageResult.class);
                if (messageResult.isSuccess()) {
                    toast("保存成功");
                } else {
                    NLUIUtils.alert(UserMyInfoActivity.this, AppContext.instance.getString(R.string.nl_possible_server_error));
                }

                Intent userInfoUpdate = new Intent();
                userInfoUpdate.setAction("userInfoUpdated");
                sendBroadcast(userInfoUpdate);
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                removeLatestRequestTask();
                dialog.dismiss();
                NLUIUtils.alert(UserMyInfoActivity.this, "保存失败，可能是您的网络问题");
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);

        // The task is recorded in the activity's pending list after execution starts. The handlers
        // above remove the latest entry when the request completes.
        pendingRequestList.add(requestTask);
    }

    private boolean check(String itemName, String value) {
        return true;
    }

    /**
     * Each call gets its own city list and adapter. The listener clears and refills that same list
     * object, so notifyDataSetChanged lets the city spinner see the new cities. The province
     * adapter shares provinceList, which must not change while the spinners use it.
     */
    private void cascadeProvinceCity(Spinner provinceSpinner,
                                     final Spinner citySpinner,
                                     final List<String> provinceList,
                                     final Map<String, List<String>> provinceToCitysMap,
                                     String province,
                                     String city) {
        ArrayAdapter<String> provinceAdaptor = new ArrayAdapter<>(this, R.layout.nl_common_item, R.id.nl_common_item_txt, provinceList);
        provinceSpinner.setAdapter(provinceAdaptor);

        final List<String> citys = new ArrayList<String>();
        final ArrayAdapter<String> cityAdaptor = new ArrayAdapter<>(this, R.layout.nl_common_item, R.id.nl_common_item_txt, citys);
        citySpinner.setAdapter(cityAdaptor);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes provinceList, and the name it gives is the key for the city
                // list.
                List<String> newCitys = provinceToCitysMap.get(provinceList.get(position));
                citys.clear();
                citys.addAll(newCitys);
                cityAdaptor.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        provinceSpinner.setSelection(provinceList.indexOf(province));
        // The listener fills the city list only after the next layout: fill it now so the saved
        // city can be selected.
        if (provinceToCitysMap.containsKey(province)) {
            citys.addAll(provinceToCitysMap.get(province));
            cityAdaptor.notifyDataSetChanged();
        }
        // Selects the saved city by its index in the list just filled. For example, with cities
        // [A, B, C] and a saved city B, index 1 is selected.
        citySpinner.setSelection(citys.indexOf(city));
    }

    private void toast(String message) {
        NLUIUtils.showToast(this, message);
    }


    /**
     * Acts only on a successful result for request code 1. Exactly one selected photo path is
     * uploaded, and any other count is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //list of photo uris
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (data == null) {
                return;
            }
            List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            if (photos.size() == 1) {
                String file_path = photos.get(0);
                uploadPortaitImage(file_path);
            }
        }
    }

    /**
     * Sends the file as multipart content with the login token and a flag asking the server to
     * make it the portrait. Unlike saveInfo, it shows no dialog and does not add the task to the
     * pending list.
     */
    private void uploadPortaitImage(final String uploading_image_file_uri) {

        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().
                setUrl(ServerUrls.uploadUserImage()).
                addFileEntity("file", new File(uploading_image_file_uri), "image/jpeg").
                addStringEntity("token", appContext.getLoginToken()).
                addStringEntity("setToPortrait", "true").
                setMethod("POST");

        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);

        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                // Gson reads untyped JSON numbers inside a Map as Double, which is why status is
                // cast to Double. The id is turned into text and then parsed again, so 42 arrives
                // as 42.0, becomes "42.0", and ends up as the int 42.
                MessageResult messageResult = new GsonBuilder().create().fromJson(result.getData(), MessageResult.class);
                if (messageResult.isSuccess()) {
                    Map image_info = (Map) messageResult.getContent().get("image");
                    String id = image_info.get("id").toString();
                    String image_path = image_info.get("src").toString();
                    int status_ordinal = ((Double) image_info.get("status")).intValue();
                    Boolean portrait = (Boolean) image_info.get("portrait");

                    User.Image image = new User.Image();
                    image.setId(Double.valueOf(id).intValue());
                    image.setPath(image_path);
                    image.setPortrait(portrait);
                    // The server's status number is used as an index into the enum's declaration
                    // order. For example, 0 maps to the first constant.
                    image.setStatus(User.AccountImageStatus.values()[status_ordinal].name());

                    user.setPortrait(image);

                    // Every existing image has its portrait flag cleared. The new image keeps the
                    // flag the server returned, and is appended only after the loop.
                    for (User.Image image1 : user.getImages()) {
                        image1.setPortrait(false);
                    }
                    user.getImages().add(image);
                    // The user is saved before the view is redrawn, so stored data and the shown
                    // portrait match.
                    appContext.saveUser(user);

                    setPortrait(image);
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                NLUIUtils.alert(UserMyInfoActivity.this, "上传失败，有可能是您的网络问题造成的");
                // Redraws the previous portrait and its status text after a failed upload.
                setPortrait(user.getPortrait());
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
    }
}
