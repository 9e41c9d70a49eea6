/*
 * Stand-in for the Tencent Open SDK's LogUtils (the SDK is not served): the level test and the
 * external storage query that Logger makes.
 */
package com.tencent.open.log;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class LogUtils {

    public static class LogLevel {
        /** A level is enabled when its bit is set in the configured levels. */
        public static boolean isEnabled(int configuredLevels, int level) {
            return (configuredLevels & level) == level;
        }
    }

    public static class StorageInfo {
        private final long availableSize;

        StorageInfo(long availableSize) {
            this.availableSize = availableSize;
        }

        /** Free bytes. */
        public long getAvailableSize() {
            return availableSize;
        }
    }

    public static class Storage {
        /** Free space of the external storage, or null when it is not mounted. */
        public static StorageInfo getExternalStorageInfo() {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return null;
            }
            File dir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dir.getPath());
            return new StorageInfo((long) stat.getAvailableBlocks() * stat.getBlockSize());
        }
    }
}
