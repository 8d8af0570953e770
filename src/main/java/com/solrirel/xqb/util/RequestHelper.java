/*
 * Sends a request with a caller-chosen URL, HTTP method and parameters, and hands the parsed
 * string response to a supplied handler. It also repeats the meta-data lookup found in CommonUtil.
 */
package com.solrirel.xqb.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;

import java.util.Map;

public class RequestHelper {
    public static final String TAG = RequestHelper.class.getSimpleName();


    /**
     * Returns null after logging under this class's TAG when the package lookup fails.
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

    public static void sendRequest(String actionUrl, String method,Map<String, Object> params,
                                   XQHttRequestTask.OnPostHandler<String> handler) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().setUrl(actionUrl).setMethod(method);
        // A null map leaves the request without parameters instead of passing null to setParas.
        if (params != null) {
            request.setParas(params);
        }
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        // The handler is attached before execute so it is in place when the task finishes.
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
    }


}
