/*
 * Robolectric tests of app start-up. They cover the splash screen's server-address dialog, the
 * start screen, the main screen's footer pages, the version check and upgrade download, the
 * new-notification monitor service with its badges, and the upload of location and last-login
 * time. Intents started anywhere in the app are read from the application's shadow through
 * nextStarted. Services are only recorded as started, so tests run them by hand with
 * Robolectric.buildService. Users and data are prepared on the test server through register, logIn
 * and call, and asynchronous results are awaited with waitFor.
 */
package com.solrirel.xqb;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrirel.xqb.service.NewMessageMonitorService;
import com.solrirel.xqb.upgrade.AppUpgradeService;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: SplashActivity's server dialog, StartActivity, MainActivity's pages, version check,
 * new-notification monitor, location and last-login upload.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    /**
     * The application shadow records activity and service starts made by any component, so this
     * one reader catches them all.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherTakesTheTypedServerAddressAndOpensMain() {
        ServerUrls.SERVER_IP = "http://www.app.example";
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipAddress)).setText(server.baseUrl().substring("http://".length()));
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals(server.baseUrl(), ServerUrls.SERVER_IP);

        Intent start = nextStarted();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // The enter button opens MainActivity and finishes the start screen. A startApp log
        // mentioning official then reaches the server's monitor log.
        startActivity.findViewById(R.id.nl_start_enter).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(startActivity.isFinishing());
        waitFor("the startApp log", () -> server.monitorLogs().stream()
                .anyMatch(log -> "startApp".equals(log.get("type")) && log.get("content").contains("official")));
    }

    @Test
    public void blankServerAddressKeepsTheCurrentOne() {
        String current = ServerUrls.SERVER_IP;
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Confirming with the field left empty keeps the current address and still goes on to the
        // start screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
        assertEquals(current, ServerUrls.SERVER_IP);
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storedAccountIsRefreshedAtStart() throws Exception {
        String token = register("13800000001", "阿明", "男");
        logIn("13800000001");
        int id = AppContext.instance.getNewLoginUser().getId();
        // The nick is changed directly on the server; starting StartActivity replaces the stored
        // user's nick with the server's value.
        call("POST", "/mb/api/my/detail/" + id + "/update", "token", token, "nick", "阿明二", "sex", "男");
        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor("the refreshed account", () -> "阿明二".equals(AppContext.instance.getNewLoginUser().getNick()));
    }

    @Test
    public void gatedPagesAskForLoginAndLoginReturnsToTheFirstPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewGroup footer = main.findViewById(R.id.nl_main_footbar);
        ViewPager pager = main.findViewById(R.id.pager);
        // Footer items 1 and 2 need a logged-in user. Without one they open LoginActivity and the
        // pager stays on page 0.
        footer.getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        footer.getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());

        register("13800000002", "小红", "女");
        logIn("13800000002");
        // Once logged in, item 2 switches the pager to page 2. A new intent with from set to login
        // brings it back to page 0.
        footer.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("from", "login"));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void newerVersionOffersTheUpgradeWhichDownloadsTheApk() throws Exception {
        File apkDir = Files.createTempDirectory("apk").toFile();
        // These bytes are served as the APK and compared byte for byte with the downloaded file.
        byte[] apk = {0x50, 0x4b, 3, 4, 42};
        Files.write(new File(apkDir, "app_official.apk").toPath(), apk);
        server.setApkDir(apkDir);
        // Version 2 makes the check offer the upgrade with the given message;
        // sameVersionOffersNoUpgrade sets 1 and gets no offer.
        server.setVersion("2", "有新版本了");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本了", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // MainActivity starts the monitor service first, and the upgrade button then starts
        // AppUpgradeService. That service is run by hand so it downloads the file and starts the
        // installer.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NewMessageMonitorService.class.getName(), service.getComponent().getClassName());
        service = shadowOf(app).getNextStartedService();
        assertEquals(AppUpgradeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AppUpgradeService.class, service).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        waitFor("the installer", () -> (install[0] = nextStarted()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionOffersNoUpgrade() {
        server.setVersion("1", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        // An absence cannot be waited for, so the test waits a fixed 1.5 s for the version reply
        // before asserting that no dialog appeared.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the version reply", () -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newNotificationsShowTheUserCentreBadges() throws Exception {
        String mine = register("13800000003", "阿强", "男");
        String visitor = register("13800000004", "阿花", "女");
        logIn("13800000003");
        String id = AppContext.instance.getNewLoginUser().getId().toString();
        // The visitor views the profile and sends two messages. These light the footer and
        // love-message badges, not the notification-centre one.
        call("POST", "/mb/api/my/userBrowsed", "token", visitor, "targetUserId", id);
        call("POST", "/mb/api/my/sendMessage", "token", visitor, "receiverId", id, "content", "你好");
        call("POST", "/mb/api/my/sendMessage", "token", visitor, "receiverId", id, "content", "在吗");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertNotNull(shadowOf(app).getNextStartedService());

        ServiceController<NewMessageMonitorService> monitor =
                Robolectric.buildService(NewMessageMonitorService.class).create().startCommand(0, 1);
        Intent[] summary = new Intent[1];
        waitFor("the summary", () -> (summary[0] = nextStarted()) != null
                && "message_monitor".equals(summary[0].getStringExtra("from")));
        controller.newIntent(summary[0]);
        ViewGroup footer = main.findViewById(R.id.nl_main_footbar);
        assertEquals(View.VISIBLE, footer.getChildAt(2).findViewById(R.id.nl_footer_message_badge).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nl_user_center_love_message_badge).getVisibility());
        // Talks and visits alone are no notification for the notification centre; a reply is.
        View notificationBadge = main.findViewById(R.id.nl_user_center_notification_center_badge);
        assertEquals(View.GONE, notificationBadge.getVisibility());
        // A topic by the user, commented on by the visitor, counts as a reply, so the next monitor
        // run lights the notification-centre badge.
        int topic = call("POST", "/mb/api/forum/topic", "token", mine, "title", "问", "content", "答", "tags", "love")
                .getAsJsonObject("content").getAsJsonObject("topic").get("id").getAsInt();
        call("POST", "/mb/api/topic/" + topic + "/comment", "token", visitor, "content", "顶");
        monitor.startCommand(0, 2);
        waitFor("the next summary", () -> (summary[0] = nextStarted()) != null
                && "message_monitor".equals(summary[0].getStringExtra("from")));
        controller.newIntent(summary[0]);
        assertEquals(View.VISIBLE, notificationBadge.getVisibility());
    }

    @Test
    public void storedAccountUploadsLocationAndLastLoginTime() throws Exception {
        register("13800000005", "阿东", "男");
        register("13800000006", "阿西", "女");
        String viewer = register("13800000007", "阿南", "女");
        // The viewer stands at 116.40,39.90. The logged-in user's GPS fix at 116.41,39.91 is set
        // before MainActivity starts, which uploads it along with the login time.
        call("POST", "/mb/api/my/setLocation", "token", viewer, "location", "116.40,39.90");
        logIn("13800000005");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.41);
        here.setLatitude(39.91);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Thread.sleep(5);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends when the viewer's search puts the logged-in user first both by distance
        // and by last-login time.
        waitFor("the uploads", () -> firstFound(viewer, "DISTANCE").equals("阿东")
                && firstFound(viewer, "LAST_LOGIN_TIME").equals("阿东"));
    }

    /**
     * Returns the nick of the first member other than the viewer in a 15-entry search page sorted
     * by orderBy.
     */
    private String firstFound(String token, String orderBy) {
        try {
            JsonArray users = call("POST", "/mb/api/user/search", "token", token, "page", "0", "pageSize", "15",
                    "orderBy", orderBy).getAsJsonObject("content").getAsJsonObject("result").getAsJsonArray("content");
            // The viewer is among the results, at distance 0 from itself: the first other member counts.
            String nick = ((JsonObject) users.get(0)).get("nick").getAsString();
            return nick.equals("阿南") ? ((JsonObject) users.get(1)).get("nick").getAsString() : nick;
        } catch (Exception e) {
            // Wrapping turns a failed call into an assertion error, which the waitFor lambdas can
            // throw without declaring it.
            throw new AssertionError(e);
        }
    }
}
