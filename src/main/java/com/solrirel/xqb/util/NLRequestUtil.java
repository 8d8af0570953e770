/*
 * Sends server calls that report user activity and logs. Each method builds a POST request with
 * XQHttpClient.XQRequest, targets a path from ServerUrls, and runs it through an XQHttRequestTask
 * with a StringResponseParser. None sets a post handler, so callers get no result back. Most
 * attach the login token from AppContext.instance, while both postMonitorLog overloads send no
 * token and add a fixed platform value instead.
 */
package com.solrirel.xqb.util;

import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class NLRequestUtil {

    public static void updateLastLoginTime() {
        // Only this method checks the token first; the other token-sending methods pass whatever
        // getLoginToken returns.
        if (!StringUtils.isEmpty(AppContext.instance.getLoginToken())) {
            XQHttpClient.XQRequest updateTimeRequest = XQHttpClient.XQRequest.create()
                    .setUrl(ServerUrls.setLastLoginTime())
                    .addPara("token", AppContext.instance.getLoginToken())
                    .setMethod("POST");
            // A new parser and task are created on every call; the same three steps repeat in each
            // method below.
            XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
            XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
            requestTask.execute(updateTimeRequest);
        }
    }

    /**
     * Sends the location string exactly as passed, plus the token, without the empty-token check
     * used by updateLastLoginTime.
     */
    public static void uploadLocation(String location) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.setLocation())
                .addPara("location", location)
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    public static void setTalkReaded(String targetUserId) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.setTalkReaded())
                .addPara("targetUserId", targetUserId )
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    public static void clearWhoSeeMe() {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.clearWhoSeeMe())
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    /**
     * The viewed user's id goes out as the targetUserId parameter next to the token, the same
     * shape as setTalkReaded.
     */
    public static void userBrowsed(String targetUserId) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.userBrowsed())
                .addPara("targetUserId", targetUserId)
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    /**
     * With exactly two string arguments Java picks this fixed-arity overload over the varargs one,
     * so postMonitorLog("crash", "text") sends "text" as raw content.
     */
    public static void postMonitorLog(String type, String content) {

        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.postLog())
                .addPara("content", content)
                .addPara("type", type)
                .addPara("platform", "android")
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    /**
     * params must alternate key and value and hold an even count. For example,
     * postMonitorLog("crash", "page", "main", "code", "3") sends content built from the map
     * {page=main, code=3} through GsonUtil.toJSON.
     */
    public static void postMonitorLog(String type, String ... params) {

        Map<String, String> contentMap = new HashMap<String, String>();
        for (int i = 0; i < params.length; i = i + 2) {
            // A repeated key overwrites the earlier value because the pairs go into a HashMap.
            contentMap.put(params[i], params[i + 1]);
        }
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.postLog())
                .addPara("content", GsonUtil.toJSON(contentMap))
                .addPara("type", type)
                .addPara("platform", "android")
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    /**
     * 删除所有的通知
     */
    public static void userConsumeAllNotification() {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.userConsumeAllNotification())
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

    /**
     * Unlike the other calls, the topic id goes into the URL path, converted to a string, rather
     * than into a parameter.
     */
    public static void topicBrowsedByUser(int topicId) {
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.topicBrowsedByUser(topicId + ""))
                .addPara("token", AppContext.instance.getLoginToken())
                .setMethod("POST");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        requestTask.execute(request);
    }

}
