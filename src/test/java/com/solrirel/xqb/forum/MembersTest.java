package com.solrirel.xqb.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppTestSupport;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.R;
import com.solrirel.xqb.picasso.CircleTransform;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends AppTestSupport {

    private static final ExecutorService PICASSO = Executors.newSingleThreadExecutor();

    /** Member list: first page, pull up for the next page, pull down for newcomers; avatars follow the viewer. */
    @Test
    public void memberList() throws Exception {
        for (int i = 1; i <= 16; i++) {
            register("1380000" + (1000 + i), "会员" + i, i % 2 == 0 ? "女" : "男");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PullToRefreshListView pull = controller.get().findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        settle("first page", () -> list.getAdapter().getCount() == 15);
        assertEquals("会员16", name(list, 0));
        assertAvatar(list, R.drawable.nl_default_avatar_nologin);

        list.setSelection(14);
        settle("bottom", () -> list.getLastVisiblePosition() == 14);
        drag(pull, false);
        settle("next page", () -> list.getAdapter().getCount() == 16);
        assertEquals("会员1", name(list, 15));

        register("13800002000", "新人", "女");
        list.setSelection(0);
        settle("top", () -> list.getFirstVisiblePosition() == 0);
        drag(pull, true);
        settle("newcomer", () -> list.getAdapter().getCount() == 17);
        assertEquals("新人", name(list, 0));

        String viewer = register("13900000001", "看客", "男");
        logIn("13900000001");
        controller.newIntent(new Intent().putExtra("from", "login"));
        assertAvatar(list, R.drawable.nl_default_avatar_no_access);
        complete(viewer, "浙江", "杭州");
        logIn("13900000001");
        controller.get().sendBroadcast(new Intent("userInfoUpdated"));
        assertAvatar(list, R.drawable.nl_default_avatar_no_access2);
    }

    /** Member filter: sex, province and city reload the list from page 0; reopening keeps the city. */
    @Test
    public void memberFilter() throws Exception {
        complete(register("13800000001", "杭州姑娘", "女"), "浙江", "杭州");
        complete(register("13800000002", "宁波姑娘", "女"), "浙江", "宁波");
        complete(register("13800000003", "杭州小伙", "男"), "浙江", "杭州");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        settle("members", () -> list.getAdapter().getCount() == 3);

        View popup = openFilter(main);
        ((RadioButton) popup.findViewById(R.id.nl_userfilter_sex_female)).setChecked(true);
        Spinner province = popup.findViewById(R.id.nl_userfilter_livingProvince);
        Spinner city = popup.findViewById(R.id.nl_userfilter_livingCity);
        province.setSelection(7);
        settle("cities of 浙江", () -> city.getCount() == 5);
        city.setSelection(1);
        settle("杭州", () -> "杭州".equals(city.getSelectedItem()));
        popup.findViewById(R.id.nl_userfilter_ok).performClick();
        settle("filtered", () -> list.getAdapter().getCount() == 1 && "杭州姑娘".equals(name(list, 0)));

        popup = openFilter(main);
        Spinner cityAgain = popup.findViewById(R.id.nl_userfilter_livingCity);
        settle("city kept", () -> "杭州".equals(cityAgain.getSelectedItem()));
        popup.findViewById(R.id.nl_userfilter_ok).performClick();
        settle("filtered again", () -> list.getAdapter().getCount() == 1 && "杭州姑娘".equals(name(list, 0)));
    }

    private static View openFilter(MainActivity main) {
        main.findViewById(R.id.nl_filter_text_btn).performClick();
        settle("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private int id(String token) throws Exception {
        return call("GET", "/mb/api/my/info", "token", token).getAsJsonObject("content")
                .getAsJsonObject("account").get("id").getAsInt();
    }

    /** Fills in the profile fields UserMyInfoActivity asks for. */
    private void complete(String token, String province, String city) throws Exception {
        call("POST", "/mb/api/my/detail/" + id(token) + "/update", "token", token, "livingProvince", province,
                "livingCity", city, "homeProvince", "江苏", "homeCity", "南京", "address", "幸福小区", "degree", "本科",
                "profession", "教师", "qq", "10001", "introduce", "你好", "birthYear", "1990", "tall", "170");
    }

    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.nl_user_name)).getText().toString();
    }

    /** The first row's avatar is the circle-cut resource, the bitmap Picasso keeps for that request. */
    private static void assertAvatar(ListView list, int resource) {
        ImageView avatar = list.getChildAt(0).findViewById(R.id.nl_user_portrait);
        settle("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == cached(resource));
    }

    private static Bitmap cached(int resource) {
        try {
            return PICASSO.submit(() -> Picasso.with(RuntimeEnvironment.getApplication()).load(resource)
                    .transform(new CircleTransform()).get()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A drag down (at the top) or up (at the bottom) on the pull-to-refresh wrapper. */
    private static void drag(View view, boolean down) {
        long now = SystemClock.uptimeMillis();
        float from = down ? 50 : 250, to = down ? 250 : 50;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** waitFor, letting the clock run too (Picasso batches its results and the screens post delayed work). */
    private static void settle(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
