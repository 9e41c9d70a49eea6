package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

    /** Must match the provider's authorities in AndroidManifest.xml. */
    public static final String AUTHORITY = "com.evtenia.dingdinglaoshi.fileprovider";

    /** A content Uri that other apps (camera, crop, installer) may open. */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }
}
