/*
 * Image file helpers. Two methods resolve a Uri to a filesystem path and return "" when no path is
 * found. A third writes a JPEG thumbnail: it decodes the file at a power-of-two sample size, then
 * scales the result down exactly.
 */
package com.solrirel.xqb.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * file:// 形式的 Uri 直接取路径，其他形式返回 ""
     */
    public static String getAbsolutePathFromNoStandardUri(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        return "";
    }

    /**
     * 通过媒体库查询图片的真实路径
     */
    public static String getAbsoluteImagePath(Activity context, Uri uri) {
        String path = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        // Only the first row's DATA column is read; a null cursor or an empty result leaves "".
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 生成缩略图：长边不超过 size，以 quality 质量的 JPEG 写到 thumbPath
     */
    public static void createImageThumbnail(Context context, String srcPath, String thumbPath, int size,
                                            int quality) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so no pixels are allocated while measuring.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample size while one more halving would still reach size. E.g. longer side
        // 4000 and size 800: 2000 and 1000 pass, 500 fails, so inSampleSize is 4 and decoding
        // gives about 1000 px.
        while (longer / (opts.inSampleSize * 2) >= size) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + srcPath);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Sampling can leave the image above size (1000 in the example), so it is scaled until the
        // longer side equals size, e.g. 1000x750 -> 800x600; each side stays at least 1 px.
        if (Math.max(width, height) > size) {
            float scale = (float) size / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
            // The sampled bitmap is no longer needed once the scaled copy exists.
            bitmap.recycle();
            bitmap = scaled;
        }
        File thumb = new File(thumbPath);
        // Missing parent directories are created before the file is opened.
        if (thumb.getParentFile() != null) {
            thumb.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // Recycled whether or not compress or the write throws; try-with-resources closes the
            // stream first.
            bitmap.recycle();
        }
    }
}
