/*
 * Callback for a transfer's start, its byte progress against the total, and its finish with a
 * name.
 */
package com.evtenia.dingdinglaoshi.callback;

public interface TransferCallback {
    void onStart();
    void onProgress(long currentByteCount, long totalBytes);
    void onFinish(String name);
}
