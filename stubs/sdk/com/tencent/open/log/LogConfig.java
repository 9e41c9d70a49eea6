/*
 * Stand-in for the Tencent Open SDK's LogConfig (the SDK is not served): the settings that
 * Logger reads for its log files.
 */
package com.tencent.open.log;

public class LogConfig {
    /** Levels (bit flags 1..16, 32 for the header) that go to the file: all of them. */
    public static int fileTraceLevel = 63;
    public static String logDirName = "openSDK_LOG";
    public static String tracerName = "openSDK_LOG";
    public static String fileExtension = ".log";
    public static int blockCount = 10;
    public static int blockSize = 1048576;
    public static int bufferSize = 8192;
    public static long flushInterval = 10000L;
    /** How long a log file is kept, in milliseconds. */
    public static long keepPeriod = 604800000L;
    /** Bytes of free external storage needed before logs go there. */
    public static long minStorageSize = 8388608L;
}
