/*
 * Shows a paged, pull-to-refresh list of users from the user search endpoint, filtered by sex,
 * living province and city, and sorted by a chosen order. The filter popup writes the fields sex,
 * livingProvince, livingCity and orderBy, and clearData empties the list; query reads those fields
 * each time it builds a request. Pulling down asks for page 0 and pulling up asks for pageIndex +
 * 1. RequestPostHandler parses each reply through deserializeData and moves pageIndex only when it
 * appends a page. Province and city choices are parsed from an asset in the background into
 * provinceList and provinceToCitysMap, which the filter spinners share. What a tap on a row does,
 * and which avatar each row shows, both depend on the logged-in user's state.
 */
package com.solrirel.xqb.forum;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.Constants;
import com.solrirel.xqb.FragmentSelectedListener;
import com.solrirel.xqb.LoginActivity;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.UserMyInfoActivity;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.adaptor.NLArrayAdaptor;
import com.solrirel.xqb.bean.PageVo;
import com.solrirel.xqb.bean.Province;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.solrirel.xqb.widget.NLPopup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The onSelected and onLoggedInSuccess callbacks act on the list view and adaptor made in
 * onCreateView, so they rely on the view having been created first.
 */
public class UsersFragment extends NLFragment implements FragmentSelectedListener.OnFragmentSelectedListener,
        MainActivity.LoggedInListener {

    private static final String TAG = UsersFragment.class.getSimpleName();
    /**
     * Backs the list. Its rows are built by the ViewCreator in onCreateView, and its row count
     * decides in RequestPostHandler whether a pull-down prepends or appends.
     */
    private NLArrayAdaptor<User> adaptor;

    /**
     * Filter values sent with every query. They stay null until the filter popup is first
     * confirmed.
     */
    private String livingProvince;
    private String livingCity;
    /**
     * Once set, it is one of CREATE_TIME, DISTANCE or LAST_LOGIN_TIME. Confirming with no order
     * button checked leaves it as it was.
     */
    private String orderBy;
    private String sex;
    private PullToRefreshListView mPullRefreshListView;
    private AppContext appContext;
    /**
     * Index of the last page appended, or -1 while none is loaded. Pull-up requests pageIndex + 1,
     * so once the first page lands at 0 the next pull-up asks for page 1. clearData puts it back
     * to -1.
     */
    private int pageIndex = -1;
    private int pageSize = 15;
    private TextView forumAreaType;

    /**
     * Written on the background thread of loadProvinceCityData and read in its onPostExecute on
     * the main thread.
     */
    private List<Province> provinces;
    /**
     * Keyed by every name in provinceList. Each value is that province's city names, and the
     * filter's city spinner is refilled from it.
     */
    private Map<String, List<String>> provinceToCitysMap = new HashMap<String, List<String>>();
    /**
     * The province spinner's adapter wraps this same list, so the spinner has no entries until the
     * asset has been parsed.
     */
    private List<String> provinceList = new ArrayList<String>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for Picasso loads and for the login token that query sends.
        appContext = (AppContext) getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final ViewGroup fragmentRootView = (ViewGroup) inflater.inflate(R.layout.nl_fragment_users, null);

        mPullRefreshListView = (PullToRefreshListView) fragmentRootView
                .findViewById(R.id.pull_refresh_list);

        // Runs asynchronously, so a filter popup opened before its onPostExecute has run shows
        // empty spinners.
        loadProvinceCityData();

        final View filter_btn = fragmentRootView.findViewById(R.id.nl_filter_text_btn);
        filter_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final NLPopup popup = new NLPopup(getActivity());

                final View contentView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.nl_user_search_filter, null);
                // 把面板view丢给popup

                popup.setContentView(contentView);
                // The popup spans the full window width. measure(0, 0) passes UNSPECIFIED specs,
                // so the content reports its natural height, which becomes the popup height.
                int width = getActivity().getWindow().getDecorView().getWidth();
                popup.setWidth(width);
                contentView.measure(0, 0);
                popup.setHeight(contentView.getMeasuredHeight());
                popup.show(filter_btn);

                final RadioButton female = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_sex_female);
                final RadioButton male = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_sex_male);
                final RadioButton female_male = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_sex_all);
                // With sex null or empty, no sex button is pre-checked. Any stored value other
                // than the two sexes checks the all button.
                if (!StringUtils.isEmpty(sex)) {
                    if ("男".equalsIgnoreCase(sex)) {
                        male.setChecked(true);
                    } else if ("女".equalsIgnoreCase(sex)) {
                        female.setChecked(true);
                    } else {
                        female_male.setChecked(true);
                    }
                }

                final RadioButton orderby_create_time = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_orderby_create_time);
                final RadioButton orderby_distance = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_orderby_distance);
                final RadioButton orderby_last_login_time = (RadioButton) contentView
                        .findViewById(R.id.nl_userfilter_orderby_last_login_time);
                // Likewise for orderBy: null leaves all three unchecked, and any value other than
                // DISTANCE or CREATE_TIME checks the last-login button.
                if (!StringUtils.isEmpty(orderBy)) {
                    if ("DISTANCE".equalsIgnoreCase(orderBy)) {
                        orderby_distance.setChecked(true);
                    } else if ("CREATE_TIME".equalsIgnoreCase(orderBy)) {
                        orderby_create_time.setChecked(true);
                    } else {
                        orderby_last_login_time.setChecked(true);
                    }
                }


                final Spinner livingProvinceSpinner = (Spinner) contentView
                        .findViewById(R.id.nl_userfilter_livingProvince);
                final Spinner livingCitySpinner = (Spinner) contentView
                        .findViewById(R.id.nl_userfilter_livingCity);
                // Fills both spinners from the shared province data and pre-selects the stored
                // province and city.
                cascadeProvinceCity(livingProvinceSpinner, livingCitySpinner, provinceList,
                        provinceToCitysMap, livingProvince, livingCity);

                final View ok = contentView.findViewById(R.id.nl_userfilter_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the choices back into the fields. With no sex checked, sex becomes
                        // empty and is sent that way, while with no order checked the previous
                        // orderBy is kept.
                        if (male.isChecked()) {
                            sex = "男";
                        } else if (female.isChecked()) {
                            sex = "女";
                        } else {
                            sex = "";
                        }
                        // The spinners return display strings, possibly 不限, which query turns into
                        // empty values through stripProvinceCity.
                        livingProvince = (String) livingProvinceSpinner.getSelectedItem();
                        livingCity = (String) livingCitySpinner.getSelectedItem();
                        if (orderby_create_time.isChecked()) {
                            orderBy = "CREATE_TIME";
                        } else if (orderby_distance.isChecked()) {
                            orderBy = "DISTANCE";
                        } else if (orderby_last_login_time.isChecked()) {
                            orderBy = "LAST_LOGIN_TIME";
                        }

                        popup.dismiss();
                        // The list is emptied and pageIndex reset before reloading, so the reply
                        // arrives at an empty adaptor and RequestPostHandler appends it as page 0.
                        clearData();
                        // Refreshing starts 300 ms later, posted to the root view after the popup
                        // has been dismissed and the list cleared.
                        fragmentRootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPullRefreshListView.setRefreshing(false);
                            }
                        }, 300);
                    }
                });
            }
        });

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the User bound in the view creator, reset on every bind, so it
                // matches the tapped row even when the view is recycled.
                User loggedUser = AppContext.instance.getNewLoginUser();
                User targetUser = (User) view.getTag();

                // There are three outcomes. With a complete profile, the browse is reported and
                // the detail screen opens with the User as an extra. With an incomplete profile,
                // the viewer is sent to edit their own info. Without a login, the login screen
                // opens with whyToLogin set to noAccessRight.
                if (loggedUser != null) {
                    if (loggedUser.isUserInfoCompleted()) {
                        NLRequestUtil.userBrowsed(targetUser.getId().toString());
                        final Intent userActivityIntent = new Intent(getActivity(),
                                UserDetailActivity.class);
                        userActivityIntent.putExtra("user", (User) view.getTag());
                        startActivity(userActivityIntent);
                    } else {
                        Intent userActivityIntent = new Intent(getActivity(),
                                UserMyInfoActivity.class);
                        startActivity(userActivityIntent);
                    }
                } else {
                    Intent toLoginIntent = new Intent(getActivity(), LoginActivity.class);
                    toLoginIntent.putExtra("whyToLogin", "noAccessRight");
                    startActivity(toLoginIntent);
                }

                // The browse is logged in every case; the viewer's nick and id are added only when
                // someone is logged in.
                if (loggedUser != null) {
                    NLRequestUtil.postMonitorLog(Constants.monitor_log_userBrowsed, "userName",
                            loggedUser.getNick(), "userId", loggedUser.getId().toString(),
                            "targetUser", targetUser.getNick(),"targetUserId",targetUser.getId().toString());
                } else {
                    NLRequestUtil.postMonitorLog(Constants.monitor_log_userBrowsed, "targetUser",
                            targetUser.getNick(),"targetUserId",targetUser.getId().toString());
                }

            }
        });
        mPullRefreshListView.setOnRefreshListener(

                new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Pull-down always asks for page 0 with a non-load-more handler, which
                        // prepends only new rows when the list already has some.
                        query(0, pageSize, new RequestPostHandler(false));
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Asks for the page after the last appended one; with pageIndex at -1 this
                        // requests page 0.
                        query(pageIndex + 1, pageSize, new RequestPostHandler(true));

                    }

                });

        // Starts empty; rows are added only by the response handlers.
        adaptor = new NLArrayAdaptor<User>(getActivity(), new ArrayList<User>(),
                new NLArrayAdaptor.ViewCreator<User>() {
                    @Override
                    public View onCreate(int position, View convertView, ViewGroup parent,
                            List<User> mList) {
                        final User user = mList.get(position);

                        // Recycled rows are reused, but the tag and every field are set again
                        // below, so nothing from the previous user remains.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getActivity()).inflate(
                                    R.layout.nl_user_item, parent, false);
                        }
                        convertView.setTag(user);
                        final TextView userName = (TextView) convertView
                                .findViewById(R.id.nl_user_name);
                        final ImageView imageView = (ImageView) convertView
                                .findViewById(R.id.nl_user_portrait);

                        final TextView introduce = (TextView) convertView
                                .findViewById(R.id.nl_user_introduce);

                        final TextView detailTextView = (TextView) convertView
                                .findViewById(R.id.nl_user_detail);

                        final TextView lastLoginTextView = (TextView) convertView
                                .findViewById(R.id.nl_user_last_login);

                        // The detail line joins five parts with " | ", with province and city run
                        // together. For example, age 25, height 170, a living place L and a home
                        // place H give "25 | <sex> | 170 | L | H".
                        String age = "" + user.getAge();
                        String sex = user.getSex();
                        String tall = "" + user.getTall();

                        String livingProvince = user.getLivingProvince();
                        String livingCity = user.getLivingCity();
                        String homeProvince = user.getHomeProvince();
                        String homeCity = user.getHomeCity();
                        List<String> detail = new ArrayList<String>();
                        detail.add(age);
                        detail.add(sex);
                        detail.add(tall);
                        detail.add(livingProvince + livingCity);
                        detail.add(homeProvince + homeCity);


                        String details = Joiner.on(" | ").join(detail);
                        String lastLoginTime = user.getHumanTime();
                        userName.setText(user.getNick());
                        detailTextView.setText(details);
                        introduce.setText(user.getIntroduce());
                        lastLoginTextView.setText(lastLoginTime);

                        // The portrait path is resized to 150 by 150 through NLUtil.resizeImage
                        // and made a full URL by ServerUrls.imagePath. It stays null when the user
                        // has no portrait.
                        String portraitURL = null;
                        if (user.getPortrait() != null) {
                            portraitURL = ServerUrls.imagePath(NLUtil.resizeImage(user.getPortrait()
                                    .getPath(), 150, 150));
                        }

                        Transformation transformation = new CircleTransform();

                        Log.d(TAG, "portrat URL:" + portraitURL);
                        // The avatar depends on the logged-in viewer, not only on the listed user.
                        // No login shows the no-login placeholder, and an incomplete profile shows
                        // the no-access one. A viewer without hasImage gets no_access2, or the
                        // default avatar if their images list is not empty. Only a viewer passing
                        // all three checks sees the listed user's portrait, and an empty URL falls
                        // back to the default avatar.
                        User loggedUser = AppContext.instance.getNewLoginUser();

                        if (loggedUser == null) {
                            Picasso.with(appContext)
                                    .load(R.drawable.nl_default_avatar_nologin)
                                    .error(R.drawable.nl_default_avatar_nologin)
                                    .transform(transformation).noFade().into(imageView);
                        } else if (!loggedUser.isUserInfoCompleted()) {
                            Picasso.with(appContext)
                                    .load(R.drawable.nl_default_avatar_no_access)
                                    .error(R.drawable.nl_default_avatar).transform(transformation)
                                    .noFade().into(imageView);
                        } else if (!loggedUser.hasImage()) {
                            int src = R.drawable.nl_default_avatar_no_access2;
                            if (!loggedUser.getImages().isEmpty()) {
                                src = R.drawable.nl_default_avatar;
                            }
                            Picasso.with(appContext).load(src).error(R.drawable.nl_default_avatar)
                                    .transform(transformation).noFade().into(imageView);
                        } else if (!StringUtils.isEmpty(portraitURL)) {
                            Picasso.with(appContext).load(portraitURL)
                                    .error(R.drawable.nl_default_avatar).transform(transformation)
                                    .noFade().into(imageView);
                        } else {
                            Picasso.with(appContext).load(R.drawable.nl_default_avatar)
                                    .transform(transformation).into(imageView);
                        }

                        return convertView;

                    }
                });
        mPullRefreshListView.setAdapter(adaptor);
        // Posted to the root view's queue, so the first load starts after the view is attached.
        fragmentRootView.post(new Runnable()

        {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing(true);
            }
        });
        return fragmentRootView;

    }

    /**
     * Empties the rows and resets pageIndex to -1, so the next reply is handled as the first page.
     */
    private void clearData() {
        adaptor.clear();
        adaptor.notifyDataSetChanged();
        pageIndex = -1;
    }

    // 加载省市
    private void loadProvinceCityData() {

        // doInBackground only reads and parses the asset into provinces. The lists the UI reads
        // are built in onPostExecute on the main thread.
        AsyncTask<Object, String, String> cascadeProvinceCityTask = new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... params) {

                String province_city_json = ((AppContext) getActivity().getApplicationContext())
                        .getFromAssets("province_city.json");

                provinces = new GsonBuilder().create().fromJson(province_city_json,
                        new TypeToken<List<Province>>() {
                        }.getType());

                // The returned string is not used; onPostExecute reads the provinces field
                // instead.
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                // "不限" (no limit) is always index 0 of the province list and of every city list.
                // stripProvinceCity turns it into an empty parameter. The list is emptied first,
                // as a recreated view loads the data again into the same fragment.
                provinceList.clear();
                provinceList.add("不限");

                List<String> defaultCity = new ArrayList<String>();
                defaultCity.add("不限");
                provinceToCitysMap.put("不限", defaultCity);
                // For example, a province P with cities A and B adds P to provinceList and maps P
                // to [不限, A, B].
                for (Province p : provinces) {
                    provinceList.add(p.getName());
                    List<String> citys = new ArrayList<String>();
                    citys.add("不限");
                    for (Province.City city : p.getCitys()) {
                        citys.add(city.getName());
                    }
                    provinceToCitysMap.put(p.getName(), citys);
                }
            }
        };
        cascadeProvinceCityTask.execute();
    }

    @Override
    public void onSelected() {
        // Stops any refresh indicator still showing, then starts a new load only when the list has
        // no rows, so returning to a filled list keeps its content.
        mPullRefreshListView.onRefreshComplete();

        if (adaptor == null || adaptor.getCount() == 0) {
            mPullRefreshListView.post(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshListView.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onLoggedInSuccess() {
        // Rows are redrawn because each row's avatar depends on the viewer's login and profile
        // state.
        adaptor.notifyDataSetChanged();
    }

    public void onUserInfoUpdated() {
        adaptor.notifyDataSetChanged();
    }

    /**
     * Loads page 0 and prepends the whole page with no filtering of rows already shown,
     * incrementing pageIndex when the page has users. A failed reply or an empty page only shows a
     * toast.
     */
    private void refresh() {

        XQHttRequestTask.OnPostHandler<String> postHandler = new XQHttRequestTask.OnPostHandler<String>() {

            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                MessageResult messageResult = deserializeData(result.getData());

                PageVo<User> data = messageResult.isSuccess()
                        ? (PageVo<User>) messageResult.getContent().get("result") : null;
                // When the reply is not a success, data is null, but the && stops before it is
                // read.
                if (messageResult.isSuccess() && !(data.getContent().isEmpty())) {
                    adaptor.addAllToHead(data.getContent());
                    pageIndex++;
                } else {
                    NLUIUtils.showToast(getActivity(), "没有找到新的数据");

                }
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
                mPullRefreshListView.onRefreshComplete();
                NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
            }
        };

        query(0, pageSize, postHandler);
    }

    /**
     * The pageIndex and pageSize parameters shadow the fields; callers pass the page they want.
     */
    private void query(int pageIndex, int pageSize, XQHttRequestTask.OnPostHandler<String> handler) {

        XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
                new XQHttpClient.StringResponseParser());

        XQHttpClient.XQRequest request = new XQHttpClient.XQRequest();
        String url = ServerUrls.searchUser();
        // The filter fields are sent as stored, with province and city passed through
        // stripProvinceCity so that 不限 is sent as empty. The token comes from appContext.
        request.setUrl(url)
                .setMethod("post")
                .addPara("pageSize", "" + pageSize)
                .addPara("page", "" + pageIndex)
                .addPara("sex", sex)
                .addPara("livingProvince", stripProvinceCity(livingProvince))
                .addPara("livingCity", stripProvinceCity(livingCity))
                .addPara("orderBy", orderBy)
                .addPara("token", appContext.getLoginToken());

        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
        // The running task is recorded here, and RequestPostHandler calls removeLatestRequestTask
        // when the reply arrives.
        pendingRequestList.add(requestTask);
    }

    /**
     * Maps the 不限 entry to an empty string and returns any other value, null included, unchanged.
     */
    private String stripProvinceCity(String provinceOrCity) {
        return "不限".equals(provinceOrCity) ? "" : provinceOrCity;
    }

    // 注册gson用来反序列化data里面的值。
    private MessageResult deserializeData(String data) {

        // The MapDeserializer reads the "result" entry as PageVo<User>, with dates going through
        // DateTypeAdapter. This is what lets the handlers cast getContent().get("result") to
        // PageVo<User>.
        MapDeserializer mapDeserializer = new MapDeserializer();

        Type type = new TypeToken<PageVo<User>>() {
        }.getType();
        mapDeserializer.setType("result", type).registerDeserialize(Date.class,
                new DateTypeAdapter());

        MessageResult messageResult = new GsonBuilder().registerTypeAdapter(Map.class,
                mapDeserializer).create().fromJson(data, MessageResult.class);
        return messageResult;
    }

    private void cascadeProvinceCity(Spinner provinceSpinner, Spinner citySpinner,
            final List<String> provinceList, final Map<String, List<String>> provinceToCitysMap,
            String province, String city) {
        // Wraps provinceList itself, so the spinner shows whatever the asset load has put there.
        ArrayAdapter<String> provinceAdaptor = new ArrayAdapter<String>(getActivity(),
                R.layout.nl_common_item, R.id.nl_common_item_txt, provinceList);

        provinceSpinner.setAdapter(provinceAdaptor);

        // Backing list of the city adapter. The listener below captures it and refills it in
        // place.
        final List<String> livingCitys = new ArrayList<String>();
        // The chosen province's cities are put in first, so the chosen city is found among them.
        if (provinceToCitysMap.containsKey(province)) {
            livingCitys.addAll(provinceToCitysMap.get(province));
        }

        final ArrayAdapter<String> cityAdaptor = new ArrayAdapter<String>(getActivity(),
                R.layout.nl_common_item, R.id.nl_common_item_txt, livingCitys);
        citySpinner.setAdapter(cityAdaptor);

        // 设置当前居住省份
        provinceSpinner.setSelection(provinceList.indexOf(province));
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a province replaces the city entries with that province's list, which
                // starts with 不限, and notifies the city adapter.
                List<String> newCitys = provinceToCitysMap.get(provinceList.get(position));
                livingCitys.clear();
                livingCitys.addAll(newCitys);
                cityAdaptor.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The city is looked up in the list seeded from the stored province, so it is found only
        // if it belongs to that province. For example, province P with [不限, A, B] and city B gives
        // index 2.
        int city_select_index = livingCitys.indexOf(city);
        citySpinner.setSelection(city_select_index);

    }

    /**
     * Binds rows the same way as the ViewCreator in onCreateView, over the list given to its
     * constructor, which is also handed to ArrayAdapter.
     */
    @Deprecated
    private class UserListAdaptor extends ArrayAdapter {
        private List<User> mList;

        public UserListAdaptor(Context context, List<User> list) {
            super(context, 0, list);
            mList = list;
        }

        @Override
        public User getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public void addAll(Collection collection) {
            mList.addAll(collection);
            notifyDataSetChanged();
        }

        /**
         * addAllToHead inserts before the current rows and addMore after them; both notify the
         * list.
         */
        public void addAllToHead(Collection collection) {
            mList.addAll(0, collection);
            notifyDataSetChanged();
        }

        public void addMore(Collection collection) {
            mList.addAll(mList.size(), collection);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final User user = mList.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.nl_user_item,
                        parent, false);
            }

            convertView.setTag(user);
            final TextView userName = (TextView) convertView.findViewById(R.id.nl_user_name);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.nl_user_portrait);

            final TextView introduce = (TextView) convertView.findViewById(R.id.nl_user_introduce);

            final TextView detailTextView = (TextView) convertView.findViewById(R.id.nl_user_detail);

            final TextView lastLoginTextView = (TextView) convertView
                    .findViewById(R.id.nl_user_last_login);

            String age = "" + user.getAge();
            String sex = user.getSex();
            String tall = "" + user.getTall();

            String livingProvince = user.getLivingProvince();
            String livingCity = user.getLivingCity();
            String homeProvince = user.getHomeProvince();
            String homeCity = user.getHomeCity();
            List<String> detail = new ArrayList<String>();
            detail.add(age);
            detail.add(sex);
            detail.add(tall);
            detail.add(livingProvince + livingCity);
            detail.add(homeProvince + homeCity);

            String details = Joiner.on(" | ").join(detail);
            String lastLoginTime = user.getHumanTime();
            userName.setText(user.getNick());
            detailTextView.setText(details);
            introduce.setText(user.getIntroduce());
            lastLoginTextView.setText(lastLoginTime);

            String portraitURL = null;
            if (user.getPortrait() != null) {
                portraitURL = ServerUrls.imagePath(NLUtil.resizeImage(user.getPortrait().getPath(),
                        150, 150));
            }

            Transformation transformation = new CircleTransform();

            Log.d(TAG, "portrat URL:" + portraitURL);
            User loggedUser = AppContext.instance.getNewLoginUser();

            // Same avatar rules as the ViewCreator: the viewer's state picks the placeholder, and
            // only a logged-in viewer with a complete profile and an image sees the portrait.
            if (loggedUser == null) {
                Picasso.with(appContext).load(R.drawable.nl_default_avatar_nologin)
                        .error(R.drawable.nl_default_avatar_nologin).transform(transformation)
                        .noFade().into(imageView);
            } else if (!loggedUser.isUserInfoCompleted()) {
                Picasso.with(appContext).load(R.drawable.nl_default_avatar_no_access)
                        .error(R.drawable.nl_default_avatar).transform(transformation).noFade()
                        .into(imageView);
            } else if (!loggedUser.hasImage()) {
                int src = R.drawable.nl_default_avatar_no_access2;
                if (!loggedUser.getImages().isEmpty()) {
                    src = R.drawable.nl_default_avatar;
                }
                Picasso.with(appContext).load(src).error(R.drawable.nl_default_avatar)
                        .transform(transformation).noFade().into(imageView);
            } else if (!StringUtils.isEmpty(portraitURL)) {
                Picasso.with(appContext).load(portraitURL).error(R.drawable.nl_default_avatar)
                        .transform(transformation).noFade().into(imageView);
            } else {
                Picasso.with(appContext).load(R.drawable.nl_default_avatar)
                        .transform(transformation).into(imageView);
            }

            return convertView;
        }
    }

    /**
     * Handles replies to query. isLoadMore is true for pull-up and false for pull-down.
     */
    public class RequestPostHandler implements XQHttRequestTask.OnPostHandler<String> {

        private boolean isLoadMore = false;

        public RequestPostHandler(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        public void setIsLoadMore(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        @Override
        public void onSuccess(XQHttpClient.Result<String> result) {
            // The task is taken off the pending list first, on success and failure alike.
            removeLatestRequestTask();
            MessageResult messageResult = deserializeData(result.getData());
            // A refused query (an expired login, say) brings no page; pageIndex and the list stay.
            if (!messageResult.isSuccess()) {
                mPullRefreshListView.onRefreshComplete();
                NLUIUtils.alert(getActivity(), messageResult.getMessage());
                return;
            }
            // Read as the PageVo<User> stored under "result", as set up in deserializeData.
            PageVo<User> page = (PageVo<User>) messageResult.getContent().get("result");
            List<User> users = page.getContent();

            // A pull-down on a non-empty list prepends only the rows NLUtil.getNewOneList returns
            // for this page against the adaptor, leaving pageIndex as it is. Otherwise, an empty
            // page only shows a toast, and a non-empty page is appended and moves pageIndex up by
            // one. For example, a first pull-down on an empty list moves it from -1 to 0, and the
            // next pull-up then asks for page 1.
            if (!isLoadMore && adaptor.getCount() != 0) {
                List<User> newOneList = NLUtil.getNewOneList(users, adaptor);

                adaptor.addAllToHead(newOneList);
                mPullRefreshListView.onRefreshComplete();
            } else if (users.isEmpty()) {
                NLUIUtils.showToast(getActivity(), "没有数据");
                mPullRefreshListView.onRefreshComplete();
            } else {
                pageIndex++;
                adaptor.addMore(users);
                adaptor.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }

        }

        @Override
        public void onFailure(XQHttpClient.Result<String> result) {
            removeLatestRequestTask();
            // Stops the indicator and shows a network error alert; pageIndex and the rows stay as
            // they were.
            mPullRefreshListView.onRefreshComplete();
            NLUIUtils.alert(getActivity(), "发生错误，请检查网络");
        }
    }

}
