/*
 * Stand-in for the Tencent Open SDK's AppEnvironment (the SDK is not served): what Logger asks
 * of the running app. Nothing here starts the SDK, so it is handed no Context; the app is found
 * from its data folder, the parent of java.io.tmpdir (which Android points at the app's cache).
 */
package com.tencent.open.utils;

import java.io.File;

public class AppEnvironment {

    private static File getDataDir() {
        return new File(System.getProperty("java.io.tmpdir", "")).getAbsoluteFile().getParentFile();
    }

    /** The app's package name (its data folder's name), or null when there is none. */
    public static String getAppInfo() {
        File dataDir = getDataDir();
        return dataDir == null ? null : dataDir.getName();
    }

    public static File getFilesDir() {
        File dataDir = getDataDir();
        return dataDir == null ? null : new File(dataDir, "files");
    }
}
