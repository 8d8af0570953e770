/*
 * Robolectric tests that drive the account screens against the BackendServer that AppTestSupport
 * starts. Each result is checked both in the app's state (the AppContext token and saved user) and
 * on the server through direct HTTP calls. Tests usually create an account with register, put the
 * app in a logged-in state with logIn, build an activity, type into fields and click buttons. They
 * then use waitFor to pump the main looper until the AsyncTask request has answered. Photo flows
 * answer the picker the activity started with files written by photo, and some checks download the
 * stored image again to compare bytes.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.forum.MyTopicsActivity;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account: login, register, logout, profile, portrait, forum profile, photo album, user centre.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * This is Robolectric's application for this test, and its cache directory holds the generated
     * photos.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private JsonObject myInfo(String token) throws Exception {
        // Reads the server's own copy of the account for a token, so a test can confirm that a
        // save reached the backend and not just the local AppContext copy.
        return call("GET", "/mb/api/my/info", "token", token).getAsJsonObject("content").getAsJsonObject("account");
    }

    /** A small JPEG in the cache, as the picker would hand back; returns its path. */
    private String photo(String name) throws Exception {
        // Each call writes name.jpg as the same one-colour 40 by 30 image through
        // AppTestSupport.jpeg, so separate uploads need separate names.
        return jpeg(new File(app.getCacheDir(), name + ".jpg"), 0xffcc3333).getPath();
    }

    /** Answers the picker the activity has just started with the chosen files; returns the picker intent. */
    private static Intent pick(Activity activity, String... paths) {
        // getNextStartedActivity consumes the intent, so the activity must have started the picker
        // just before this call. The class check fails the test if anything else was launched.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Delivers RESULT_OK with the paths in a SELECTED_PHOTOS list, the way onActivityResult
        // would receive a selection back from the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(paths))));
        return picker;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body of a plain GET. It is used to compare an image the server serves
        // with the file that was uploaded.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void loginStoresTokenAndAccountAndReturnsToMain() throws Exception {
        // The account is created directly on the server, so only the login screen is exercised.
        // register always sets the password to secret, which is typed below.
        register("13900000001", "阿明", "男");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.nl_login_phone, "13900000001");
        type(login, R.id.nl_login_password, "secret");
        login.findViewById(R.id.nl_login_btn).performClick();
        // Login sends its request on an AsyncTask. waitFor pumps the main looper until the reply
        // has been handled and the activity has finished itself.
        waitFor("the login", login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The started MainActivity must carry from=login in its extras.
        assertEquals("login", main.getStringExtra("from"));
        assertEquals("阿明", AppContext.instance.getNewLoginUser().getNick());
        // Querying the server with the stored token proves that the saved token is a live one for
        // this same account.
        assertEquals("阿明", myInfo(AppContext.instance.getLoginToken()).get("nick").getAsString());
    }

    @Test
    public void loginShowsItsTipChecksEmptyFieldsAndReportsRefusal() throws Exception {
        LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.nl_login_tip_view).getVisibility());
        // Without a whyToLogin extra the tip view stays hidden, and with one it is shown.
        Intent why = new Intent(app, LoginActivity.class).putExtra("whyToLogin", "noAccessRight");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, why).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.nl_login_tip_view).getVisibility());

        View button = login.findViewById(R.id.nl_login_btn);
        // Empty fields are rejected locally one at a time, phone first and then password, each
        // with its own toast and without any request.
        button.performClick();
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.nl_login_phone, "13900000002");
        button.performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        // The account is registered only now, so the wrong-password attempt is refused by the
        // server for a known phone rather than an unknown one.
        register("13900000002", "小红", "女");
        type(login, R.id.nl_login_password, "wrong");
        button.performClick();
        // The refusal arrives as an alert dialog, not a toast. No token is stored and the screen
        // stays open.
        waitFor("the refusal", () -> "手机或者密码错误".equals(alert()));
        assertNull(AppContext.instance.getLoginToken());
        assertFalse(login.isFinishing());
    }

    /**
     * Sets every quiz row's checkbox to match the names exactly and unticks any row not named, so
     * one call defines the whole answer.
     */
    private static void tick(RegisterActivity activity, String... names) {
        ViewGroup list = activity.findViewById(R.id.nl_question_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.nl_question_name)).getText().toString();
            ((CheckBox) row.findViewById(R.id.nl_question_checkbox)).setChecked(Arrays.asList(names).contains(name));
        }
    }

    /**
     * Ticks the six accepted answers, confirms step one, and advances the looper by 1.5 seconds so
     * that work the activity posted with a delay has run. The title check confirms that the
     * registration form is showing.
     */
    private static RegisterActivity passQuiz() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        tick(register, "两对半", "拉米夫定", "小三阳", "谷丙转氨酶", "谷草转氨酶", "表面抗原");
        register.findViewById(R.id.nl_register_step1_ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("注册", text(register, R.id.xqb_register_title));
        return register;
    }

    @Test
    public void registerPassesTheQuizAndLogsTheNewAccountIn() throws Exception {
        RegisterActivity register = passQuiz();
        type(register, R.id.nl_register_step2_phone, "13900000003");
        type(register, R.id.nl_register_step2_password, "pw3");
        type(register, R.id.nl_register_nick, "阿强");
        register.findViewById(R.id.nl_register_sex_male).performClick();
        register.findViewById(R.id.nl_register_step2_ok_btn).performClick();
        // The main screen is started once the register request answers. peek leaves the intent in
        // place for the next line to consume.
        waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("阿强", AppContext.instance.getNewLoginUser().getNick());
        assertEquals("男", myInfo(AppContext.instance.getLoginToken()).get("sex").getAsString());
        // Logging in over HTTP with the new password shows that the server stored the account with
        // these credentials.
        assertTrue(call("POST", "/mb/api/login", "phone", "13900000003", "password", "pw3").get("success").getAsBoolean());
    }

    @Test
    public void registerRefusesWrongAnswersBadFormsAndATakenPhone() throws Exception {
        RegisterActivity quiz = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Seven ticks, meaning the six accepted answers plus one more, so an extra choice fails
        // here just as a missing one fails below.
        tick(quiz, "两对半", "拉米夫定", "小三阳", "谷丙转氨酶", "谷草转氨酶", "表面抗原", "范冰冰");
        quiz.findViewById(R.id.nl_register_step1_ok_btn).performClick();
        assertEquals("选择错误，你是战友吗？", ShadowToast.getTextOfLatestToast());
        // Five of the six answers: a missing one gets the same refusal toast.
        tick(quiz, "两对半", "拉米夫定", "小三阳", "谷丙转氨酶", "谷草转氨酶");
        quiz.findViewById(R.id.nl_register_step1_ok_btn).performClick();
        assertEquals("选择错误，你是战友吗？", ShadowToast.getTextOfLatestToast());

        // Registering this phone first makes the final submit hit the already-registered case on
        // the server.
        register("13900000004", "阿花", "女");
        RegisterActivity register = passQuiz();
        View ok = register.findViewById(R.id.nl_register_step2_ok_btn);
        // Step two checks its fields in order, and each click stops at the first problem: empty
        // phone, phone format, nickname, then sex.
        ok.performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // A ten-digit number starting with 2 is refused as malformed with a toast, before any
        // request is sent.
        type(register, R.id.nl_register_step2_phone, "2390000000");
        ok.performClick();
        assertEquals("手机号不合法", ShadowToast.getTextOfLatestToast());
        type(register, R.id.nl_register_step2_phone, "13900000004");
        ok.performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.nl_register_nick, "阿花二");
        ok.performClick();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.nl_register_sex_female).performClick();
        ok.performClick();
        // Only when every field is valid does the request go out. The taken phone then comes back
        // as an alert, and nothing is logged in.
        waitFor("the refusal", () -> "该手机号码已经注册".equals(alert()));
        assertNull(AppContext.instance.getLoginToken());
    }

    /**
     * Builds MainActivity and taps the footer's third child, the user-centre tab, then idles the
     * looper so that posted work settles before the caller inspects the screen.
     */
    private ActivityController<MainActivity> userCentre() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) controller.get().findViewById(R.id.nl_main_footbar)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void logoutForgetsTheAccountAndGatedPagesAskForLoginAgain() throws Exception {
        register("13900000005", "阿东", "男");
        // logIn stores the token and account in AppContext the way the login screen does, without
        // going through its UI.
        logIn("13900000005");
        MainActivity main = userCentre().get();
        main.findViewById(R.id.nl_logout_btn).performClick();
        // Logout starts LoginActivity, finishes the main screen and clears both the stored token
        // and the user.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(AppContext.instance.getLoginToken());
        assertNull(AppContext.instance.getNewLoginUser());

        // A fresh MainActivity with nobody logged in must send the same tab to LoginActivity
        // instead of opening the user centre.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) again.findViewById(R.id.nl_main_footbar)).getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static Object selected(Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem();
    }

    @Test
    public void profileShowsTheSavedCitiesAndSavesTheFields() throws Exception {
        String token = register("13900000006", "阿西", "女");
        logIn("13900000006");
        int id = AppContext.instance.getNewLoginUser().getId();
        // The profile is filled in on the server directly, so the screen has known cities and
        // numbers to load.
        call("POST", "/mb/api/my/detail/" + id + "/update", "token", token, "nick", "阿西", "sex", "女",
                "birthYear", "1985", "tall", "165", "livingProvince", "广东", "livingCity", "深圳",
                "homeProvince", "江苏", "homeCity", "苏州", "address", "南山", "degree", "本科",
                "profession", "教师", "qq", "123456", "introduce", "你好");
        // Logging in again replaces the stored account with the fields just saved on the server.
        logIn("13900000006");
        UserMyInfoActivity info = Robolectric.buildActivity(UserMyInfoActivity.class).setup().get();
        // The spinners fill asynchronously, so the home province is awaited first and the rest are
        // read afterwards.
        waitFor("the provinces", () -> "江苏".equals(selected(info, R.id.nl_myinfo_homeProvince)));
        assertEquals("广东", selected(info, R.id.nl_myinfo_livingProvince));
        assertEquals("深圳", selected(info, R.id.nl_myinfo_livingCity));
        assertEquals("苏州", selected(info, R.id.nl_myinfo_homeCity));
        assertEquals("1985", selected(info, R.id.nl_myinfo_birthYear));
        // The height spinner shows the value with a unit suffix, so 165 on the server is selected
        // as 165厘米.
        assertEquals("165厘米", selected(info, R.id.nl_myinfo_tall));

        type(info, R.id.nl_myinfo_nick, "阿西西");
        info.findViewById(R.id.nl_myinfo_save).performClick();
        waitFor("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject saved = myInfo(token);
        assertEquals("阿西西", saved.get("nick").getAsString());
        assertEquals("深圳", saved.get("livingCity").getAsString());
        assertEquals("苏州", saved.get("homeCity").getAsString());
        // The save also sends the fields that were not edited: the cities round-trip unchanged,
        // and tall comes back as the number 165.
        assertEquals(165, saved.get("tall").getAsInt());
        assertEquals("阿西西", AppContext.instance.getNewLoginUser().getNick());
        // The save also sends a userInfoUpdated broadcast, which is looked for among all the
        // intents broadcast through the application.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "userInfoUpdated".equals(i.getAction())));
    }

    @Test
    public void portraitChosenInThePickerIsUploadedAndShown() throws Exception {
        String token = register("13900000007", "阿南", "男");
        logIn("13900000007");
        UserMyInfoActivity info = Robolectric.buildActivity(UserMyInfoActivity.class).setup().get();
        // Before any portrait is uploaded, the tip shows the no-portrait message.
        assertEquals("上传照片后，才能查看战友照片", text(info, R.id.nl_myinfo_image_tip));
        // A 60-second review delay keeps the new portrait unreviewed during this test, so the tip
        // must switch to the not-verified string.
        server.setReviewMillis(60000);
        info.findViewById(R.id.nl_myinfo_portrait).performClick();
        String photo = photo("portrait");
        // The portrait click starts the picker, and answering it sends the chosen file up on a
        // background request.
        pick(info, photo);
        waitFor("the portrait", () -> AppContext.instance.getNewLoginUser().getPortrait() != null);
        assertEquals(app.getString(R.string.nl_image_not_verified2), text(info, R.id.nl_myinfo_image_tip));
        String path = myInfo(token).getAsJsonObject("portrait").get("path").getAsString();
        assertEquals(path, AppContext.instance.getNewLoginUser().getPortrait().getPath());
        // Byte equality shows that the server stored the exact uploaded file and serves it at the
        // path it reported.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), fetch(ServerUrls.imagePath(path)));
        // Paths given from the root or from the image folder are served by the same host.
        assertArrayEquals(fetch(ServerUrls.imagePath(path)), fetch(ServerUrls.imagePath("/" + path)));
        assertArrayEquals(fetch(ServerUrls.imagePath(path)), fetch(ServerUrls.imagePath("img/" + path)));
    }

    @Test
    public void forumProfileSavesNickAndSexAndUploadsTheForumPortrait() throws Exception {
        String token = register("13900000008", "阿北", "男");
        logIn("13900000008");
        UserForumMyInfoActivity forum = Robolectric.buildActivity(UserForumMyInfoActivity.class).setup().get();
        // The forum screen starts out showing the registration nickname.
        assertEquals("阿北", text(forum, R.id.nl_myinfo_nick));
        type(forum, R.id.nl_myinfo_nick, "北风");
        forum.findViewById(R.id.nl_myinfo_sex_female).performClick();
        forum.findViewById(R.id.nl_myinfo_save).performClick();
        waitFor("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject saved = myInfo(token);
        // The forum nickname is saved as forumNick, separately from nick, while the chosen sex is
        // saved to the account's sex field.
        assertEquals("北风", saved.get("forumNick").getAsString());
        assertEquals("女", saved.get("sex").getAsString());
        assertEquals("北风", AppContext.instance.getNewLoginUser().getForumNick());

        forum.findViewById(R.id.nl_myinfo_portrait).performClick();
        pick(forum, photo("forum"));
        // The forum portrait is kept apart from the profile portrait and is read through
        // getForumPortraitInfo.
        waitFor("the forum portrait", () -> AppContext.instance.getNewLoginUser().getForumPortraitInfo() != null);
        assertEquals(myInfo(token).getAsJsonObject("forumPortrait").get("path").getAsString(),
                AppContext.instance.getNewLoginUser().getForumPortraitInfo().getPath());
    }

    /**
     * Gives one entry per laid-out row: the state label's text when it is visible, otherwise an
     * empty string. A fully reviewed album therefore reads as a list of empty strings.
     */
    private static List<String> rowStates(RecyclerView recycler) {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView state = recycler.getChildAt(i).findViewById(R.id.nl_item_photo_state_txt);
            states.add(state.getVisibility() == View.VISIBLE ? state.getText().toString() : "");
        }
        return states;
    }

    @Test
    public void albumUploadsChosenPhotosShowsThemAndOpensThePager() throws Exception {
        register("13900000009", "阿秋", "女");
        logIn("13900000009");
        UserImageCenterActivity album = Robolectric.buildActivity(UserImageCenterActivity.class).setup().get();
        album.findViewById(R.id.nl_user_image_center_upload).performClick();
        Intent picker = pick(album, photo("a"), photo("b"));
        // The album asks the picker for at most six photos.
        assertEquals(6, picker.getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0));
        RecyclerView recycler = album.findViewById(R.id.recycler_view);
        // No review delay is set on the server here, so both uploads end up with no visible state
        // label.
        waitFor("the uploads, reviewed at once", () -> rowStates(recycler).equals(Arrays.asList("", "")));

        // A new activity loads the album from the server, which shows that both uploads were
        // stored.
        UserImageCenterActivity reopened = Robolectric.buildActivity(UserImageCenterActivity.class).setup().get();
        RecyclerView rows = reopened.findViewById(R.id.recycler_view);
        waitFor("the album", () -> rowStates(rows).equals(Arrays.asList("", "")));
        // Tapping the second row must open the pager at index 1 with the full URLs of both images,
        // in album order.
        rows.getChildAt(1).findViewById(R.id.nl_item_photo_photo).performClick();
        Intent pager = shadowOf(reopened).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("current_item", -1));
        List<User.Image> images = AppContext.instance.getNewLoginUser().getImages();
        assertEquals(Arrays.asList(ServerUrls.imagePath(images.get(0).getPath()), ServerUrls.imagePath(images.get(1).getPath())),
                pager.getSerializableExtra("photos"));
    }

    @Test
    public void userCentreShowsTheAccountAndOpensEachItem() throws Exception {
        register("13900000010", "阿冬", "男");
        logIn("13900000010");
        ActivityController<MainActivity> controller = userCentre();
        MainActivity main = controller.get();
        assertEquals("阿冬", text(main, R.id.nl_user_center_user_name));
        assertEquals("上传照片审核通过后，才能查看战友照片", text(main, R.id.nl_user_center_tip));
        User user = AppContext.instance.getNewLoginUser();
        // Gives the saved user a VALID portrait and a new nick, locally and without the server, to
        // check that the screen rereads the user when it resumes.
        User.Image portrait = new User.Image();
        portrait.setPath("user/1.jpg");
        portrait.setStatus("VALID");
        user.setPortrait(portrait);
        user.setNick("冬冬");
        AppContext.instance.saveUser(user);
        // pause followed by resume makes the user centre show the changed user again. With a valid
        // portrait the tip becomes empty.
        controller.pause().resume();
        assertEquals("冬冬", text(main, R.id.nl_user_center_user_name));
        assertEquals("", text(main, R.id.nl_user_center_tip));
        // items and screens are parallel arrays, and each item must start the screen at the same
        // index. The portrait and the user-info item both open UserMyInfoActivity.
        int[] items = {R.id.nl_user_center_user_portrait, R.id.nl_user_center_userinfo_item,
                R.id.nl_user_center_image_item, R.id.nl_user_center_forum_myinfo_item,
                R.id.nl_user_center_my_topics_item, R.id.nl_user_center_notification_center_item,
                R.id.nl_user_center_love_message_item, R.id.nl_user_center_about_app_item};
        Class<?>[] screens = {UserMyInfoActivity.class, UserMyInfoActivity.class, UserImageCenterActivity.class,
                UserForumMyInfoActivity.class, MyTopicsActivity.class, NotificationActivity.class,
                LoveMessageActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // getNextStartedActivity removes each intent as it reads it, so every click is checked
            // against its own launch.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
