/*
 * Drives the forum screens end to end under Robolectric against a test backend. Each test seeds
 * users, topics and comments through call(), opens MainActivity, TopicDetailActivity,
 * SendTopicActivity, MyTopicsActivity or NotificationActivity, and then checks both the rendered
 * views and the server's state. Private helpers wrap the REST calls (create topic or comment, pin,
 * read a topic or a tag listing) and the view lookups (footer tabs, the forum home root, rows by
 * title or by position). Loading is asynchronous, so each assertion on rows comes after waitFor
 * polling or after idling the main looper, not straight after a click. A started activity is
 * followed by reading the next started intent and building that activity from it.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.AppTestSupport;
import com.solrirel.xqb.LoginActivity;
import com.solrirel.xqb.LoveMessageActivity;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.NotificationActivity;
import com.solrirel.xqb.R;
import com.solrirel.xqb.bean.Topic;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum's jobs, from the main screen's forum page and the user centre. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppTestSupport {

    /**
     * Holds the JPEG files handed back as the photo picker's result; JUnit gives each test a fresh
     * folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a topic tagged "love" for the token's user and returns the id the server assigned,
     * read from content.topic.id of the response.
     */
    private int topic(String token, String title, String content) throws Exception {
        return call("POST", "/mb/api/forum/topic", "token", token, "title", title, "content", content, "tags", "love")
                .getAsJsonObject("content").getAsJsonObject("topic").get("id").getAsInt();
    }

    /**
     * Only the first optional id is used. Passing one makes the new comment a sub-comment under
     * that comment instead of a new floor. Returns the new comment's id.
     */
    private int comment(String token, int topicId, String content, String... commentId) throws Exception {
        // Params are name/value pairs, and the commentId pair is added only when a parent id is
        // given; comment(t, 7, "x") sends two pairs and comment(t, 7, "x", "3") sends three.
        String[] params = commentId.length == 0 ? new String[] {"token", token, "content", content}
                : new String[] {"token", token, "content", content, "commentId", commentId[0]};
        return call("POST", "/mb/api/topic/" + topicId + "/comment", params)
                .getAsJsonObject("content").getAsJsonObject("comment").get("id").getAsInt();
    }

    /** Pins the topic and marks it elite, as a moderator does on the backend. */
    private void pin(int topicId) throws Exception {
        // Both admin calls must report success; the forum home test checks the on-top icon and the
        // elite icon on the same topic, so it needs both.
        assertTrue(call("POST", "/admin/topic/" + topicId + "/pin").get("success").getAsBoolean());
        assertTrue(call("POST", "/admin/topic/" + topicId + "/elite").get("success").getAsBoolean());
    }

    /**
     * Reads the topic as the server holds it, so counters such as viewCount and commentCount, and
     * the stored images, can be checked apart from the UI.
     */
    private JsonObject serverTopic(int id) throws Exception {
        return call("GET", "/mb/api/forum/topic/" + id).getAsJsonObject("content").getAsJsonObject("topic");
    }

    /**
     * Advances the main looper clock by millis and runs every task due by then; idle(0) only
     * drains tasks already posted, such as the layout pass after setSelection or scrollTo.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    /**
     * Triggers a load-more on a scroll-view wrapper. Across this class, pull(wrapper, true) is the
     * loading-more direction and false is the refresh from the top.
     */
    private static void pullUp(PullToRefreshBase<ScrollView> wrapper) {
        ScrollView scroll = wrapper.getRefreshableView();
        // Draining first lets the content be laid out, so the child's height below is its real
        // height rather than zero.
        idle(0);
        // Using the child's full height as the y offset puts the viewport at the bottom, because
        // ScrollView clamps scrollTo to its maximum, so the pull counts as coming from the end.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        pull(wrapper, true);
    }

    private MainActivity main() {
        // setup() runs create, start and resume, and each call builds a new activity instance.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The tests use index 1 for the forum page and index 2 for the user centre.
     */
    private static void footer(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.nl_main_footbar)).getChildAt(index).performClick();
    }

    /** The forum home's root view (its pager and list ids are also used by other pages). */
    private static ViewGroup forumHome(MainActivity main) {
        // Taking the indicator's parent scopes later findViewById calls, so the first match is the
        // forum's own pager and list and not one from another page.
        return (ViewGroup) main.findViewById(R.id.nl_forum_home_indicator).getParent();
    }

    private static PullToRefreshListView forumList(MainActivity main) {
        return forumHome(main).findViewById(R.id.pull_refresh_list);
    }

    /**
     * Only children that are laid out are searched, so a row scrolled off screen counts as
     * missing. Every row's tag is cast to Topic, so all rows must carry a Topic tag.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((Topic) list.getChildAt(i).getTag()).getTitle().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Failing here rather than returning null makes a missing title fail the test with that
        // title in the message.
        throw new AssertionError("no row " + title);
    }

    /**
     * Scrolls the list so the position is visible, then maps the adapter position to a child
     * index; position 5 with first visible position 3 gives child 2.
     */
    private static View rowAt(ListView list, int position) {
        list.setSelection(position);
        // Without this layout pass, getFirstVisiblePosition and the children would still reflect
        // the old scroll.
        idle(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Ticks the tags at these positions in the send screen's tag popup. */
    private static void tags(SendTopicActivity send, int... positions) {
        // Opening the tag selector shows a popup window, and the shadow application's latest popup
        // is that one.
        send.findViewById(R.id.xqb_send_post_tag2).performClick();
        // The first child of the popup's content holds one item per tag, in the order that the
        // positions index.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int position : positions) {
            ((CheckBox) items.getChildAt(position).findViewById(R.id.nl_check_item_checkbox)).setChecked(true);
        }
    }

    private int tagged(String tag) throws Exception {
        // Counts the topics in the server's listing for a tag, taken from content.result.content
        // of this one response.
        return call("GET", "/mb/api/forum/" + tag + "/topics").getAsJsonObject("content")
                .getAsJsonObject("result").getAsJsonArray("content").size();
    }

    /**
     * Reads the intent the activity last started, checks that it targets the expected class, and
     * builds that class with the same intent so its extras arrive intact.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void forumHomeShowsTheTabAndTheTopicRows() throws Exception {
        String alice = register("13800000001", "alice", "女");
        String bob = register("13800000002", "bob", "男");
        // The first topic is older than the second one, yet after pinning it still appears in the
        // on-top strip.
        int pinned = topic(alice, "规则", "欢迎");
        topic(bob, "Hello", "hi [f001] all");
        pin(pinned);
        logIn("13800000002");
        MainActivity main = main();
        footer(main, 1);

        TabPageIndicator indicator = main.findViewById(R.id.nl_forum_home_indicator);
        ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
        // The indicator's first child holds the tab views; exactly one tab is expected, with the
        // label checked below.
        assertEquals(1, tabs.getChildCount());
        assertEquals("所有", ((TextView) tabs.getChildAt(0)).getText().toString());
        ListView list = forumList(main).getRefreshableView();
        // Two rows: the pinned topic shows in the on-top strip and also as a normal row, which
        // row(list, "规则") finds below.
        waitFor("the topics", () -> list.getChildCount() == 2);

        ViewGroup onTop = forumHome(main).findViewById(R.id.nl_forum_show_on_top_container);
        assertEquals(1, onTop.getChildCount());
        assertEquals("规则", text(onTop.getChildAt(0), R.id.nl_topic_show_on_top_item_title));
        assertEquals(View.VISIBLE, visibility(onTop.getChildAt(0), R.id.nl_elite_ic_view));
        assertEquals(View.VISIBLE, visibility(onTop.getChildAt(0), R.id.nl_show_on_top_ic_view));
        // Child 0 is the newer topic, so the normal rows run newest first.
        View hello = list.getChildAt(0);
        assertEquals("bob", text(hello, R.id.nl_topic_item_user_name));
        assertEquals("Hello", text(hello, R.id.nl_topic_item_title));
        // The label expected for a topic created moments before.
        assertEquals("刚刚", text(hello, R.id.nl_topic_item_send_time));
        // The face code stays in the text, so toString returns it unchanged, and one ImageSpan
        // draws it as an image.
        Spanned content = (Spanned) ((TextView) hello.findViewById(R.id.nl_topic_item_content)).getText();
        assertEquals("hi [f001] all", content.toString());
        assertEquals(1, content.getSpans(0, content.length(), ImageSpan.class).length);
        assertEquals("0", text(hello, R.id.nl_topic_item_comment_count));
        assertEquals(View.GONE, visibility(hello, R.id.nl_elite_ic_view));
        // The topic was posted without images, so its thumbnail container is gone.
        assertEquals(View.GONE, visibility(hello, R.id.nl_topic_item_image_container));
        assertEquals(View.VISIBLE, visibility(row(list, "规则"), R.id.nl_elite_ic_view));
    }

    @Test
    public void pullingPagesTheTopicsAndRefreshingKeepsTheEliteMarkOnItsTopic() throws Exception {
        String alice = register("13800000001", "alice", "女");
        String bob = register("13800000002", "bob", "男");
        int newest = 0;
        // Sixteen topics are one more than the first page of 15 rows, so exactly one topic is left
        // for the second page.
        for (int i = 1; i <= 16; i++) {
            newest = topic(alice, "T" + i, "text " + i);
        }
        // The loop leaves newest holding T16, the last topic created.
        pin(newest);
        logIn("13800000002");
        MainActivity main = main();
        footer(main, 1);
        PullToRefreshListView wrapper = forumList(main);
        ListView list = wrapper.getRefreshableView();
        waitFor("the first page", () -> list.getCount() == 15);

        // Selecting the 15th row brings the end of the list into view, so the pull below loads
        // more.
        list.setSelection(14);
        idle(0);
        pull(wrapper, true);
        waitFor("the second page", () -> list.getCount() == 16);
        // The oldest topic, T1, is the only one on the second page, at position 15.
        assertEquals("T1", ((Topic) list.getItemAtPosition(15)).getTitle());

        // Created after the list loaded, so it shows only after the refresh from the top.
        topic(bob, "Fresh", "new");
        list.setSelection(0);
        idle(0);
        pull(wrapper, false);
        waitFor("the new topic", () -> list.getCount() == 17);
        // Lets the list lay out its children for the new data before child 0 is read.
        idle(0);
        assertEquals("Fresh", ((Topic) list.getChildAt(0).getTag()).getTitle());
        assertEquals(View.GONE, visibility(list.getChildAt(0), R.id.nl_elite_ic_view));
        // After the refresh the elite mark stays on T16 and is not shown on the new row at
        // position 0, so the mark follows its topic and not a row position.
        assertEquals(View.VISIBLE, visibility(row(list, "T16"), R.id.nl_elite_ic_view));
    }

    private List<String> browseLogs() {
        // Keeps server log order, so index 0 is the earliest browse.
        return server.monitorLogs().stream().filter(log -> "topicBrowsed".equals(log.get("type")))
                .map(log -> log.get("content")).collect(Collectors.toList());
    }

    @Test
    public void openingATopicNeedsALoginAndRecordsTheBrowse() throws Exception {
        String alice = register("13800000001", "alice", "女");
        register("13800000002", "bob", "男");
        int id = topic(alice, "Hello", "hi");
        // No logIn before building, so the main screen starts logged out.
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = forumList(main).getRefreshableView();
        waitFor("the topic", () -> list.getChildCount() == 1);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told why it was opened through the whyToLogin extra.
        assertEquals("noAccessRight", login.getStringExtra("whyToLogin"));

        logIn("13800000002");
        // The same main activity is reused after logging in; the second click opens the detail
        // screen instead of login.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TopicDetailActivity detail = started(main, TopicDetailActivity.class);
        assertEquals("Hello", text(detail.getWindow().getDecorView(), R.id.nl_topic_detail_title));
        // The browse reaches the server asynchronously. call() throws checked exceptions, so they
        // are rethrown as AssertionError inside the lambda.
        waitFor("the browse", () -> {
            try {
                // The view count is 1 while there are two browse logs, so the logged-out click is
                // logged but not counted as a view.
                return serverTopic(id).get("viewCount").getAsInt() == 1 && browseLogs().size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The logged-out click is logged with an empty user field, and the logged-in click with
        // the user's name.
        assertTrue(browseLogs().get(0).contains("\"user\":\"\""));
        assertTrue(browseLogs().get(1).contains("\"user\":\"bob\""));
    }

    @Test
    public void topicDetailShowsFloorsLoadsMoreAndSendsReplies() throws Exception {
        String alice = register("13800000001", "alice", "女");
        register("13800000002", "bob", "男");
        int id = topic(alice, "Hello", "hi");
        int first = comment(alice, id, "c1");
        // A sub-comment under the first comment; it is not a floor, so floor numbers count only
        // the top-level comments.
        comment(alice, id, "sub1", "" + first);
        // c2 to c16 bring the top-level floors to 16, one more than the first page of 15.
        for (int i = 2; i <= 16; i++) {
            comment(alice, id, "c" + i);
        }
        logIn("13800000002");
        // Opening with only a topicId string extra makes the screen load the topic by id.
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "" + id)).setup().get();
        ViewGroup floors = detail.findViewById(R.id.nl_topic_detail_comment_container);
        waitFor("the first floors", () -> floors.getChildCount() == 15);
        assertEquals("Hello", text(detail.getWindow().getDecorView(), R.id.nl_topic_detail_title));
        assertEquals("第1楼", text(floors.getChildAt(0), R.id.nl_topic_floor));
        ViewGroup subs = floors.getChildAt(0).findViewById(R.id.nl_topic_comment_sub_container);
        // Sub-comments render as "name: text" under their floor.
        assertTrue(((TextView) subs.getChildAt(0)).getText().toString().startsWith("alice: sub1"));

        PullToRefreshBase<ScrollView> wrapper = detail.findViewById(R.id.pull_refresh_scrollview);
        // The first pull-up brings in floor 16, which holds c16.
        pullUp(wrapper);
        waitFor("the next floors", () -> floors.getChildCount() == 16);
        assertEquals("第16楼", text(floors.getChildAt(15), R.id.nl_topic_floor));
        assertEquals("c16", text(floors.getChildAt(15), R.id.nl_topic_comment_item_content));
        // A second pull-up with nothing left shows the end-of-comments toast instead of adding
        // floors.
        pullUp(wrapper);
        waitFor("the end", () -> "没有更多评论".equals(ShadowToast.getTextOfLatestToast()));

        EditText input = detail.findViewById(R.id.nl_topic_detail_comment_text);
        detail.findViewById(R.id.nl_topic_detail_reply_btn).performClick();
        // Sending with empty input is refused with a toast before any request.
        detail.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("nice");
        detail.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        waitFor("the new floor", () -> floors.getChildCount() == 17);
        assertEquals("第17楼", text(floors.getChildAt(16), R.id.nl_topic_floor));
        assertEquals("nice", text(floors.getChildAt(16), R.id.nl_topic_comment_item_content));
        // The count is 18: 16 floors, 1 sub-comment and the new floor.
        assertEquals("评论 18", text(detail.getWindow().getDecorView(), R.id.nl_topic_detail_comment_count2));

        // Clicking floor 0 makes it the reply target, so the next send becomes a sub-comment of c1
        // instead of a floor.
        floors.getChildAt(0).performClick();
        input.setText("to c1");
        detail.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        waitFor("the reply", () -> subs.getChildCount() == 2);
        // Clicking a sub-comment prefills "@" and its author's name, and the appended text
        // completes the reply.
        subs.getChildAt(0).performClick();
        assertEquals("@alice ", input.getText().toString());
        input.append("to sub1");
        detail.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        waitFor("the reply to the reply", () -> subs.getChildCount() == 3);
        assertTrue(((TextView) subs.getChildAt(2)).getText().toString().startsWith("bob: @alice to sub1"));

        JsonObject page = call("GET", "/mb/api/topic/" + id + "/comment", "startIndex", "0", "pageSize", "1")
                .getAsJsonObject("content").getAsJsonObject("result");
        // On the server, c1 now has three sub-comments: sub1, "to c1" and the reply to sub1.
        assertEquals(3, page.getAsJsonArray("content").get(0).getAsJsonObject()
                .getAsJsonArray("subTopicCommentList").size());
        // 20 is the 18 from the label plus the two replies sent since.
        assertEquals(20, serverTopic(id).get("commentCount").getAsInt());
        JsonObject notes = call("GET", "/mb/api/my/notifications", "token", alice).getAsJsonObject("content");
        // The three comments sent by the second user each notify the topic's author, who wrote all
        // the other comments herself.
        assertEquals(3, notes.getAsJsonObject("result").getAsJsonArray("content").size());

        // c18 reaches the server before this screen sends "more", so "more" is appended locally
        // ahead of it.
        comment(alice, id, "c18");
        input.setText("more");
        detail.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        waitFor("the sent floor", () -> floors.getChildCount() == 18);
        pullUp(wrapper);
        // The pull-up then adds only c18 and does not repeat "more", which the count of 19 checks.
        waitFor("the floor sent meanwhile", () -> floors.getChildCount() == 19);
        assertEquals("c18", text(floors.getChildAt(18), R.id.nl_topic_comment_item_content));
    }

    @Test
    public void sendingATopicWithFacesAndPhotosShowsItInTheList() throws Exception {
        register("13800000001", "alice", "女");
        logIn("13800000001");
        MainActivity main = main();
        footer(main, 1);
        // With no topics, the first load ends with the no-data toast; waiting for it ensures that
        // load is over before sending.
        waitFor("the empty list", () -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
        forumHome(main).findViewById(R.id.nl_home_forum_to_send_topic_btn).performClick();
        SendTopicActivity send = started(main, SendTopicActivity.class);
        EditText title = send.findViewById(R.id.xqb_send_post_title);
        EditText content = send.findViewById(R.id.xqb_send_post_content);
        View ok = send.findViewById(R.id.xqb_send_post_ok);

        // Validation checks the title, then the tags, then the content, and each toast appears
        // only once the earlier field passes.
        ok.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        title.setText("Photos");
        ok.performClick();
        assertEquals("分类不能为空", ShadowToast.getTextOfLatestToast());
        // Ticks tags 0 and 2, which the tagged() checks at the end show are "share" and
        // "antivirus" and not the default "love".
        tags(send, 0, 2);
        ok.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        send.findViewById(R.id.xqb_send_post_footbar_face).performClick();
        GridView faces = send.findViewById(R.id.xqb_send_post_faces);
        assertEquals(View.VISIBLE, faces.getVisibility());
        idle(0);
        // Grid item 1 inserts the code [f001], which is then displayed as one ImageSpan.
        faces.performItemClick(faces.getChildAt(1), 1, faces.getItemIdAtPosition(1));
        content.append(" look");
        assertEquals("[f001] look", content.getText().toString());
        assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);

        ViewGroup strip = send.findViewById(R.id.xqb_send_post_image_container);
        // The strip starts with one child, whose image opens the photo picker for a result.
        strip.getChildAt(0).findViewById(R.id.xqb_send_post_image_item_img).performClick();
        Intent picker = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> photos = new ArrayList<>();
        // Five solid-colour JPEGs, the colour varying only in red: i = 1 gives 0xFF330000 and i =
        // 4 gives 0xFFCC0000.
        for (int i = 0; i < 5; i++) {
            photos.add(jpeg(folder.newFile("p" + i + ".jpg"), 0xFF000000 | (i * 0x330000)).getAbsolutePath());
        }
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photos));
        // Six children are the five photos plus the one item the strip started with.
        assertEquals(6, strip.getChildCount());
        // Closing child 0 removes one photo, leaving four photos plus the add item.
        strip.getChildAt(0).findViewById(R.id.xqb_send_post_image_item_close).performClick();
        assertEquals(5, strip.getChildCount());

        ok.performClick();
        // A successful send finishes the screen, so waiting for isFinishing waits for the server's
        // answer.
        waitFor("the topic sent", send::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        PullToRefreshListView wrapper = forumList(main);
        ListView list = wrapper.getRefreshableView();
        // The topic list is refreshed from the top to pick up the new topic.
        pull(wrapper, false);
        waitFor("the new topic", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        Topic topic = (Topic) row.getTag();
        assertEquals("[f001] look", topic.getContent());
        // The server stores images as a JSON array in a string; four images were sent.
        assertEquals(4, JsonParser.parseString(serverTopic(topic.getId()).get("images").getAsString())
                .getAsJsonArray().size());
        ViewGroup thumbnails = row.findViewById(R.id.nl_topic_item_image_container);
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        // With four images stored, the row shows three thumbnails.
        assertEquals(3, thumbnails.getChildCount());
        assertEquals(1, tagged("share"));
        assertEquals(1, tagged("antivirus"));
        // The default "love" tag is not applied when tags are chosen on this screen.
        assertEquals(0, tagged("love"));
    }

    @Test
    public void myTopicsListsOpensAndDeletesOnlyMine() throws Exception {
        String alice = register("13800000001", "alice", "女");
        String bob = register("13800000002", "bob", "男");
        int first = topic(alice, "Mine 1", "a");
        topic(bob, "Not mine", "b");
        topic(alice, "Mine 2", "c");
        logIn("13800000001");
        MainActivity main = main();
        // Footer index 2 opens the user centre, where the my-topics item sits.
        footer(main, 2);
        main.findViewById(R.id.nl_user_center_my_topics_item).performClick();
        MyTopicsActivity mine = started(main, MyTopicsActivity.class);
        // Advances the clock 300 ms so that work the new screen posts with a delay can run before
        // polling.
        idle(300);
        ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        waitFor("my topics", () -> list.getChildCount() == 2);
        // Newest first, so Mine 2 comes before Mine 1; the other user's topic is not listed.
        assertEquals("Mine 2", text(list.getChildAt(0), R.id.nl_my_topic_title));
        assertEquals("0条回复, 0 次查看", text(list.getChildAt(1), R.id.nl_my_topic_comment_count));

        // Opening from this list passes the whole Topic as the "topic" extra, not a topicId
        // string.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Mine 1", ((Topic) open.getSerializableExtra("topic")).getTitle());

        list.getChildAt(1).findViewById(R.id.nl_my_topic_item_delete_btn).performClick();
        // Deleting removes the row once the server has answered.
        waitFor("the deletion", () -> list.getChildCount() == 1);
        assertEquals("Mine 2", text(list.getChildAt(0), R.id.nl_my_topic_title));
        // The server no longer returns the deleted topic.
        assertFalse(call("GET", "/mb/api/forum/topic/" + first).get("success").getAsBoolean());
    }

    @Test
    public void notificationsFromTheUserCentreShowEachTypeAndOpenTheirTarget() throws Exception {
        String alice = register("13800000001", "alice", "女");
        String bob = register("13800000002", "bob", "男");
        int id = topic(alice, "Hello", "hi");
        int mine = comment(alice, id, "my comment");
        comment(bob, id, "nice topic");
        // A reply under the first user's comment, which notifies that comment's author.
        comment(bob, id, "agreed", "" + mine);
        String aliceId = call("GET", "/mb/api/my/info", "token", alice).getAsJsonObject("content")
                .getAsJsonObject("account").get("id").getAsString();
        // A message and a profile browse add two more notification types.
        call("POST", "/mb/api/my/sendMessage", "token", bob, "receiverId", aliceId, "content", "hey");
        call("POST", "/mb/api/my/userBrowsed", "token", bob, "targetUserId", aliceId);
        int spam = topic(alice, "Spam", "buy");
        // Without the moderator parameter the delete is refused; with it the topic is deleted and
        // the author notified.
        assertFalse(call("POST", "/admin/topic/" + spam + "/delete").get("success").getAsBoolean());
        call("POST", "/admin/topic/" + spam + "/delete", "moderator", "版主");
        // A comment is created and deleted by the moderator in one line, producing a
        // comment-deletion notification.
        call("POST", "/admin/comment/" + comment(alice, id, "rude") + "/delete", "moderator", "版主");
        logIn("13800000001");
        MainActivity main = main();
        footer(main, 2);
        main.findViewById(R.id.nl_user_center_notification_center_item).performClick();
        NotificationActivity notifications = started(main, NotificationActivity.class);
        // Opening the notification centre consumes the unread summary on the server; the test
        // waits until it is empty.
        waitFor("all consumed", () -> {
            try {
                return call("GET", "/mb/api/my/notification", "token", alice).getAsJsonObject("content")
                        .getAsJsonObject("summary").size() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        idle(300);
        ListView list = ((PullToRefreshListView) notifications.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Six rows: comment deletion, topic deletion, profile browse, message, comment reply and
        // topic reply.
        waitFor("the notifications", () -> list.getCount() == 6);

        // Rows run newest first, so the last deletion is at position 0.
        View commentDeleted = rowAt(list, 0), topicDeleted = rowAt(list, 1);
        assertEquals("你的回复，因为不符合规则，被版主删除了", text(commentDeleted, R.id.nl_notification_user_info));
        assertEquals("rude", text(commentDeleted, R.id.nl_notification_item_new_content));
        assertEquals("Hello", text(commentDeleted, R.id.nl_notification_item_original_content));
        // A deleted topic uses the same label as a deleted comment, with the topic title as the
        // new content.
        assertEquals("你的回复，因为不符合规则，被版主删除了", text(topicDeleted, R.id.nl_notification_user_info));
        assertEquals("Spam", text(topicDeleted, R.id.nl_notification_item_new_content));
        list.performItemClick(commentDeleted, 0, 0);
        // Clicking a comment-deletion row opens its topic by the topicId string extra.
        assertEquals("" + id, shadowOf(notifications).getNextStartedActivity().getStringExtra("topicId"));
        View whoSeeMe = rowAt(list, 2), talk = rowAt(list, 3), reply = rowAt(list, 4), replyTopic = rowAt(list, 5);
        assertEquals("战友bob, 似乎对你有兴趣，浏览你的信息", text(whoSeeMe, R.id.nl_notification_user_info));
        assertEquals("战友bob给你发了短消息", text(talk, R.id.nl_notification_user_info));
        assertEquals("hey", text(talk, R.id.nl_notification_item_new_content));
        // A message row loads the sender's portrait into its image view.
        assertNotNull(((ImageView) talk.findViewById(R.id.nl_notification_item_user_portrait)).getDrawable());
        assertEquals("bob回复了您的评论 刚刚", text(reply, R.id.nl_notification_user_info));
        assertEquals("my comment", text(reply, R.id.nl_notification_item_original_content));
        assertEquals("bob回复了您的帖子 刚刚", text(replyTopic, R.id.nl_notification_user_info));
        assertEquals("nice topic", text(replyTopic, R.id.nl_notification_item_new_content));
        // A topic reply shows the comment as new content and the topic title with a prefix as the
        // original content.
        assertEquals("原帖：Hello", text(replyTopic, R.id.nl_notification_item_original_content));

        list.performItemClick(replyTopic, 5, 0);
        TopicDetailActivity detail = started(notifications, TopicDetailActivity.class);
        ViewGroup floors = detail.findViewById(R.id.nl_topic_detail_comment_container);
        // The detail screen loads the topic by id with two floors; the deleted comment is gone and
        // the reply is a sub-comment.
        waitFor("the topic by its id", () -> floors.getChildCount() == 2);
        list.performItemClick(whoSeeMe, 2, 0);
        Intent loveMessages = shadowOf(notifications).getNextStartedActivity();
        assertEquals(LoveMessageActivity.class.getName(), loveMessages.getComponent().getClassName());
        // A browse row opens the love-message screen filtered by the type extra.
        assertEquals("whoseeme", loveMessages.getStringExtra("type"));
    }

    @Test
    public void failuresAlertAndKeepTheScreen() throws Exception {
        String alice = register("13800000001", "alice", "女");
        int gone = topic(alice, "Gone", "x");
        // Built without logging in, the topic still loads for reading.
        TopicDetailActivity open = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "" + gone)).setup().get();
        waitFor("the topic", () -> "Gone".equals(text(open, R.id.nl_topic_detail_title)));
        // A token the server does not accept makes the send below fail with the login-needed
        // alert.
        AppContext.instance.setLoginToken("expired");
        type(open, R.id.nl_topic_detail_comment_text, "late");
        open.findViewById(R.id.nl_topic_detail_comment_send_btn).performClick();
        waitFor("the refused comment", () -> "请先登录".equals(alert()));
        // A refused comment keeps the typed text in the input.
        assertEquals("late", text(open, R.id.nl_topic_detail_comment_text));
        call("DELETE", "/mb/api/topic/" + gone, "token", alice);
        // Loading more on a topic deleted in the meantime shows the topic-missing alert.
        pullUp(open.findViewById(R.id.pull_refresh_scrollview));
        waitFor("the refused page", () -> "帖子不存在".equals(alert()));
        logIn("13800000001");
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicId", "" + gone)).setup().get();
        waitFor("the alert", () -> "帖子有可能被删除了".equals(alert()));
        // Opening a deleted topic alerts, then finishes the screen after a delay; advancing 1200
        // ms passes that delay.
        idle(1200);
        assertTrue(detail.isFinishing());

        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.xqb_send_post_title)).setText("Title");
        ((EditText) send.findViewById(R.id.xqb_send_post_content)).setText("Body");
        // Ticking the tag at position 5 lets validation pass, so the send reaches the server.
        tags(send, 5);
        AppContext.instance.setLoginToken("expired");
        send.findViewById(R.id.xqb_send_post_ok).performClick();
        waitFor("the refused topic", () -> "请先登录".equals(alert()));
        // A refused send leaves the screen open with its input.
        assertFalse(send.isFinishing());
        // With the server stopped the request fails at the network level, which shows a different
        // alert from a refusal.
        server.stop();
        send.findViewById(R.id.xqb_send_post_ok).performClick();
        waitFor("the failure", () -> "发布失败，有可能是网络原因造成的".equals(alert()));
        assertFalse(send.isFinishing());
    }
}
