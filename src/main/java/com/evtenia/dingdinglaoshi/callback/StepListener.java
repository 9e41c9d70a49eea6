package com.evtenia.dingdinglaoshi.callback;

/**
 * Reports the replay controller's start, play/pause and download buttons and a seek to a
 * progress percentage.
 */
public interface StepListener {
    void onStartPlay();
    void onSeek(int progress);
    void onPlayPause();
    void onDownload();
}
