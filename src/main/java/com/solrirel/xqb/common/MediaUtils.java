/*
 * Classifies a file extension: the six listed image formats match case-insensitively and give
 * "photo", and anything else, including null, gives "".
 */
package com.solrirel.xqb.common;

import java.util.Arrays;
import java.util.List;

public class MediaUtils {

    private static final List<String> PHOTO_FORMATS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /**
     * 根据文件扩展名得到媒体类型，图片为 "photo"
     */
    public static String getContentType(String format) {
        return format != null && PHOTO_FORMATS.contains(format.toLowerCase()) ? "photo" : "";
    }
}
