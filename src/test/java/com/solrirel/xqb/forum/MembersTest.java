/*
 * Drives the member screens end to end under Robolectric against the test server held in `server`.
 * Members are registered and profiled through HTTP calls made with the token string that register
 * returns. Screens are then built with Robolectric, and results are read both from their views and
 * back from the server's API. Almost every wait goes through settle, which advances the main
 * looper 100 ms per poll so delayed posts and Picasso's batched results land before a condition is
 * checked. Tests that point ServerUrls.SERVER_IP at a closed port restore the saved address before
 * the next load.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.AppTestSupport;
import com.solrirel.xqb.LoginActivity;
import com.solrirel.xqb.LoveMessageActivity;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.R;
import com.solrirel.xqb.UserMyInfoActivity;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.GsonUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;

import me.iwf.photopicker.PhotoPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends AppTestSupport {

    /** Member list: first page, pull up for the next page, pull down for newcomers; avatars follow the viewer. */
    @Test
    public void memberList() throws Exception {
        // Rows come newest first, so row 0 is the sixteenth member registered and the one member
        // left over for the second page is 会员1.
        ActivityController<MainActivity> controller = firstPageOfSixteen();
        PullToRefreshListView pull = controller.get().findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        assertEquals("会员16", name(list, 0));
        // Nobody is logged in yet, so row 0 must carry the not-logged-in default avatar.
        assertAvatar(list, R.drawable.nl_default_avatar_nologin);

        // Position 14 is the last of the fifteen loaded rows; the list has to sit at its bottom
        // before the pull from the end asks for the next page.
        list.setSelection(14);
        settle("bottom", () -> list.getLastVisiblePosition() == 14);
        pull(pull, true);
        // 15 + 1 = 16: the second page brings only the one member the first page left out.
        settle("next page", () -> list.getAdapter().getCount() == 16);
        assertEquals("会员1", name(list, 15));

        // This member registers after the list loaded, so only a pull down from the top can bring
        // them in at row 0.
        register("13800002000", "新人", "女");
        list.setSelection(0);
        settle("top", () -> list.getFirstVisiblePosition() == 0);
        pull(pull, false);
        settle("newcomer", () -> list.getAdapter().getCount() == 17);
        assertEquals("新人", name(list, 0));

        String viewer = register("13900000001", "看客", "男");
        logIn("13900000001");
        // Delivering an intent with from=login to the running activity, rather than rebuilding it,
        // is what the following assertion relies on to see the new login; the viewer's profile is
        // still incomplete here, so the no-access default is expected.
        controller.newIntent(new Intent().putExtra("from", "login"));
        assertAvatar(list, R.drawable.nl_default_avatar_no_access);
        // Completing the profile, logging in again and sending the userInfoUpdated broadcast moves
        // the avatar on to the second no-access default.
        complete(viewer, "浙江", "杭州");
        logIn("13900000001");
        controller.get().sendBroadcast(new Intent("userInfoUpdated"));
        assertAvatar(list, R.drawable.nl_default_avatar_no_access2);
    }

    /** A page that fails to load alerts and changes nothing; the next pull asks for the same page again; an expired login is told. */
    @Test
    public void memberListError() throws Exception {
        PullToRefreshListView pull = firstPageOfSixteen().get().findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        list.setSelection(14);
        settle("bottom", () -> list.getLastVisiblePosition() == 14);

        // The real address is kept so it can be put back once the failure has been seen.
        String address = ServerUrls.SERVER_IP;
        // Binding port 0 takes a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so the next request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerUrls.SERVER_IP = "http://127.0.0.1:" + closed.getLocalPort();
        }
        pull(pull, true);
        settle("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发生错误，请检查网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failed page leaves the adapter with the fifteen rows it already had.
        assertEquals(15, list.getAdapter().getCount());

        ServerUrls.SERVER_IP = address;
        // With the address back, the same pull from the bottom now brings the sixteenth member,
        // showing the failed request did not move the paging on.
        pull(pull, true);
        settle("same page again", () -> list.getAdapter().getCount() == 16);
        assertEquals("会员1", name(list, 15));

        // An unknown token makes the server refuse the refresh; the list must keep its sixteen
        // rows while the alert asks for a login.
        AppContext.instance.setLoginToken("expired");
        list.setSelection(0);
        settle("top", () -> list.getFirstVisiblePosition() == 0);
        pull(pull, false);
        settle("refusal", () -> "请先登录".equals(alert()));
        assertEquals(16, list.getAdapter().getCount());
    }

    /** Sixteen members, one more than a page; MainActivity shows the first page. */
    private ActivityController<MainActivity> firstPageOfSixteen() throws Exception {
        // For i = 1 the phone is "1380000" + 1001 = 13800001001, and so on up to 13800001016; odd
        // i registers as 男, even i as 女.
        for (int i = 1; i <= 16; i++) {
            register("1380000" + (1000 + i), "会员" + i, i % 2 == 0 ? "女" : "男");
        }
        // setup() takes the activity through create, start and resume, which starts its first page
        // load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = list(controller.get(), R.id.pull_refresh_list);
        // The first page holds fifteen rows, one short of the sixteen members.
        settle("first page", () -> list.getAdapter().getCount() == 15);
        return controller;
    }

    /** Member filter: sex, province and city reload the list from page 0; reopening keeps the city. */
    @Test
    @SuppressWarnings("unchecked")
    public void memberFilter() throws Exception {
        // Two women in different cities and a man in the same city as the first: only sex and city
        // together narrow the list to one row.
        complete(register("13800000001", "杭州姑娘", "女"), "浙江", "杭州");
        complete(register("13800000002", "宁波姑娘", "女"), "浙江", "宁波");
        complete(register("13800000003", "杭州小伙", "男"), "浙江", "杭州");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main, R.id.pull_refresh_list);
        settle("members", () -> list.getAdapter().getCount() == 3);

        View popup = openFilter(main);
        ((RadioButton) popup.findViewById(R.id.nl_userfilter_sex_female)).setChecked(true);
        // The city spinner's entries depend on the province, so the city is chosen only after the
        // province change has filled it with this province's five entries.
        Spinner province = popup.findViewById(R.id.nl_userfilter_livingProvince);
        Spinner city = popup.findViewById(R.id.nl_userfilter_livingCity);
        province.setSelection(((ArrayAdapter<String>) province.getAdapter()).getPosition("浙江"));
        settle("cities of 浙江", () -> city.getCount() == 5);
        city.setSelection(((ArrayAdapter<String>) city.getAdapter()).getPosition("杭州"));
        settle("杭州", () -> "杭州".equals(city.getSelectedItem()));
        // OK reloads the list from the first page with the filter applied; only 杭州姑娘 is female and
        // in 杭州.
        popup.findViewById(R.id.nl_userfilter_ok).performClick();
        settle("filtered", () -> list.getAdapter().getCount() == 1 && "杭州姑娘".equals(name(list, 0)));

        // A fresh popup must come back with the city chosen before, and confirming it unchanged
        // must give the same single row.
        popup = openFilter(main);
        Spinner cityAgain = popup.findViewById(R.id.nl_userfilter_livingCity);
        settle("city kept", () -> "杭州".equals(cityAgain.getSelectedItem()));
        popup.findViewById(R.id.nl_userfilter_ok).performClick();
        settle("filtered again", () -> list.getAdapter().getCount() == 1 && "杭州姑娘".equals(name(list, 0)));
    }

    /** Opening a member as a complete viewer records the browse (seen under who-saw-me) and shows the detail. */
    @Test
    public void openMember() throws Exception {
        // The viewer's profile is complete and the target's is not; only the viewer's completeness
        // is checked before a member opens.
        complete(register("13800000001", "看客", "男"), "浙江", "杭州");
        String target = register("13800000002", "主人", "女");
        logIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main, R.id.pull_refresh_list);
        settle("members", () -> list.getAdapter().getCount() == 2);

        // The click must start UserDetailActivity with the clicked User serialised under "user".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("主人", ((User) detail.getSerializableExtra("user")).getNick());
        // The browse reaches the server asynchronously, so the target's who_see_me result is
        // polled until it names the viewer.
        settle("browse recorded", () -> whoSawMe(target).contains("看客"));
    }

    /** The gates before a member opens: no login, then an incomplete profile; neither records a browse. */
    @Test
    public void openMemberGates() throws Exception {
        String target = register("13800000002", "主人", "女");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main, R.id.pull_refresh_list);
        settle("members", () -> list.getAdapter().getCount() == 1);

        // Without a login the click leads to LoginActivity; building that activity from the very
        // intent checks that the intent also makes the login tip visible.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, loginActivity.findViewById(R.id.nl_login_tip_view).getVisibility());

        // A logged-in viewer whose profile is incomplete is sent to their own profile screen
        // instead.
        register("13800000001", "看客", "男");
        logIn("13800000001");
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(UserMyInfoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Waiting until the server has logged two entries gives any request from the clicks time
        // to arrive before the empty who_see_me result is checked.
        settle("logs", () -> server.monitorLogs().size() == 2);
        assertEquals("[]", whoSawMe(target));
    }

    /** User detail by id: profile, contacts and photos for a viewer with a verified photo; photo pager; talk. */
    @Test
    public void userDetail() throws Exception {
        // Both members upload photos; the viewer's own upload is what userDetailLocked leaves out
        // to get the locked view.
        String viewer = register("13800000001", "看客", "男");
        complete(viewer, "浙江", "杭州");
        upload(viewer);
        String owner = register("13800000002", "主人", "女");
        complete(owner, "浙江", "宁波");
        upload(owner);
        upload(owner);
        logIn("13800000001");
        // Only the id travels, as a string extra, so the screen has to fetch the member from the
        // server itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
                .putExtra("userId", "" + id(owner));
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        ViewGroup photos = detail.findViewById(R.id.nl_user_image_container);
        // Two image children match the owner's two uploads.
        settle("member", () -> photos.getChildCount() == 2);
        assertEquals("主人", text(detail, R.id.nl_user_name));
        // The unlocked QQ field shows the number that complete() stored, not the locked notice.
        assertEquals("10001", text(detail, R.id.nl_user_qq));

        // Tapping the second photo must open the pager at index 1 with both photos in its list.
        photos.getChildAt(1).performClick();
        Intent pager = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("current_item", -1));
        assertEquals(2, pager.getStringArrayListExtra("photos").size());

        // The contact button opens TalkActivity with the owner's numeric id as an int extra.
        detail.findViewById(R.id.nl_user_contact_btn).performClick();
        Intent talk = shadowOf(detail).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(id(owner), talk.getIntExtra("targetUserId", 0));
    }

    /** A viewer without a verified photo sees contacts and photos locked; each leads to the own profile. */
    @Test
    public void userDetailLocked() throws Exception {
        complete(register("13800000001", "看客", "男"), "浙江", "杭州");
        String owner = register("13800000002", "主人", "女");
        complete(owner, "浙江", "宁波");
        upload(owner);
        logIn("13800000001");
        // Here the User is fetched first and passed whole as a serialised extra, the other way the
        // detail screen is opened.
        User user = GsonUtil.GSON.fromJson(call("GET", "/mb/api/user/" + id(owner))
                .getAsJsonObject("content").get("user"), User.class);
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent().putExtra("user", user)).setup().get();
        // The viewer uploaded no photo, so the QQ field holds the locked notice instead of the
        // number.
        assertEquals("上传照片审核通过后，才可见", text(detail, R.id.nl_user_qq));
        // Both the QQ field and the portrait must send the viewer to their own profile screen, and
        // so must the first photo below.
        for (int id : new int[] {R.id.nl_user_qq, R.id.nl_user_portrait}) {
            detail.findViewById(id).performClick();
            assertEquals(UserMyInfoActivity.class.getName(),
                    shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        }
        ((ViewGroup) detail.findViewById(R.id.nl_user_image_container)).getChildAt(0).performClick();
        assertEquals(UserMyInfoActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Talk: marks the talk read, shows the conversation, sends a message that the other member then has; a refused one stays typed. */
    @Test
    public void talk() throws Exception {
        String me = register("13800000001", "看客", "男");
        String owner = register("13800000002", "主人", "女");
        // The owner writes first, so the conversation opens with one message the viewer has not
        // yet read.
        call("POST", "/mb/api/my/sendMessage", "token", owner, "receiverId", "" + id(me), "content", "你好");
        logIn("13800000001");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, new Intent()
                .putExtra("targetUserId", id(owner))).setup().get();
        ListView list = list(talk, R.id.nl_talk_pull_refresh_list);
        settle("conversation", () -> list.getAdapter().getCount() == 1);
        assertEquals("和主人的聊天", text(talk, R.id.nl_talk_user_name));
        // Opening the talk must mark that message read on the server, as seen from the owner's
        // side.
        assertTrue(latest(owner).get("readedByReceiver").getAsBoolean());

        ((EditText) talk.findViewById(R.id.nl_talk_message_input)).setText("晚上好");
        talk.findViewById(R.id.nl_talk_send_btn).performClick();
        settle("sent", () -> list.getAdapter().getCount() == 2);
        // Building a fresh row from the adapter reads the new message's text whether or not that
        // row is laid out yet.
        TextView sent = list.getAdapter().getView(1, null, list).findViewById(R.id.nl_talk_content);
        assertEquals("晚上好", sent.getText().toString());
        // The owner's first latest entry is now the message just sent.
        assertEquals("晚上好", latest(owner).get("content").getAsString());

        // With an unknown token the send is refused, and the typed text must still be in the input
        // afterwards.
        AppContext.instance.setLoginToken("expired");
        ((EditText) talk.findViewById(R.id.nl_talk_message_input)).setText("再见");
        talk.findViewById(R.id.nl_talk_send_btn).performClick();
        settle("refusal", () -> "请先登录".equals(alert()));
        assertEquals("再见", text(talk, R.id.nl_talk_message_input));
    }

    /** Message centre: latest talks open the talk; who saw me clears its count and opens the member, and tells an expired login. */
    @Test
    public void messageCentre() throws Exception {
        String me = register("13800000001", "看客", "男");
        String friend = register("13800000002", "朋友", "女");
        String visitor = register("13800000003", "访客", "女");
        call("POST", "/mb/api/my/sendMessage", "token", friend, "receiverId", "" + id(me), "content", "你好");
        call("POST", "/mb/api/my/userBrowsed", "token", visitor, "targetUserId", "" + id(me));
        call("POST", "/mb/api/my/sendMessage", "token", me, "receiverId", "" + id(visitor), "content", "在吗");
        logIn("13800000001");
        LoveMessageActivity centre = Robolectric.buildActivity(LoveMessageActivity.class).setup().get();
        ListView talks = list(centre, R.id.nl_message_pull_refresh_list);
        // getChildCount counts rows laid out on screen, so this waits until both talks are drawn.
        settle("latest talks", () -> talks.getChildCount() == 2);
        // Row 0 is my own message to the visitor, marked as not yet read by them; row 1 is the
        // friend's message, marked unread for me.
        assertEquals("访客", ((TextView) talks.getChildAt(0).findViewById(R.id.nl_message_user_name)).getText());
        assertEquals("未被阅读", ((TextView) talks.getChildAt(0).findViewById(R.id.nl_message_status_2)).getText());
        assertEquals("未读", ((TextView) talks.getChildAt(1).findViewById(R.id.nl_message_status)).getText());
        talks.performItemClick(talks.getChildAt(1), 1, 1);
        Intent talk = shadowOf(centre).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(id(friend), talk.getIntExtra("targetUserId", 0));

        // Switching to who saw me loads the grid, and the server must then drop the WHOSEEME count
        // while keeping TALK_MESSAGE.
        centre.findViewById(R.id.nl_message_btn_whoseeme).performClick();
        GridView seen = ((PullToRefreshGridView) centre.findViewById(R.id.nl_whoseeme_pull_refresh_grid))
                .getRefreshableView();
        settle("who saw me", () -> seen.getChildCount() == 1);
        settle("count cleared", () -> !summary(me).has("WHOSEEME"));
        assertTrue(summary(me).has("TALK_MESSAGE"));
        seen.performItemClick(seen.getChildAt(0), 0, 0);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("访客", ((User) detail.getSerializableExtra("user")).getNick());

        // With an unknown token the grid's refresh is refused, and the one visitor already shown
        // stays.
        AppContext.instance.setLoginToken("expired");
        pull(centre.findViewById(R.id.nl_whoseeme_pull_refresh_grid), false);
        settle("refusal", () -> "请先登录".equals(alert()));
        assertEquals(1, seen.getChildCount());
    }

    /**
     * Posts to talk/latest as the given token and returns the first entry of content.messages; an
     * empty array throws here.
     */
    private JsonObject latest(String token) throws Exception {
        return call("POST", "/mb/api/my/talk/latest", "token", token).getAsJsonObject("content")
                .getAsJsonArray("messages").get(0).getAsJsonObject();
    }

    /**
     * Checked exceptions become AssertionError because this runs inside settle's BooleanSupplier,
     * which cannot throw them.
     */
    private JsonObject summary(String token) {
        try {
            return call("GET", "/mb/api/my/notification", "token", token, "since", "0").getAsJsonObject("content")
                    .getAsJsonObject("summary");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a photo for the member (a small PNG drawn here), as the profile screen does. */
    private void upload(String token) throws Exception {
        // A 4×4 bitmap keeps the body small; for PNG the quality argument is ignored, since the
        // format is lossless.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/mb/api/my/image/upload?token=" + token).openConnection();
        connection.setDoOutput(true);
        // The body is built by hand: one part named file carrying a.png, framed by the boundary
        // xqb and closed with --xqb--.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=xqb");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--xqb\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--xqb--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response is what sends the request and waits for it; a status of 400 or more
        // throws here and fails the test.
        connection.getInputStream().close();
    }

    /**
     * Unwraps the ListView held inside the pull-to-refresh view with this id.
     */
    private static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /**
     * Returns content.result as JSON text, so callers can look for a nick in it or compare it with
     * "[]"; exceptions are wrapped for use inside settle.
     */
    private String whoSawMe(String token) {
        try {
            return call("GET", "/mb/api/my/who_see_me", "token", token).getAsJsonObject("content").get("result").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The filter button shows a popup window; its content view holds the sex, province and city
     * controls.
     */
    private static View openFilter(MainActivity main) {
        main.findViewById(R.id.nl_filter_text_btn).performClick();
        settle("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The numeric account id of the token's owner, read from content.account.id.
     */
    private int id(String token) throws Exception {
        return call("GET", "/mb/api/my/info", "token", token).getAsJsonObject("content")
                .getAsJsonObject("account").get("id").getAsInt();
    }

    /** Fills in the profile fields UserMyInfoActivity asks for. */
    private void complete(String token, String province, String city) throws Exception {
        // Every completed member gets the same fixed fields, so the QQ number 10001 asserted in
        // userDetail holds for any of them.
        call("POST", "/mb/api/my/detail/" + id(token) + "/update", "token", token, "livingProvince", province,
                "livingCity", city, "homeProvince", "江苏", "homeCity", "南京", "address", "幸福小区", "degree", "本科",
                "profession", "教师", "qq", "10001", "introduce", "你好", "birthYear", "1990", "tall", "170");
    }

    /**
     * Builds a new row view from the adapter, so rows that are off screen can be read as well.
     */
    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.nl_user_name)).getText().toString();
    }

    /** The first row's avatar is the circle-cut resource, the bitmap Picasso keeps for that request. */
    private static void assertAvatar(ListView list, int resource) {
        // Identity (==) with Picasso's cached bitmap proves the view holds exactly that circle-cut
        // resource, not merely some other bitmap.
        settle("avatar", () -> {
            Drawable avatar = ((ImageView) list.getChildAt(0).findViewById(R.id.nl_user_portrait)).getDrawable();
            return avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap() == cached(resource);
        });
    }

    /** Picasso's memory-cached bitmap for the resource cut to a circle (get() must run off the main thread). */
    private static Bitmap cached(int resource) {
        // Picasso's get() is synchronous and must not run on the main thread, so the load runs on
        // a plain thread while the test blocks on the future.
        FutureTask<Bitmap> task = new FutureTask<>(() -> Picasso.with(RuntimeEnvironment.getApplication())
                .load(resource).transform(new CircleTransform()).get());
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** waitFor, letting the clock run too (Picasso batches its results and the screens post delayed work). */
    private static void settle(String what, BooleanSupplier condition) {
        // Each poll moves the main looper's clock on by 100 ms before testing, so work posted with
        // a delay gets to run between checks.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
