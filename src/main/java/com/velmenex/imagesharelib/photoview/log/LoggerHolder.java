/*
 * Holds one shared Logger, a LogcatLogger created at class load, and returns it from getLogger.
 */
package com.velmenex.imagesharelib.photoview.log;

public final class LoggerHolder {
    private static Logger logger = new LogcatLogger();

    public static Logger getLogger() {
        return logger;
    }
}
