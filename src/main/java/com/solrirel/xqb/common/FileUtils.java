/*
 * String helpers that take the last segment of a slash-separated path, or that segment's
 * extension; both return "" for null or empty input.
 */
package com.solrirel.xqb.common;

public class FileUtils {

    /**
     * 文件扩展名（不含点），没有扩展名时返回 ""
     */
    public static String getFileFormat(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory: "a.b/c" gives "" and "x/p.jpg" gives
        // "jpg".
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
    }

    public static String getFileName(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
