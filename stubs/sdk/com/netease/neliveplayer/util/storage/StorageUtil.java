/*
 * Stand-in for the NetEase live player SDK's StorageUtil (the SDK is not served): one folder per
 * StorageType under the SDK's folder in the temporary directory (on Android, the app's cache).
 */
package com.netease.neliveplayer.util.storage;

import java.io.File;
import java.util.Locale;

public class StorageUtil {

    private static File getDirectory(StorageType type) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "neliveplayer"), type.name().toLowerCase(Locale.US));
    }

    /** Makes every folder. */
    public static void init() {
        for (StorageType type : StorageType.values()) {
            getDirectory(type).mkdirs();
        }
    }

    /** The folder's path with a trailing separator, ready for a file name. */
    public static String getDirectoryPath(StorageType type) {
        return getDirectory(type).getAbsolutePath() + File.separator;
    }
}
