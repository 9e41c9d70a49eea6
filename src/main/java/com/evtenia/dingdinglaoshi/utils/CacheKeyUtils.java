package com.evtenia.dingdinglaoshi.utils;

/**
 * Name of the file that caches a lesson's replay actions, from its drawing id.
 */
public class CacheKeyUtils {

    public static String buildCacheKey(String drawingId) {
        return "replay_" + drawingId + ".json";
    }
}
