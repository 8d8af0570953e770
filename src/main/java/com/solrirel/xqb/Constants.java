/*
 * Holds shared string constants: event names for the monitor log, and a map from forum tag labels
 * to short tag codes.
 */
package com.solrirel.xqb;

import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {

    /**
     * Event names passed to NLRequestUtil.postMonitorLog.
     */
    public static final String monitor_log_startApp = "startApp";
    public static final String monitor_log_register = "register";
    public static final String monitor_log_login = "login";
    public static final String monitor_log_userBrowsed = "userBrowsed";
    public static final String monitor_log_topicBrowsed = "topicBrowsed";
    public static final String monitor_log_unexpected_excepton = "unexpected_excepton";

    /**
     * LinkedHashMap keeps insertion order, so iteration yields the six tags in the order they are
     * put below, starting with 病例分享 mapped to share. The map is public and can be changed.
     */
    public static Map<String, String> tagNameToCodeMap = new LinkedHashMap<String, String>();

    static {
        tagNameToCodeMap.put("病例分享", "share");
        tagNameToCodeMap.put("求分析.帮助", "help");
        tagNameToCodeMap.put("抗病毒", "antivirus");
        tagNameToCodeMap.put("骆抗先", "luokangxian");
        tagNameToCodeMap.put("情感.吐槽.灌水", "communication");
        tagNameToCodeMap.put("交友征婚", "love");
    }

}
