/*
 * Relays a file download's events to a DownloadTracker built from the UpdateConfig context,
 * optionally with a description. On completion it also logs the URL and sets that URL's state to 2
 * in CourseOutlineDao.
 */
package com.evtenia.dingdinglaoshi.network;

import java.io.File;

import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.update.DownloadTracker;
import com.evtenia.dingdinglaoshi.update.DownloadTrackerBuilder;
import com.evtenia.dingdinglaoshi.update.UpdateConfig;
import com.evtenia.dingdinglaoshi.utils.Logger;

public class DownloadProgressListener implements FileDownloader.DownloadListener {

    private DownloadTracker tracker;

    public DownloadProgressListener() {
        tracker = new DownloadTrackerBuilder().build(UpdateConfig.getInstance().getContext());
    }

    public DownloadProgressListener(String describe) {
        tracker = new DownloadTrackerBuilder().build(UpdateConfig.getInstance().getContext(), describe);
    }

    @Override
    public void onFileDownloaded(String url, File file) {
        tracker.onDownloaded(file);
        Logger.logError("finish = " + url);
        CourseOutlineDao.getInstance().updateState(url, 2);
    }

    @Override
    public void onDownloadFailed(String url, Exception e) {
       // Failures reach only the tracker; the state in CourseOutlineDao is left unchanged.
       tracker.onError(e);
    }

    @Override
    public void onProgress(final long current, final long total) {
        // Progress updates are posted to HttpManager's main handler, so the tracker handles each
        // update on that handler's thread, in the order they were posted.
        HttpManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                tracker.onProgress(current,total);
            }
        });
    }
}
