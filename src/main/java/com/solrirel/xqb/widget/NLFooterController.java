/*
 * Builds a bottom bar of three equally weighted tabs inside a caller-supplied container, and
 * tracks them in a list whose positions serve as tab indexes everywhere else. Call init first,
 * because inflating each tab needs the stored context, and set the listener before any tab can be
 * tapped, because each click calls it without a null check. A tap asks the listener first, and
 * only when it returns true does that tab's icon and text take the selected state while every
 * other tab is cleared. setBadgeVisible shows or hides one tab's badge by the same index.
 */
package com.solrirel.xqb.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrirel.xqb.R;

import java.util.ArrayList;
import java.util.List;

public class NLFooterController {

    ViewGroup footerContainer;

    /**
     * Order of insertion is the tab index passed to the listener, setItemSelected and
     * setBadgeVisible: 0, 1 and 2 after init.
     */
    List<ViewGroup> itemContainerList = new ArrayList<>();

    ItemSelectedListener itemSelectedListener;

    Context context;

    /**
     * Returning false keeps the current highlight, so the listener can refuse a tab.
     */
    public static interface ItemSelectedListener {
        boolean onSelected(int itemIndex);
    }

    /**
     * Calling this a second time appends three more tabs to both the list and the container,
     * giving indexes 3 to 5.
     */
    public void init(ViewGroup footerContainer, Context context) {
        this.context = context;

        this.footerContainer = footerContainer;

        ViewGroup item1 = createItem("交友", R.drawable.nl_footer_friend);
        ViewGroup item2 = createItem("社区", R.drawable.nl_footer_friend);
        ViewGroup item3 = createItem("我", R.drawable.nl_footer_user);
        itemContainerList.add(item1);
        itemContainerList.add(item2);
        itemContainerList.add(item3);

        // Each tab gets weight 1, so in a LinearLayout parent the three tabs split the free space
        // evenly, a third each.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        footerContainer.addView(item1, params1);
        footerContainer.addView(item2, params2);
        footerContainer.addView(item3, params3);

        for (int i = 0; i < itemContainerList.size(); i++) {
            // A final copy of the loop index is captured so each click listener reports its own
            // tab.
            final int index = i;
            final ViewGroup itemView = itemContainerList.get(i);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean goon = itemSelectedListener.onSelected(index);
                    if (goon) {
                        setItemSelected(index);
                    }
                }
            });
        }
    }

    public int getItemCount() {
        return itemContainerList.size();
    }

    private ViewGroup createItem(String text, int iconResId) {
        // Inflating with a null parent drops the layout parameters of the XML root, so init
        // supplies them through addView.
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.nl_footer_item, null);
        ImageView iconView = (ImageView) container.findViewById(R.id.nl_footer_item_icon);
        ImageView messageView = (ImageView) container.findViewById(R.id.nl_footer_message_badge);
        TextView textView = (TextView) container.findViewById(R.id.nl_footer_item_text);
        iconView.setImageResource(iconResId);
        textView.setText(text);
        return container;
    }

    /**
     * An index with no tab, such as -1, clears the selected state on every tab.
     */
    public void setItemSelected(int index) {
        for (int i = 0; i < itemContainerList.size(); i++) {
            ViewGroup itemContainer = itemContainerList.get(i);
            final ImageView iconView = (ImageView) itemContainer.findViewById(R.id.nl_footer_item_icon);
            final ImageView messageView = (ImageView) itemContainer.findViewById(R.id.nl_footer_message_badge);
            final TextView textView = (TextView) itemContainer.findViewById(R.id.nl_footer_item_text);
            if (i == index) {
                iconView.setSelected(true);
                textView.setSelected(true);
            } else {
                iconView.setSelected(false);
                textView.setSelected(false);
            }
        }
    }

    /**
     * GONE frees the badge's space instead of keeping it. An index outside 0 to size-1 makes
     * list.get throw IndexOutOfBoundsException.
     */
    public void setBadgeVisible(int index, boolean visible) {
        final ViewGroup itemContainer = itemContainerList.get(index);
        final ImageView messageView = (ImageView) itemContainer.findViewById(R.id.nl_footer_message_badge);
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }
    
}
