package com.evtenia.dingdinglaoshi.update;

import android.content.Context;

/**
 * Builds a DownloadTracker, with the default text or a given one.
 */
public class DownloadTrackerBuilder {

    public DownloadTracker build(Context context) {
        return new DownloadTracker(context, "正在下载");
    }

    public DownloadTracker build(Context context, String describe) {
        return new DownloadTracker(context, describe);
    }
}
