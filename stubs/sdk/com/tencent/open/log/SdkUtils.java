/*
 * Stand-in for the Tencent Open SDK's console tracer (the SDK is not served): SdkUtils.instance
 * prints each traced message to the Android log at the priority of its level.
 */
package com.tencent.open.log;

import android.util.Log;

public class SdkUtils {
    public static final SdkUtils instance = new SdkUtils();

    /** Levels are bit flags: 1 verbose, 2 debug, 4 info, 8 warn, 16 error, 32 the header line. */
    public void trace(int level, Thread thread, long time, String tag, String msg, Throwable th) {
        int priority;
        if (level >= 16) {
            priority = level == 32 ? Log.INFO : Log.ERROR;
        } else if (level >= 8) {
            priority = Log.WARN;
        } else if (level >= 4) {
            priority = Log.INFO;
        } else if (level >= 2) {
            priority = Log.DEBUG;
        } else {
            priority = Log.VERBOSE;
        }
        Log.println(priority, tag, th == null ? msg : msg + '\n' + Log.getStackTraceString(th));
    }
}
