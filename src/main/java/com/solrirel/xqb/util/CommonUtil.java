/*
 * Reads application meta-data from the package manifest and flattens an exception's stack into one
 * string, both as static helpers with no shared state.
 */
package com.solrirel.xqb.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CommonUtil {
    public static final String TAG = CommonUtil.class.getSimpleName();

    /**
     * Returns null when the package lookup fails, after logging a warning under TAG; otherwise
     * returns whatever value the meta-data bundle holds for the name.
     */
    public static Object getApplicationMetaData(Context context, String metaDataName) {
        Object object = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            object = appInfo.metaData.get(metaDataName);
        }catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return object;
    }

    /**
     * 将错误日志以字符串的形式返回
     */
    public static String getPrintStack(Exception e) {
        StringBuffer sb = new StringBuffer();
        // Frames are joined with no separator, and the exception message and any cause are not
        // included.
        for (StackTraceElement ste : e.getStackTrace()) {
            sb.append(ste.toString());
        }

        return sb.toString();
    }
}
