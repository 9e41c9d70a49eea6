/*
 * Sends messages to Android's Log at error, debug, verbose, info and warn levels, but only while
 * the public static enabled flag is true. The flag starts false, so every call is a no-op until
 * some caller sets it. The overloads differ only in the tag: an explicit string, the simple name
 * of a given class, or the fixed goots.LOG tag.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private static Date createTime = new Date();

    /**
     * Resolved once, when the Logger class is initialized, which happens on the first logging call
     * even while logging is disabled.
     */
    private static String logDirectory = FileUtils.getDirectory("log");

    public static boolean enabled = false;

    public static void logError(String tag, String info) {
        if (enabled) {
            Log.e(tag, info);
        }
    }

    public static void logDebug(String tag, String info) {
        if (enabled) {
            Log.d(tag, info);
        }
    }

    public static void logVerbose(String tag, String info) {
        if (enabled) {
            Log.v(tag, info);
        }
    }

    public static void logInfo(String tag, String info) {
        if (enabled) {
            Log.i(tag, info);
        }
    }

    public static void logWarn(String tag, String info) {
        if (enabled) {
            Log.w(tag, info);
        }
    }

    /**
     * clss is dereferenced only when enabled is true, so a null class passes silently while
     * logging is off.
     */
    public static void logError(Class<?> clss, String info) {
        if (enabled) {
            Log.e(clss.getSimpleName(), info);
        }
    }

    public static void logDebug(Class<?> clss, String info) {
        if (enabled) {
            Log.d(clss.getSimpleName(), info);
        }
    }

    public static void logInfo(Class<?> clss, String info) {
        if (enabled) {
            Log.i(clss.getSimpleName(), info);
        }
    }

    public static void logError(String info) {
        if (enabled) {
            Log.e("goots.LOG", info);
        }
    }

    public static void logVerbose(String info) {
        if (enabled) {
            Log.v("goots.LOG", info);
        }
    }
}
