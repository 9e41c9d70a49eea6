/*
 * Stand-in for the NetEase live player SDK's FileNameUtil (the SDK is not served): a file name
 * for a URL, the MD5 hex of the URL, so that any URL gives a plain, distinct name.
 */
package com.netease.neliveplayer.util.file;

import com.netease.neliveplayer.hwdecode.DeviceInfo;

public class FileNameUtil {

    public static String fromUrl(String url) {
        return DeviceInfo.md5Hex(url);
    }
}
