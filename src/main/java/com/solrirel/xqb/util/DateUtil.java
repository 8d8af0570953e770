/*
 * Formats a date with a SimpleDateFormat pattern built on every call, using the default locale.
 */
package com.solrirel.xqb.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String getDataString(String formart, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formart);
        return dateFormat.format(date);
    }

}
