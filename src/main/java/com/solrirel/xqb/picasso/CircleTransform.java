/*
 * Crops a bitmap to a centred circle for Picasso. toCircle does the drawing and is shared with
 * GlideCircleTransform, which passes a pooled target instead of letting it allocate one. The
 * source is painted through a clamped shader shifted so its centred square lands at the target's
 * origin; on a newly created target the corners outside the circle stay transparent.
 */
package com.solrirel.xqb.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * 把图片裁剪成圆形（取中间的正方形）
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap circle = toCircle(source, null);
        // Picasso's Transformation contract requires recycling the input whenever a different
        // bitmap is returned.
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache, so it has to change if the output ever does.
        return "circle";
    }

    /**
     * 从 source 中间取正方形画成圆形；target 为 null 时新建位图
     */
    static Bitmap toCircle(Bitmap source, Bitmap target) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // E.g. 300x200 gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        if (target == null) {
            target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The negative shift maps source pixel (x, y) to target pixel (0, 0).
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return target;
    }
}
