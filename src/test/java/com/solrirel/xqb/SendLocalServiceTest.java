/*
 * Robolectric tests of the shop publishing form and of the map screen where the shop's point is
 * picked. The form is filled through its fields, the type-picker dialog, the map screen's result
 * and the photo slots. The slots' album and camera choices are answered by feeding results back
 * with receiveResult, and a slot's tag holds its thumbnail path once the image is processed. A
 * publish posts to the test server and is checked through the nearby list or /shop/nearby. Other
 * tests cover the order in which missing fields are refused, a failed publish, and a form
 * recreated while the camera was open.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a shop with its type, map point and photos, and the map point screen. */
@RunWith(RobolectricTestRunner.class)
public class SendLocalServiceTest extends AppTestSupport {

    @Test
    public void publishedShopWithTypeMapPointAndPhotosShowsInTheNearbyList() throws Exception {
        register("13900000001", "小明", "男");
        logIn("13900000001");
        // The community name stored in the app properties prefills the address field.
        AppContext.instance.setProperty("user.xiaoqu.name", "阳光小区");
        Activity form = Robolectric.buildActivity(SendLocalServiceActivity.class).setup().get();
        assertEquals("阳光小区", text(form, R.id.xqb_send_local_service_address));
        type(form, R.id.xqb_send_local_service_name, "鲜果");
        type(form, R.id.xqb_send_local_service_detail, "水果送上门");
        type(form, R.id.xqb_send_local_service_phone, "010-5550000");
        // Row 1 of the type list is the fruit-shop type, which becomes the tags text.
        pickTypes(form, 1);
        assertEquals("水果店", text(form, R.id.xqb_send_local_service_tags));

        form.findViewById(R.id.xqb_send_local_server_map_postion_anchor).performClick();
        Intent toMap = shadowOf(form).getNextStartedActivity();
        // The map screen is built from the intent the form started, so it receives whatever
        // position the form passed.
        Activity map = Robolectric.buildActivity(PickUpPositionInMapActivity.class, toMap).setup().get();
        MapView mapView = map.findViewById(R.id.bmapView);
        // A tap 100 pixels below the map's centre moves the picked point south. The 954 m distance
        // asserted at the end comes from this point, measured from 116.4,39.9.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + 100);
        map.findViewById(R.id.xqb_pickup_position_ok).performClick();
        // The map screen's result intent is handed to the form as if the map activity had
        // finished.
        shadowOf(form).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());

