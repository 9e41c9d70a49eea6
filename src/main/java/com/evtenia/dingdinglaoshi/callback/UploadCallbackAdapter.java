/*
 * No-op implementation of UploadCallback, so a caller can subclass it and override only the events
 * it needs.
 */
package com.evtenia.dingdinglaoshi.callback;

import com.evtenia.dingdinglaoshi.bean.UploadUtils;

public class UploadCallbackAdapter implements UploadCallback {
    @Override
    public void onStart(String url) {

    }

    @Override
    public void onProgress(long currentByteCount, long totalBytes) {

    }

    @Override
    public void onUploadSuccess(UploadUtils files, String url) {

    }

    @Override
    public void onUploadFailure(String url) {

    }
}
