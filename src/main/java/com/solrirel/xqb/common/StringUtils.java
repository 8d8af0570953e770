/*
 * Null-tolerant string checks, plus conversion of a timestamp string into HumanTime's relative
 * wording.
 */
package com.solrirel.xqb.common;

import com.solrirel.xqb.util.HumanTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 11位手机号码
     */
    public static boolean isMobileNum(String str) {
        // The whole string must be '1' followed by exactly ten digits; spaces, '+' or a country
        // code fail.
        return str != null && str.matches("1\\d{10}");
    }

    public static boolean isNumeric(String str) {
        // An empty string fails because + needs at least one digit.
        return str != null && str.matches("\\d+");
    }

    /**
     * 把 yyyy-MM-dd HH:mm:ss 格式的时间转为友好的显示（如 "3分钟前"），无法解析时原样返回
     */
    public static String friendly_time(String time) {
        try {
            // The formatter is created for each call, so threads do not share one, and parsing
            // uses the device's default time zone.
            return HumanTime.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
