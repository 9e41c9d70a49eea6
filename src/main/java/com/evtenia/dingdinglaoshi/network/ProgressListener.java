/*
 * Callback for progress reported as a current amount out of a maximum.
 */
package com.evtenia.dingdinglaoshi.network;

public interface ProgressListener {
    void onProgress(long current, long max);
}
