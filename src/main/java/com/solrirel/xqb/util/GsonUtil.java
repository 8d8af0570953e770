/*
 * Holds one shared Gson instance and serializes objects to JSON with it.
 */
package com.solrirel.xqb.util;

import com.google.gson.Gson;

public class GsonUtil {

    public static Gson GSON = new Gson();

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }
}
