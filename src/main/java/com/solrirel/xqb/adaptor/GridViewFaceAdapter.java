/*
 * Builds the emoticon grid by reflecting over R.drawable during construction. Each field named f
 * plus three digits is collected, the names are sorted, and each name is resolved to its int
 * value. faceNames and faceIds are parallel lists, so one position gives both the image and its
 * tag in getView.
 */
package com.solrirel.xqb.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solrirel.xqb.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表情网格：列出 R.drawable 中的 fNNN 表情，item id 为表情图片的资源 id，item 的 tag 为 "[fNNN]"
 */
public class GridViewFaceAdapter extends BaseAdapter {

    private Context context;
    private List<String> faceNames = new ArrayList<>();
    private List<Integer> faceIds = new ArrayList<>();

    public GridViewFaceAdapter(Context context) {
        this.context = context;
        for (Field field : R.drawable.class.getFields()) {
            // matches requires the whole name, so f001 passes but f0001 and face1 do not.
            if (field.getName().matches("f\\d{3}")) {
                faceNames.add(field.getName());
            }
        }
        // Every name has exactly three digits, so name order equals numeric order (f002 before
        // f010); ids are looked up afterwards so both lists share that order.
        Collections.sort(faceNames);
        for (String name : faceNames) {
            try {
                faceIds.add(R.drawable.class.getField(name).getInt(null));
            } catch (Exception e) {
                // Any reflective failure aborts construction instead of leaving the two lists with
                // different lengths.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public int getCount() {
        return faceIds.size();
    }

    @Override
    public Object getItem(int position) {
        return faceIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return faceIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already an ImageView.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // 32 dp in pixels, e.g. 64 px at density 2.0; the cast drops any fraction.
        int size = (int) (context.getResources().getDisplayMetrics().density * 32);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(faceIds.get(position));
        imageView.setTag("[" + faceNames.get(position) + "]");
        return imageView;
    }
}
