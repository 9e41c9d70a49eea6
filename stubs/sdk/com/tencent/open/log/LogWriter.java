/*
 * Stand-in for the Tencent Open SDK's LogWriter (the SDK is not served): appends buffered log
 * lines to one file, <tracerName><fileExtension>, in the log folder. The block, priority and
 * keep-period settings are taken and not used.
 */
package com.tencent.open.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogWriter {
    private final File dir;
    private final String tracerName;
    private final String fileExtension;
    private final int bufferSize;
    private final long flushInterval;
    private final StringBuilder buffer = new StringBuilder();
    private long lastFlush = System.currentTimeMillis();

    public LogWriter(File dir, int blockCount, int blockSize, int bufferSize, String tracerName,
                     long flushInterval, int priority, String fileExtension, long keepPeriod) {
        this.dir = dir;
        this.tracerName = tracerName;
        this.fileExtension = fileExtension;
        this.bufferSize = bufferSize;
        this.flushInterval = flushInterval;
    }

    /** Buffers a line; writes the buffer out when it is full or the flush interval has passed. */
    synchronized void write(String line) {
        buffer.append(line).append('\n');
        if (buffer.length() >= bufferSize || System.currentTimeMillis() - lastFlush >= flushInterval) {
            flush();
        }
    }

    /** Failures to write are dropped: logging never stops the app. */
    synchronized void flush() {
        lastFlush = System.currentTimeMillis();
        if (buffer.length() == 0) {
            return;
        }
        String text = buffer.toString();
        buffer.setLength(0);
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, tracerName + fileExtension), true);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
