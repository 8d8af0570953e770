package com.solrirel.xqb.forum;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrirel.xqb.AppTestSupport;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends AppTestSupport {

    @Test
    public void memberList() throws Exception {
        for (int i = 1; i <= 16; i++) {
            register("1380000" + (1000 + i), "会员" + i, i % 2 == 0 ? "女" : "男");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView pull = main.findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        waitFor("first page", () -> list.getAdapter().getCount() == 15);
        System.out.println("children " + list.getChildCount() + " h " + list.getHeight() + " canScroll " + list.canScrollList(1));
        View row = list.getChildAt(0);
        ImageView portrait = row.findViewById(R.id.nl_user_portrait);
        waitFor("avatar", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return portrait.getDrawable() != null;
        });
        System.out.println("children " + list.getChildCount() + " h " + list.getHeight() + " canScroll " + list.canScrollList(1) + " rowh " + row.getHeight());
        Bitmap b = ((BitmapDrawable) portrait.getDrawable()).getBitmap();
        System.out.println("desc " + shadowOf(b).getDescription() + " res " + shadowOf(b).getCreatedFromResId() + " pixel " + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) + " " + ((TextView) row.findViewById(R.id.nl_user_name)).getText());
    }
}
