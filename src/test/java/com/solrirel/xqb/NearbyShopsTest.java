/*
 * Robolectric tests of the nearby screens, run against the shared test server from AppTestSupport.
 * The home grids open the shop list with a tag. The shop list loads pages sorted by distance from
 * a faked GPS fix. A shop's detail screen shows comments and posts new ones. Each test first seeds
 * the server through call and shop, then builds the activity and uses waitFor, because the screens
 * fill in asynchronously. Several tests point ServerUrls.SERVER_IP at a path under "/gone" to make
 * requests fail, then set it back; at and message are static so SendLocalServiceTest can reuse
 * them.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby home, the nearby shop list and a shop's detail, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class NearbyShopsTest extends AppTestSupport {

    @Test
    public void nearbyHomeOpensShopListsByTagAndThePublishForm() {
        // setup() takes the activity through create, start and resume, so the grids are laid out
        // before they are clicked.
        Activity home = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        GridView shops = home.findViewById(R.id.xqb_fragment_nearby_shop_gridview);
        GridView services = home.findViewById(R.id.xqb_fragment_nearby_service_gridview);

        // Item 2 of the shop grid maps to the fruit-shop tag and item 2 of the service grid to the
        // unlocking tag; the started intent carries the tag as its "tags" extra.
        shadowOf(shops).performItemClick(2);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyShopActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("水果店", opened.getStringExtra("tags"));
        shadowOf(services).performItemClick(2);
        assertEquals("开锁", shadowOf(home).getNextStartedActivity().getStringExtra("tags"));
        // The title bar's add button opens the publish form that SendLocalServiceTest covers.
        home.findViewById(R.id.xqb_titlebar_add).performClick();
        assertEquals(SendLocalServiceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nearbyShopsListByDistancePageByPullAndFilterByTag() throws Exception {
        register("13900000001", "小明", "男");
        logIn("13900000001");
        // The GPS fix is at 116.4,39.9. The first shop lies 0.001 degrees of latitude north, about
        // 111 m away, and the second 0.01 degrees north, about 1.1 km, so distance fixes their
        // order.
        at(116.4, 39.9);
        shop("鲜果", "水果店", "116.4,39.901");
        shop("果园", "水果店", "116.4,39.91");
        // Nine far-away supermarkets bring the total to 11, one more than the 10 rows of the first
        // page. So exactly one row arrives on the next pull, and the pull after that finds none.
        for (int i = 0; i < 9; i++) {
            shop("超市" + i, "超市", "116.5,40.0");
        }

        ActivityController<NearbyShopActivity> controller = Robolectric.buildActivity(NearbyShopActivity.class).setup();
        Activity activity = controller.get();
        // With no tags extra, the title shows the all-types label.
        assertEquals("所有", ((TextView) activity.findViewById(R.id.center_text_right)).getText().toString());
        PullToRefreshListView pull = activity.findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        waitFor("first page", () -> list.getAdapter() != null);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("鲜果", name(list, 0));
        // populateItems lays out the rows so a child view exists to read; 0.001 degrees of
        // latitude is shown as 111 metres.
        shadowOf(list).populateItems();
        assertEquals("111 米", text(list.getChildAt(0), R.id.xqb_nearby_shop_item_distance));

        // A pull with false asks for the next page, as the count going from 10 to 11 shows.
        pull(pull, false);
        waitFor("second page", () -> list.getAdapter().getCount() == 11);
        pull(pull, false);
        // The third page is empty: the list keeps its 11 rows and a toast says there are no more
        // shops.
        waitFor("empty page", () -> "没有更多商家了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getCount());

        // Recreated (as on turning the device), the screen shows one list, which the next tag reaches.
        Activity recreated = controller.recreate().get();
        ListView shown = ((PullToRefreshListView) recreated.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The title container opens the tag picker. Its list item 2 is the fruit-shop tag, which
        // reloads the list down to the two fruit shops.
        recreated.findViewById(R.id.center_text_container).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker.getListView()).performItemClick(2);
        assertEquals("水果店", ((TextView) recreated.findViewById(R.id.center_text_right)).getText().toString());
        waitFor("shops of the tag", () -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        // Ordering by distance puts the nearer shop first and the farther one second.
        assertEquals("果园", name(shown, 1));

        // Rows must be laid out before the click and before child 0's phone icon can be found.
        shadowOf(shown).populateItems();
        shadowOf(shown).performItemClick(0);
        Intent detail = shadowOf(recreated).getNextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row's shop data travels to the detail screen as a JSON string in the "shopInfo"
        // extra.
        assertTrue(detail.getStringExtra("shopInfo").contains("鲜果"));
        // The phone icon starts a dial intent, not a call, with the number that shop() stored in
        // phones.
        shown.getChildAt(0).findViewById(R.id.xqb_nearby_shop_item_phone_icon).performClick();
        Intent dial = shadowOf(recreated).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-5550000", dial.getDataString());
    }

    @Test
    public void shopDetailListsCommentsWithPortraitsAndSendsANewOne() throws Exception {
        // register returns a login token. This second user uploads a portrait with a multipart
        // post, so the comment it writes carries a picture.
        String other = register("13900000002", "小红", "女");
        File portrait = jpeg(File.createTempFile("portrait", ".jpg"), 0);
        new XQHttpClient().execute(new XQHttpClient.XQRequest().setMethod("post")
                .setUrl(server.baseUrl() + "/mb/api/my/image/uploadForumPortrait")
                .addStringEntity("token", other).addFileEntity("file", portrait, "image/jpeg"));
        shop("鲜果", "水果店", "116.4,39.901");
        shop("果园", "水果店", "116.4,39.91");
        // Queried from 116.4,39.9, the first nearby shop is the closer one. Its JSON object is
        // both the comment target and the extra the detail screen is built from.
        JsonObject shopInfo = JsonParser.parseString(call("GET", "/shop/nearby", "location", "116.4,39.9")
                .get("content").getAsString()).getAsJsonObject().getAsJsonArray("shops").get(0).getAsJsonObject();
        String id = shopInfo.get("id").getAsString();
        call("POST", "/comment/create", "loginToken", other, "comment.content", "很新鲜",
                "comment.targetId", id, "comment.target", "1");
        // Logging in as a different user makes the viewer someone other than the comment's author.
        register("13900000001", "小明", "男");
        logIn("13900000001");

        Activity activity = Robolectric.buildActivity(ShopDetailActivity.class, new Intent()
                .putExtra("shopInfo", shopInfo.toString())).setup().get();
        assertEquals("鲜果", ((TextView) activity.findViewById(R.id.xqb_shop_detail_name)).getText().toString());
        LinearLayout comments = activity.findViewById(R.id.xqb_shop_detail_comment_container);
        // The container turns visible once the comments load, and it holds the one seeded comment.
        waitFor("comments", () -> comments.getVisibility() == View.VISIBLE);
        assertEquals(1, comments.getChildCount());
        assertEquals("很新鲜", text(comments.getChildAt(0), R.id.xqb_shop_comment_content));

        TextView input = activity.findViewById(R.id.xqb_shop_detail_comment_text);
        View send = activity.findViewById(R.id.xqb_shop_detail_comment_send_btn);
        // Sending with an empty input only shows an alert asking for a comment.
        send.performClick();
        assertEquals("请输入您的评论吧", message(ShadowAlertDialog.getLatestAlertDialog()));
        input.setText("送货快");
        send.performClick();
        // A sent comment is appended as the second child and the input is cleared. The server
        // query below confirms it was stored, not only drawn.
        waitFor("comment sent", () -> comments.getChildCount() == 2);
        assertEquals("送货快", text(comments.getChildAt(1), R.id.xqb_shop_comment_content));
        assertEquals("", input.getText().toString());
        assertTrue(call("GET", "/comment/shopComment/" + id).get("content").getAsString().contains("送货快"));
    }

    @Test
    public void failedLoadsAndCommentsSaySo() throws Exception {
        // Nobody is logged in for the first half of this test, and /shop/nearby is queried without
        // a location.
        shop("鲜果", "水果店", "116.4,39.901");
        JsonObject shopInfo = JsonParser.parseString(call("GET", "/shop/nearby").get("content").getAsString())
                .getAsJsonObject().getAsJsonArray("shops").get(0).getAsJsonObject();
        Activity detail = Robolectric.buildActivity(ShopDetailActivity.class, new Intent()
                .putExtra("shopInfo", shopInfo.toString())).setup().get();
        View noComment = detail.findViewById(R.id.xqb_shop_detail_comment_message);
        // With no comments stored, the no-comment message shows instead.
        waitFor("no comment", () -> noComment.getVisibility() == View.VISIBLE);
        TextView input = detail.findViewById(R.id.xqb_shop_detail_comment_text);
        input.setText("送货快");
        detail.findViewById(R.id.xqb_shop_detail_comment_send_btn).performClick();
        // The posting dialog is an AlertDialog too: wait for the one that follows it.
        waitFor("refusal", () -> "网络发生异常，评论失败".equals(alert()));
        // After the refusal, the typed text stays in the input and no comment row is added.
        assertEquals("送货快", input.getText().toString());
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.xqb_shop_detail_comment_container)).getChildCount());

        register("13900000001", "小明", "男");
        logIn("13900000001");
        // Pointing SERVER_IP at a missing path makes the list load fail until the address is set
        // back.
        ServerUrls.SERVER_IP = server.baseUrl() + "/gone";
        Activity list = Robolectric.buildActivity(NearbyShopActivity.class).setup().get();
        View tip = list.findViewById(R.id.xqb_tip_message);
        // A failed first load shows the tip message and an alert, and hides the list.
        waitFor("failed load", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("发生错误，请检查网络", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.GONE, list.findViewById(R.id.pull_refresh_list).getVisibility());

        // A failed pull keeps the shops shown and ends the refresh, so the next pull loads again.
        AlertDialog firstAlert = ShadowAlertDialog.getLatestAlertDialog();
        ServerUrls.SERVER_IP = server.baseUrl();
        PullToRefreshListView pull = Robolectric.buildActivity(NearbyShopActivity.class).setup().get()
                .findViewById(R.id.pull_refresh_list);
        waitFor("first page", () -> pull.getRefreshableView().getAdapter() != null);
        ServerUrls.SERVER_IP = server.baseUrl() + "/gone";
        pull(pull, false);
        // Waiting for a dialog object other than the earlier alert tells that the failed pull
        // raised its own alert.
        waitFor("failed pull", () -> ShadowAlertDialog.getLatestAlertDialog() != firstAlert);
        assertEquals(View.VISIBLE, pull.getVisibility());
        ServerUrls.SERVER_IP = server.baseUrl();
        pull(pull, false);
        // The single shop fits on the first page, so a working pull reports no more shops, which
        // shows the failed pull left the list able to load again.
        waitFor("next pull", () -> "没有更多商家了".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Enables the GPS provider and sets its last known fix on the shadow LocationManager, so code
     * asking for the last known location gets this point.
     */
    static void at(double longitude, double latitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Creates a shop on the server; every shop gets the same phone and address, so only name, tag
     * and location differ between calls.
     */
    private void shop(String name, String tags, String location) throws Exception {
        call("POST", "/shop/create", "name", name, "phones", "010-5550000", "tags", tags, "detail", "",
                "address", "幸福路", "location", location);
    }

    /**
     * The adapter's items are raw Maps with a "name" key.
     */
    private static String name(ListView list, int position) {
        return (String) ((Map) list.getAdapter().getItem(position)).get("name");
    }

    /**
     * Reads the message text through the dialog's shadow; static so other tests reuse it.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
