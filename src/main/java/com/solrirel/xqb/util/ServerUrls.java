/*
 * Builds server URLs by joining SERVER_IP with fixed paths, some carrying an id, channel, category
 * or file name as a path segment. Every method reads SERVER_IP when called, so reassigning that
 * public non-final field redirects all URLs built afterwards. Most paths sit under /mb/api, many
 * with a "my" segment, while a second group near the end uses short paths such as /user, /topic,
 * /shop and /comment. imagePath normalizes relative image paths, and the portrait helpers combine
 * it with NLUtil.resizeImage.
 */
package com.solrirel.xqb.util;

import com.solrirel.xqb.bean.User;

public class ServerUrls {

    /**
     * Shared base with scheme and host and no trailing slash; every path below starts with "/".
     */
    public static String SERVER_IP = "http://www.app.example";

    public static String getAndroidVersion() {
        return SERVER_IP + "/mb/android/version";
    }

    /**
     * getMobileNotification builds the same path without the android segment.
     */
    @Deprecated
    public static String getAndroidNotification() {
        return SERVER_IP + "/mb/api/my/android/notification";
    }

    public static String getMobileNotification() {
        return SERVER_IP + "/mb/api/my/notification";
    }

    public static String getMessageAndBrowseMeCount() {
        return SERVER_IP + "/mb/api/my/notification_count";
    }

    /**
     * A channel "xyz" gives SERVER_IP + "/apk/app_xyz.apk".
     */
    public static String downloadLatestApkURL(String channel) {
        return SERVER_IP + "/apk/app_" + channel + ".apk";
    }

    public static String lognURL() {
        return SERVER_IP + "/mb/api/login";
    }

    /**
     * 用户详情.
     */
    public static String userDetail(Integer userId) {
        // A null userId is appended as the text "null".
        return SERVER_IP + "/mb/api/user/" + userId;
    }

    public static String myInfo() {
        return SERVER_IP + "/mb/api/my/info";
    }

    /**
     * 图片完整的URL
     */
    public static String imagePath(String imageRelativePath) {
        // path must not be null. Each branch yields SERVER_IP + "/img/a.jpg" for "/img/a.jpg",
        // "/a.jpg", "img/a.jpg" and "a.jpg" alike. A path such as "/imgx/a.jpg" also matches the
        // "/img" prefix and is kept unchanged.
        String path = imageRelativePath;
        if (path.startsWith("/")) {
            if (path.startsWith("/img")) {
                path = SERVER_IP + path;
            } else {
                path = SERVER_IP + "/img" + path;
            }
        } else if (path.startsWith("img")) {
            path = SERVER_IP + "/" + path;
        } else {
            path = SERVER_IP + "/img/" + path;
        }
        return path;
    }

    public static String register() {
        return SERVER_IP + "/mb/api/register";
    }

    public static String searchUser() {
        return SERVER_IP + "/mb/api/user/search";
    }

    public static String latestTalk() {
        return SERVER_IP + "/mb/api/my/talk/latest";
    }

    public static String talk() {
        return SERVER_IP + "/mb/api/my/talk";
    }

    public static String whoseeme() {
        return SERVER_IP + "/mb/api/my/who_see_me";
    }

    public static String sendMessage() {
        return SERVER_IP + "/mb/api/my/sendMessage";
    }

    public static String getMyImages() {
        return SERVER_IP + "/mb/api/my/images";
    }

    public static String updateMyInfo(String userId) {
        return SERVER_IP + "/mb/api/my/detail/" + userId + "/update";
    }

    public static String updateUserInfoByFields(String userId) {
        return SERVER_IP + "/mb/api/my/detail/" + userId + "/fieldsUpdate";
    }

    public static String uploadUserImage() {
        return SERVER_IP + "/mb/api/my/image/upload";
    }

    public static String uploadForumPortrait() {
        return SERVER_IP + "/mb/api/my/image/uploadForumPortrait";
    }

    public static String removeUserImage() {
        return SERVER_IP + "/mb/api/my/image/remove";
    }

    public static String setImageAsPortrait() {
        return SERVER_IP + "/mb/api/my/image/portrat/set";
    }

