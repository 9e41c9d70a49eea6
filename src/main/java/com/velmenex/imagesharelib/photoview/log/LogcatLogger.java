/*
 * Forwards debug and info messages to Android's Log at the matching level and returns Log's int
 * result.
 */
package com.velmenex.imagesharelib.photoview.log;

import android.util.Log;

public class LogcatLogger implements Logger {

    @Override
    public int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

}
