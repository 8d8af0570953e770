/*
 * Runs one XQHttpClient request off the main thread as an AsyncTask and hands the parsed Result to
 * an OnPostHandler on the UI thread. doInBackground builds a new client for each run and keeps the
 * request so onPostExecute can report it later. onPostExecute calls onSuccess only when there was
 * no transport or parser exception and the status is below 300; otherwise it calls onFailure. If
 * onSuccess itself throws, the task calls onFailure and posts a monitor log with request, user and
 * device details. The parser and handler should be set before execute, because both fields are
 * read during the run.
 */
package com.solrirel.xqb;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.util.CommonUtil;
import com.solrirel.xqb.util.NLRequestUtil;

public class XQHttRequestTask<T> extends AsyncTask<XQHttpClient.XQRequest, String, XQHttpClient.Result<T>> {

    public static final String TAG = XQHttRequestTask.class.getSimpleName();
    private XQHttpClient.ResponseParser<T> responseParser;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute after
     * doInBackground, so it is filled by then.
     */
    private XQHttpClient.XQRequest request;

    public XQHttRequestTask(XQHttpClient.ResponseParser<T> responseParser) {
        this.responseParser = responseParser;
    }

    public XQHttpClient.ResponseParser<T> getResponseParser() {
        return responseParser;
    }

    public void setResponseParser(XQHttpClient.ResponseParser<T> responseParser) {
        this.responseParser = responseParser;
    }

    @Override
    protected XQHttpClient.Result<T> doInBackground(XQHttpClient.XQRequest... params) {
        XQHttpClient httpClient = new XQHttpClient();
        // Only the first request is used and any extra ones are ignored; calling execute with no
        // arguments throws ArrayIndexOutOfBoundsException here.
        request = params[0];
        Log.d(TAG, "request URL: " + request.getUrl());
        return httpClient.execute(request, responseParser);
    }

    @Override
    protected void onPostExecute(XQHttpClient.Result<T> result) {
        super.onPostExecute(result);
        if (onPostHandler != null) {
            // Status 0 means no response arrived, but then httpException is set, so that case
            // still fails. A 204 with no exceptions goes to onSuccess, and a 404 goes to
            // onFailure.
            if (result.getHttpException() == null
                    && result.getResponseParserException() == null
                    && result.getHttpStatus() < 300) {

                try {
                    onPostHandler.onSuccess(result);
                } catch (Exception e) {
                    Log.w(XQHttRequestTask.class.getName(), String.valueOf(e.getLocalizedMessage()));
                    User user = AppContext.instance.getNewLoginUser();
                    onPostHandler.onFailure(result);
                    //汇报错误
                    String url = request.getUrl();
                    String method = request.getMethod();
                    // Empty string when no user is logged in, so the report can still be sent.
                    String userId = null == user ? "" : user.getId().toString();
                    String channel = AppContext.instance.getChannel();
                    // Formatted as SDK level, a slash, then the device model.
                    String androidOSVersion = Build.VERSION.SDK_INT + "/" + Build.MODEL;
                    String apkVersion = "" + AppContext.instance.getAppVersionCode();

                    // Arguments after the log type alternate between field name and value.
                    NLRequestUtil.postMonitorLog(Constants.monitor_log_unexpected_excepton,
                            "url", url, "method", method,
                            "userId", userId, "channel", channel,
                            "apkVersion", apkVersion,
                            "androidOSVersion", androidOSVersion, "exception", CommonUtil.getPrintStack(e));
                }
            } else {
                onPostHandler.onFailure(result);
            }
        }
    }

    public OnPostHandler<T> getOnPostHandler() {
        return onPostHandler;
    }

    public void setOnPostHandler(OnPostHandler<T> onPostHandler) {
        this.onPostHandler = onPostHandler;
    }

    /**
     * While null, onPostExecute skips both callbacks and the result is dropped.
     */
    private OnPostHandler<T> onPostHandler;

    public interface OnPostHandler<T> {
        void onSuccess(XQHttpClient.Result<T> result);

        void onFailure(XQHttpClient.Result<T> result);
    }
}
