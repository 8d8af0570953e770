/*
 * Glide form of the circle crop. It takes a square target, sized to the shorter side, from Glide's
 * BitmapPool and lets CircleTransform.toCircle draw into it; outWidth and outHeight are not used.
 */
package com.solrirel.xqb.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide 用的圆形裁剪
 */
public class GlideCircleTransform extends BitmapTransformation {

    public GlideCircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        Bitmap target = pool.get(size, size, Bitmap.Config.ARGB_8888);
        return CircleTransform.toCircle(toTransform, target);
    }

    @Override
    public String getId() {
        // Glide uses this id to key cached results; it is the same for every instance, so all
        // instances share cache entries.
        return getClass().getName();
    }
}
