/*
 * Stand-in for the NetEase live player SDK's LogUtil (the SDK is not served): writes to the
 * Android log.
 */
package com.netease.neliveplayer.util.log;

import android.util.Log;

public class LogUtil {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
