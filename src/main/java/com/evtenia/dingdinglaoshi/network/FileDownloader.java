/*
 * Eagerly created singleton that starts downloads through HttpManager, pairing the caller's
 * DownloadListener with a fresh DownloadProgressListener that drives the tracker. The two entry
 * points differ only in whether a description is passed to the tracker.
 */
package com.evtenia.dingdinglaoshi.network;

import java.io.File;

public class FileDownloader {
    private static FileDownloader instance = new FileDownloader();

    private FileDownloader() {
    }

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(String url, String path, String localName, DownloadListener downloadListener) {
        HttpManager.getInstance().downloadFile(url, path, localName, new DownloadProgressListener(), downloadListener);
    }

    public void downloadWithDescribe(String url, String path, String localName, String describe, DownloadListener downloadListener) {
        HttpManager.getInstance().downloadFile(url, path, localName, new DownloadProgressListener(describe), downloadListener);
    }


    /**
     * Because this extends ProgressListener, implementers also receive progress callbacks
     * alongside completion and failure.
     */
    public interface DownloadListener extends ProgressListener {
        void onFileDownloaded(String url, File file);

        void onDownloadFailed(String url, Exception e);

    }
}