    /**
     * "/img/p.jpg" becomes SERVER_IP + "/img/p_500x500.jpg". An empty or null path makes
     * resizeImage return "", which imagePath turns into SERVER_IP + "/img/".
     */
    public static String getResizedPortraitURL(User.Image portroitImage) {
        return imagePath(NLUtil.resizeImage(portroitImage.getPath(), 500, 500));
    }

    /**
     * Same steps as the overload above, taking a User.CommonImage.
     */
    public static String getResizedPortraitURL(User.CommonImage portroitImage) {
        return imagePath(NLUtil.resizeImage(portroitImage.getPath(), 500, 500));
    }

    public static String setLastLoginTime() {
        return SERVER_IP + "/mb/api/my/setLastLoginTime";
    }

    public static String setLocation() {
        return SERVER_IP + "/mb/api/my/setLocation";
    }

    public static String setTalkReaded() {
        return SERVER_IP + "/mb/api/my/set_talk_readed";
    }

    public static String clearWhoSeeMe() {
        return SERVER_IP + "/mb/api/my/clearWhoSeeMe";
    }

    public static String userBrowsed() {
        return SERVER_IP + "/mb/api/my/userBrowsed";
    }

    public static String postLog() {
        return SERVER_IP + "/mb/api/collectLog";
    }

    public static String sendTopic() {
        return SERVER_IP + "/mb/api/forum/topic";
    }

    public static String getTopic(Integer topicId) {
        return SERVER_IP + "/mb/api/forum/topic/" + topicId;
    }

    /**
     * sendComment and getTopicComment build identical URLs for the same topic id.
     */
    public static String sendComment(String topicId) {
        return SERVER_IP + "/mb/api/topic/" + topicId + "/comment";
    }

    public static String getTopicComment(String topicId) {
        return SERVER_IP + "/mb/api/topic/" + topicId + "/comment";
    }

    /**
     * category is inserted without encoding, so it must already be a valid path segment.
     */
    public static String getTopics(String category) {
        return SERVER_IP + "/mb/api/forum/" + category + "/topics";
    }

    /**
     * myTopic and topic differ only by the "my" segment.
     */
    public static String myTopic(int topicId) {
        return SERVER_IP + "/mb/api/my/topic/" + topicId;
    }

    public static String topic(int topicId) {
        return SERVER_IP + "/mb/api/topic/" + topicId;
    }

    public static String getMyTopics() {
        return SERVER_IP + "/mb/api/my/topics";
    }

    public static String getMyNotificatons() {
        return SERVER_IP + "/mb/api/my/notifications";
    }

    public static String userConsumeAllNotification() {
        return SERVER_IP + "/mb/api/my/notification/consume/all";
    }

    /**
     * Takes the id as a string; NLRequestUtil passes its int topic id converted with + "".
     */
    public static String topicBrowsedByUser(String topicId) {
        return SERVER_IP + "/mb/api/topic/" + topicId + "/browsed";
    }



    /**
     * From here on the paths drop the /mb/api prefix.
     */
    public static String userLogin() {
        return SERVER_IP + "/user/login";
    }

    public static String userRegister() {
        return SERVER_IP + "/user/register";
    }

    public static String topicSend() {
        return SERVER_IP + "/topic/send";
    }

    public static String topicQuery() {
        return SERVER_IP + "/topic/query";
    }

    public static String latestTopicQuery() {
        return SERVER_IP + "/topic/latestQuery";
    }

    public static String topicQuery2() {
        return SERVER_IP + "/topic/query2";
    }

    public static String nearbyShop() {
        return SERVER_IP + "/shop/nearby";
    }

    public static String commentCreate() {
        return SERVER_IP + "/comment/create";
    }

    public static String shopCreate() {
        return SERVER_IP + "/shop/create";
    }

    public static String shopComment(String shopId) {
        return SERVER_IP + "/comment/shopComment/" + shopId;
    }

    /**
     * The name is appended under a fixed folder with no slash handling, unlike imagePath, so a
     * leading "/" produces a double slash.
     */
    public static String shopImage(String imagePath) {
        return SERVER_IP + "/img/shop/" + imagePath;
    }

    public static String userPortrait(String imagePath) {
        return SERVER_IP + "/img/portrait/" + imagePath;
    }

    public static String topicImage(String imagePath) {
        return SERVER_IP + "/img/topic/" + imagePath;
    }
}
