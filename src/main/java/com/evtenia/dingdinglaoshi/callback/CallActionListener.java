package com.evtenia.dingdinglaoshi.callback;

/**
 * What the student's call screen reports to its presenter.
 */
public interface CallActionListener {
    void onPaletteScaled();

    void onPathDrawn(String path);

    void onCallInvalid();

    void onCameraClick();

    void onPenClick();

    void onRetractClick();

    void onCloseClick();

    void onWaitCloseClick();
}
