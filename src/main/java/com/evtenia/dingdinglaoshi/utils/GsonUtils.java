/*
 * Wraps one shared Gson instance for turning objects into JSON and parsing JSON back into a given
 * class.
 */
package com.evtenia.dingdinglaoshi.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Description: Json 工具类
 */
public class GsonUtils {
    private static GsonBuilder gsonBuilder = new GsonBuilder();
    private static Gson gson = gsonBuilder.create();

    /**
     * Any parse failure is printed and swallowed, so callers get null instead of an exception and
     * must check for it.
     */
    public static <T> T fromJson(String json, Class<T> classType) {
        T t = null;
        try {
            t = gson.fromJson(json, classType);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        return t;
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
