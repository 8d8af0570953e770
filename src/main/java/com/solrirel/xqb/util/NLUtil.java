/*
 * Groups standalone helpers. They cover great-circle distance between two coordinates, image-path
 * renaming for sized variants, random digit strings, and UUID-based file names. A reflective
 * filter keeps list items whose id an adaptor does not already hold, and main prints sample
 * outputs.
 */
package com.solrirel.xqb.util;

import com.solrirel.xqb.adaptor.NLArrayAdaptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NLUtil {

    /**
     * Arguments go longitude first, then latitude, in degrees; the haversine formula with the
     * 6378.137 km equatorial radius returns kilometres. In main the first call differs only by
     * 0.001187 degrees of longitude at latitude 31.064, giving about 0.113 km.
     */
    public static double mapDistance(double lg1, double la1, double lg2, double la2) {
        double EARTH_RADIUS = 6378.137;
        double radLat1 = Math.toRadians(la1);
        double radLat2 = Math.toRadians(la2);

        double a = radLat1 - radLat2;
        double b = Math.toRadians(lg1) - Math.toRadians(lg2);

        double s = 2
                * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    public static String resizeImage(String imageWebPath, int width, int height) {
        String webPath = "";
        // Null or blank input returns "". Otherwise the path must contain a dot: "/img/a.jpg" with
        // 500 and 500 becomes "/img/a_500x500.jpg".
        if (imageWebPath != null && imageWebPath.trim().length() != 0) {
            int dotIndex = imageWebPath.lastIndexOf(".");
            webPath = imageWebPath.substring(0, dotIndex) + "_" + width + "x" + height
                    + imageWebPath.substring(dotIndex);
        }

        return webPath;
    }

    public static String generateRandomDigitalNumber(int digitalCount) {
        StringBuffer sb = new StringBuffer();
        int value = 0;
        for (int i = 0; i < digitalCount; i++) {
            // Math.random() is below 1, so the cast truncates to a digit from 0 to 9. Leading
            // zeros are kept, and a count of 0 gives "".
            value = (int) (Math.random() * 10);
            sb.append(value);
        }
        return sb.toString();
    }

    public static String generateWebPath(String newName) {
        return "/img/" + newName;
    }

    public static String generateNewName(String oldName) {
        String extensionName = "jpg";
        // "photo.png" keeps png after a 32-character hex name; a name with no dot gets jpg.
        if (oldName.indexOf(".") != -1) {
            extensionName = oldName.substring(oldName.lastIndexOf(".") + 1);
        }
        return UUID.randomUUID().toString().replaceAll("-", "") + "." + extensionName;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Items must expose a public getId returning Integer. Ids of the adaptor's items are collected
     * first, then target items with unseen ids are kept in order. Any exception is swallowed and
     * the items gathered so far are returned.
     */
    public static <T> List<T> getNewOneList(List<T> targetList, NLArrayAdaptor<T> adaptor) {
        List<T> newOneList = new ArrayList<>();
        try {
            List<Integer> allId = new ArrayList<>();
            for (T model : adaptor.getAll()) {
                Method method = model.getClass().getMethod("getId");
                allId.add((Integer) method.invoke(model));
            }
            Method method;
            Integer id;
            for (T model : targetList) {
                method = model.getClass().getMethod("getId");
                id = (Integer) method.invoke(model);
                if (!allId.contains(id)) {
                    newOneList.add(model);
                }
            }
        }catch(Exception e){

        }

        return newOneList;
    }

    public static void main(String args[]) {
        System.out.println(generateRandomDigitalNumber(4));
        System.out.println(mapDistance(121.239255, 31.064315, 121.240442, 31.064315));

        System.out.println(mapDistance(121.569229,31.232577, 121.249109,31.058272));
        System.out.println(mapDistance(121.24101,31.066541, 121.238854,31.061638));

    }

}
