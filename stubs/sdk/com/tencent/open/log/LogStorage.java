/*
 * Stand-in for the Tencent Open SDK's LogStorage (the SDK is not served): formats each traced
 * message as a line and hands it to the LogWriter; after close() nothing more is written.
 */
package com.tencent.open.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogStorage {
    private LogWriter writer;

    public LogStorage(LogWriter writer) {
        this.writer = writer;
    }

    public void trace(int level, Thread thread, long time, String tag, String msg, Throwable th) {
        LogWriter w = writer;
        if (w == null) {
            return;
        }
        String date = new SimpleDateFormat("yy.MM.dd.HH:mm:ss.SSS", Locale.US).format(new Date(time));
        String line = date + " " + level + " [" + thread.getName() + "][" + tag + "] " + msg;
        if (th != null) {
            line += "\n" + Log.getStackTraceString(th);
        }
        w.write(line);
    }

    public void flush() {
        if (writer != null) {
            writer.flush();
        }
    }

    public void close() {
        flush();
        writer = null;
    }
}