        ViewGroup slots = form.findViewById(R.id.xqb_send_local_server_image_container);
        // The image container holds four slots; index 3 is the last.
        View lastSlot = slots.getChildAt(3).findViewById(R.id.xqb_send_local_service_image_item_img);
        lastSlot.performClick();
        // In the chooser dialog, choice_two_layout starts an intent that is answered here with a
        // photo file URI, the album path.
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_two_layout).performClick();
        File photo = jpeg(File.createTempFile("album", ".jpg"), 0);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        waitFor("album thumbnail", () -> lastSlot.getTag() != null);
        // The tag holds the path of a thumbnail named thumb_ plus the source file's name. The
        // slot's close button shows once the slot has an image.
        assertEquals("thumb_" + photo.getName(), new File((String) lastSlot.getTag()).getName());
        assertEquals(View.VISIBLE, slots.getChildAt(3)
                .findViewById(R.id.xqb_send_local_service_image_item_close).getVisibility());

        // External storage is reported mounted before the camera choice is taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View firstSlot = slots.getChildAt(0).findViewById(R.id.xqb_send_local_service_image_item_img);
        firstSlot.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_one_layout).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        // No camera runs. A JPEG is written at the EXTRA_OUTPUT path the form asked for, and null
        // result data matches a camera that wrote to that path.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor("camera thumbnail", () -> firstSlot.getTag() != null);

        form.findViewById(R.id.xqb_send_local_service_ok).performClick();
        // A successful publish finishes the form and toasts success.
        waitFor("published", form::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // From 116.4,39.9, filtered by its type, the published shop shows its distance and two
        // image names, so the map point and both photos reached the server.
        NearbyShopsTest.at(116.4, 39.9);
        Activity nearby = Robolectric.buildActivity(NearbyShopActivity.class,
                new Intent().putExtra("tags", "水果店")).setup().get();
        ListView list = ((PullToRefreshListView) nearby.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        waitFor("nearby list", () -> list.getAdapter() != null);
        Map shop = (Map) list.getAdapter().getItem(0);
        assertEquals("鲜果", shop.get("name"));
        assertEquals(954, ((Double) shop.get("distance")).intValue());
        assertEquals(2, ((String) shop.get("images")).split(",").length);
    }

    @Test
    public void mapShowsTheGivenPointMovesOnATapAndReturnsIt() {
        // The starting point is passed as a "longitude,latitude" string.
        Intent intent = new Intent().putExtra("position", "121.5,31.2");
        Activity map = Robolectric.buildActivity(PickUpPositionInMapActivity.class, intent).setup().get();
        MapView mapView = map.findViewById(R.id.bmapView);
        // A tap 100 pixels right of centre changes only longitude. The result keeps latitude 31.2
        // and moves longitude to about 121.5086, so at this zoom 100 pixels is about 0.0086
        // degrees.
        tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
        map.findViewById(R.id.xqb_pickup_position_ok).performClick();
        // The result is a double array ordered longitude then latitude, unlike the string the
        // screen was given.
        double[] position = shadowOf(map).getResultIntent().getDoubleArrayExtra("position");
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(31.2, position[1], 1e-5);
        assertEquals(121.5086, position[0], 1e-4);
    }

    @Test
    public void publishRefusesMissingFieldsInOrderAndTypesSurviveScrolling() {
        Activity form = Robolectric.buildActivity(SendLocalServiceActivity.class).setup().get();
        View ok = form.findViewById(R.id.xqb_send_local_service_ok);
        // Each press names only the first missing field, in the order title, type, description,
        // phone, address text, map point. Filling that field moves the refusal on to the next one.
        ok.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        type(form, R.id.xqb_send_local_service_name, "鲜果");
        ok.performClick();
        assertEquals("请选择服务类型", ShadowToast.getTextOfLatestToast());
        // Rows 0 and 11 are ticked, and row 11 needs scrolling to reach. The tags text joins the
        // chosen names with a comma and a space.
        pickTypes(form, 0, 11);
        assertEquals("送水, rich12", text(form, R.id.xqb_send_local_service_tags));
        // Reopening the picker and confirming without a click keeps both picks, so the ticks
        // survive their rows being scrolled away and reused.
        pickTypes(form);
        assertEquals("送水, rich12", text(form, R.id.xqb_send_local_service_tags));
        ok.performClick();
        assertEquals("请填写服务描述", ShadowToast.getTextOfLatestToast());
        type(form, R.id.xqb_send_local_service_detail, "水果送上门");
        ok.performClick();
        assertEquals("请填写联系电话", ShadowToast.getTextOfLatestToast());
        type(form, R.id.xqb_send_local_service_phone, "010-5550000");
        ok.performClick();
        assertEquals("请填写所在的地点", ShadowToast.getTextOfLatestToast());
        type(form, R.id.xqb_send_local_service_address, "幸福路");
        ok.performClick();
        assertEquals("请在地图上定位地址所在的地点", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void aFailedPublishSaysSoAndAClosedPhotoIsLeftOut() throws Exception {
        Activity form = Robolectric.buildActivity(SendLocalServiceActivity.class).setup().get();
        type(form, R.id.xqb_send_local_service_name, "鲜果");
        type(form, R.id.xqb_send_local_service_detail, "水果送上门");
        type(form, R.id.xqb_send_local_service_phone, "010-5550000");
        type(form, R.id.xqb_send_local_service_address, "幸福路");
        pickTypes(form, 1);
        form.findViewById(R.id.xqb_send_local_server_map_postion_anchor).performClick();
        Intent toMap = shadowOf(form).getNextStartedActivity();
        // The map result is fed in directly as a longitude, latitude double array, without
        // building the map screen.
        shadowOf(form).receiveResult(toMap, Activity.RESULT_OK,
                new Intent().putExtra("position", new double[] {116.4, 39.9}));
        ViewGroup slot = form.findViewById(R.id.xqb_send_local_server_image_container);
        View image = slot.getChildAt(0).findViewById(R.id.xqb_send_local_service_image_item_img);
        image.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_two_layout).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("album", ".jpg"), 0))));
        waitFor("thumbnail", () -> image.getTag() != null);
        // Closing the slot's photo drops it, so the published shop ends up with an empty images
        // field.
        slot.getChildAt(0).findViewById(R.id.xqb_send_local_service_image_item_close).performClick();

        // With SERVER_IP under /gone, the publish fails: the progress dialog's message turns into
        // an error text and the form stays open.
        ServerUrls.SERVER_IP = server.baseUrl() + "/gone";
        form.findViewById(R.id.xqb_send_local_service_ok).performClick();
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && "sorry, 后台服务出现异常。请稍后在试".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(!form.isFinishing());
        ServerUrls.SERVER_IP = server.baseUrl();
        // Restoring SERVER_IP and pressing again publishes, because the form keeps its data across
        // the failure.
        form.findViewById(R.id.xqb_send_local_service_ok).performClick();
        waitFor("published", form::isFinishing);
        JsonObject shop = JsonParser.parseString(call("GET", "/shop/nearby").get("content").getAsString())
                .getAsJsonObject().getAsJsonArray("shops").get(0).getAsJsonObject();
        assertEquals("鲜果", shop.get("name").getAsString());
        assertEquals("", shop.get("images").getAsString());
    }

    @Test
    public void aRecreatedFormKeepsItsMapPointTakesThePhotoAndSkipsAnUnreadableOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<SendLocalServiceActivity> controller =
                Robolectric.buildActivity(SendLocalServiceActivity.class).setup();
        controller.get().findViewById(R.id.xqb_send_local_server_map_postion_anchor).performClick();
        // The map point is set before recreation, so the check after it shows the recreated form
        // kept the point.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("position", new double[] {116.4, 39.9}));
        ((ViewGroup) controller.get().findViewById(R.id.xqb_send_local_server_image_container)).getChildAt(1)
                .findViewById(R.id.xqb_send_local_service_image_item_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_one_layout).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0);
        // The activity is recreated while the camera intent is still open. The result then goes to
        // the new instance, which has to still know slot 1 and the output file.
        Activity form = controller.recreate().get();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        ViewGroup slots = form.findViewById(R.id.xqb_send_local_server_image_container);
        View slot = slots.getChildAt(1).findViewById(R.id.xqb_send_local_service_image_item_img);
        waitFor("camera thumbnail", () -> slot.getTag() != null);
        form.findViewById(R.id.xqb_send_local_server_map_postion_anchor).performClick();
        // Opening the map again passes the kept point back as the string 116.4,39.9.
        assertEquals("116.4,39.9", shadowOf(form).getNextStartedActivity().getStringExtra("position"));

        // With invalid image data disallowed, decoding the empty temp file fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception escaping a background thread is collected, so the test can assert that
        // none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            View other = slots.getChildAt(2).findViewById(R.id.xqb_send_local_service_image_item_img);
            other.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.choice_two_layout).performClick();
            // Threads alive before the result are recorded, so that only threads started by the
            // result are joined below.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(File.createTempFile("unreadable", ".jpg"))));
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                // Threads started without a name get the default Thread- prefix; each new one gets
                // up to 10 s to end.
                if (!before.contains(worker) && worker.getName().startsWith("Thread-")) {
                    worker.join(10000);
                }
            }
            // Idling the main looper runs whatever the workers posted back, before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", crashes.toString());
            // The unreadable file leaves the slot without a thumbnail tag.
            assertNull(other.getTag());
        } finally {
            // The earlier handler is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Opens the type picker, ticks the items (scrolling the list to each as a user would) and confirms. */
    private static void pickTypes(Activity form, int... positions) {
        form.findViewById(R.id.xqb_send_local_service_tags).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.xqb_dialog_listview);
        // Idling lets the dialog's list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int position : positions) {
            // Scrolls down 100 pixels at a time, at most 12 times, until the wanted row is
            // visible. The child index is the position minus the first visible position: for
            // example, row 11 with row 4 first on screen is child 7.
            for (int i = 0; i < 12 && position > items.getLastVisiblePosition(); i++) {
                items.scrollListBy(100);
            }
            View row = items.getChildAt(position - items.getFirstVisiblePosition());
            ((CheckBox) row.findViewById(R.id.xqb_dialog_list_item_checkbox)).performClick();
        }
        // Scrolling back to the top before confirming makes rows get reused, which checks that the
        // ticks are kept outside the row views.
        for (int i = 0; i < 12 && items.canScrollList(-1); i++) {
            items.scrollListBy(-100);
        }
        dialog.findViewById(R.id.xqb_dialog_ok_btn).performClick();
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, form a tap; both events share the same
        // down time.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
