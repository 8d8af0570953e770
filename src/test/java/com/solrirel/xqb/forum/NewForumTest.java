/*
 * Checks NewForumActivity's topic list against the test server: pages of ten rows, a pull down
 * that puts new topics at the head, and load-more at the end. It also covers the area dialog whose
 * items switch the query, and the alert and toasts shown on failure and at the last page. Topics
 * are posted through the forum API with the tokens register returns. The list is moved with
 * scrollListBy and pull, and every result is awaited with waitFor.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.xqb.AppTestSupport;
import com.solrirel.xqb.R;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The community topic list by area, with pull-down for new topics and load-more at the end. */
@RunWith(RobolectricTestRunner.class)
public class NewForumTest extends AppTestSupport {

    @Test
    public void topicsPageByAreaTakeNewOnesAtTheHeadAndLoadMore() throws Exception {
        // Giving 小明 an address makes area item 0 that community, whose name then shows in the
        // header.
        String mine = register("13900000001", "小明", "男");
        String id = call("GET", "/mb/api/my/info", "token", mine).getAsJsonObject("content")
                .getAsJsonObject("account").get("id").getAsString();
        call("POST", "/mb/api/my/detail/" + id + "/update", "token", mine, "address", "阳光小区");
        topic(mine, "我的话题");
        String other = register("13900000002", "小红", "女");
        // Eleven of these plus 小明's one make twelve topics, two more than the first page of ten.
        for (int i = 0; i < 11; i++) {
            topic(other, "话题" + i);
        }
        logIn("13900000001");

        Activity activity = Robolectric.buildActivity(NewForumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pull_refresh_list);
        waitFor("first page", () -> list.getAdapter() != null);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("话题10", title(list, 0));

        toEnd(list);
        waitFor("next page", () -> list.getAdapter().getCount() == 12);
        assertEquals("我的话题", title(list, 11));

        topic(other, "新话题");
        // Scrolls up in 200-pixel steps, at most twenty, until the list can go no higher, so the
        // pull starts from the top.
        for (int i = 0; i < 20 && list.canScrollList(-1); i++) {
            list.scrollListBy(-200);
        }
        pull(list, false);
        waitFor("new topic at the head", () -> list.getAdapter().getCount() == 13);
        assertEquals("新话题", title(list, 0));

        // Item 0 narrows the list to 小明's community with its single topic; a one-row page then
        // ends load-more with the no-more toast.
        activity.findViewById(R.id.center_text_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        assertEquals("阳光小区", ((TextView) activity.findViewById(R.id.center_text_right)).getText().toString());
        waitFor("the community's topics", () -> list.getAdapter().getCount() == 1);
        assertEquals("我的话题", title(list, 0));
        waitFor("the community's last page", () -> "没有更多商家了".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, picking item 2 fails; the list must stay visible behind the
        // alert.
        server.stop();
        activity.findViewById(R.id.center_text_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        waitFor("the failure", () -> "发生错误，请检查网络".equals(alert()));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** After a first page that failed, a pull finds no rows to go before and tells no error; an area then loads. */
    @Test
    public void aPullAfterAFailedFirstPage() throws Exception {
        topic(register("13900000001", "小明", "男"), "话题");
        logIn("13900000001");
        String address = ServerUrls.SERVER_IP;
        // A freed port with nothing listening makes the first page load fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerUrls.SERVER_IP = "http://127.0.0.1:" + closed.getLocalPort();
        }
        Activity activity = Robolectric.buildActivity(NewForumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pull_refresh_list);
        waitFor("the failure", () -> "发生错误，请检查网络".equals(alert()));

        ServerUrls.SERVER_IP = address;
        // This pull comes after a failed first page with no rows; assertSame below checks that
        // neither it nor the area load raised a new alert.
        pull(list, false);
        activity.findViewById(R.id.center_text_layout).performClick();
        AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(areas.getListView()).performItemClick(2);
        waitFor("the topics", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        waitFor("the load-more of the one-row page", () -> "没有更多商家了".equals(ShadowToast.getTextOfLatestToast()));
        assertSame("no alert after the area list", areas, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nearbyKeepsTheAuthorsWithinReachAndANewAreaLoadsMoreAgain() throws Exception {
        String mine = register("13900000001", "小明", "男");
        String near = register("13900000002", "小红", "女");
        String far = register("13900000003", "小刚", "男");
        // near is placed closer to mine than far, and the nearby area is expected to keep near's
        // eleven topics and leave out far's one.
        call("POST", "/mb/api/my/setLocation", "token", mine, "location", "116.400,39.900");
        call("POST", "/mb/api/my/setLocation", "token", near, "location", "116.420,39.910");
        call("POST", "/mb/api/my/setLocation", "token", far, "location", "116.500,39.900");
        topic(far, "远处");
        for (int i = 0; i < 11; i++) {
            topic(near, "附近" + i);
        }
        logIn("13900000001");

        Activity activity = Robolectric.buildActivity(NewForumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pull_refresh_list);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        toEnd(list);
        waitFor("next page", () -> list.getAdapter().getCount() == 12);
        toEnd(list);
        waitFor("the end", () -> "没有更多商家了".equals(ShadowToast.getTextOfLatestToast()));

        // Keeping the old adapter lets the wait notice when the area change replaces it.
        ListAdapter all = list.getAdapter();
        activity.findViewById(R.id.center_text_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        waitFor("the nearby topics", () -> list.getAdapter() != all);
        // A new area restarts paging at ten rows, and load-more works again even though the
        // previous area had reached its end.
        assertEquals(10, list.getAdapter().getCount());
        toEnd(list);
        waitFor("more nearby topics", () -> list.getAdapter().getCount() == 11);
        assertEquals("附近0", title(list, 10));
    }

    /**
     * Scrolls down in 200-pixel steps, at most twenty, until the list cannot go further, the end
     * position where the list asks for more.
     */
    private static void toEnd(ListView list) {
        for (int i = 0; i < 20 && list.canScrollList(1); i++) {
            list.scrollListBy(200);
        }
    }

    private void topic(String token, String title) throws Exception {
        call("POST", "/mb/api/forum/topic", "token", token, "title", title, "content", "内容");
    }

    /**
     * Adapter items are maps, and the topic title is read from the "title" key.
     */
    private static String title(ListView list, int position) {
        return (String) ((Map) list.getAdapter().getItem(position)).get("title");
    }
}
