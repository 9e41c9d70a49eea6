/*
 * Callback following an upload for a url: its start, its byte progress, success with the
 * UploadUtils result, or failure.
 */
package com.evtenia.dingdinglaoshi.callback;

import com.evtenia.dingdinglaoshi.bean.UploadUtils;

public interface UploadCallback {
    void onStart(String url);

    void onProgress(long currentByteCount, long totalBytes);

    void onUploadSuccess(UploadUtils files, String url);

    void onUploadFailure(String url);
}
