/*
 * Routes SDK log messages through one lazily created shared instance. That instance passes every
 * message to SdkUtils.instance and, when the level passes LogConfig.fileTraceLevel, to a
 * LogStorage built on a static LogWriter. The static level methods all go through getInstance()
 * and then log(). The first message logged after an instance is created is preceded by a header
 * line carrying the app info and SDK version. release() flushes and closes the storage and drops
 * the instance, so the next call builds a fresh Logger and writes a new header.
 */
package com.tencent.open.log;

import android.os.Environment;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.open.utils.AppEnvironment;

import java.io.File;

public class Logger {
    public static Logger instance = null;
    // Set when the instance is created; the first message is preceded by a header line with the SDK version.
    private static boolean isFirstLog = false;

    /**
     * Built once at class load, so getLogFile() picks the log directory a single time and every
     * later Logger instance shares this writer configuration.
     */
    protected static final LogWriter writerConfig = new LogWriter(getLogFile(), LogConfig.blockCount, LogConfig.blockSize, LogConfig.bufferSize, LogConfig.tracerName, LogConfig.flushInterval, 10, LogConfig.fileExtension, LogConfig.keepPeriod);
    protected LogStorage logStorage = new LogStorage(writerConfig);

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                    isFirstLog = true;
                }
            }
        }
        return instance;
    }

    private Logger() {
    }

    /**
     * The levels used here are 1, 2, 4, 8 and 16, with 32 for the header. While the app info is
     * still empty, the header stays pending and is retried on the next call. If the storage is
     * already null while the header is pending, the call returns without logging the message.
     */
    protected void log(int level, String tag, String msg, Throwable th) {
        if (isFirstLog) {
            String appInfo = AppEnvironment.getAppInfo();
            if (!TextUtils.isEmpty(appInfo)) {
                String header = appInfo + " SDK_VERSION:3.3.5.lite";
                if (this.logStorage == null) {
                    return;
                }
                SdkUtils.instance.trace(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", header, null);
                this.logStorage.trace(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", header, null);
                isFirstLog = false;
            }
        }
        SdkUtils.instance.trace(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, th);
        // The null check keeps calls after shutdown() working; those messages then reach only
        // SdkUtils.instance.
        if (LogUtils.LogLevel.isEnabled(LogConfig.fileTraceLevel, level) && this.logStorage != null) {
            this.logStorage.trace(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, th);
        }
    }

    public static final void verbose(String tag, String msg) {
        getInstance().log(1, tag, msg, null);
    }

    public static final void debug(String tag, String msg) {
        getInstance().log(2, tag, msg, null);
    }

    public static final void debug(String tag, String msg, Throwable th) {
        getInstance().log(2, tag, msg, th);
    }

    public static final void info(String tag, String msg) {
        getInstance().log(4, tag, msg, null);
    }

    public static final void warn(String tag, String msg) {
        getInstance().log(8, tag, msg, null);
    }

    public static final void error(String tag, String msg) {
        getInstance().log(16, tag, msg, null);
    }

    public static final void error(String tag, String msg, Throwable th) {
        getInstance().log(16, tag, msg, th);
    }

    public static void release() {
        synchronized (Logger.class) {
            getInstance().shutdown();
            if (instance != null) {
                instance = null;
            }
        }
    }

    /**
     * Falls back to the app's files directory when the storage query throws or reports too little
     * space.
     */
    protected static File getLogFile() {
        boolean useExternal = false;
        String dirName = LogConfig.logDirName;
        try {
            // External storage is used only when it reports more space than the configured minimum.
            LogUtils.StorageInfo storageInfo = LogUtils.Storage.getExternalStorageInfo();
            if (storageInfo != null && storageInfo.getAvailableSize() > LogConfig.minStorageSize) {
                useExternal = true;
            }
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
        }
        return useExternal ? new File(Environment.getExternalStorageDirectory(), dirName) : new File(AppEnvironment.getFilesDir(), dirName);
    }

    /**
     * Flushes before closing so buffered entries are written. Clearing the field makes later log()
     * calls skip file storage.
     */
    protected void shutdown() {
        if (this.logStorage != null) {
            this.logStorage.flush();
            this.logStorage.close();
            this.logStorage = null;
        }
    }
}
