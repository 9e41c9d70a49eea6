package com.evtenia.dingdinglaoshi.callback;

import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;

/**
 * What the teacher's call panel reports to its presenter.
 */
public interface CallListener {
    void onAnswer();

    void onHangUp();

    void onPenClick();

    void onCameraClick();

    void onFinishDrawing(String paint);

    void onExit();

    void onOffline();

    void onClean();

    void onRevert(String paintId);

    void onPageChange(int page);

    /**
     * operation is sent to the peer and the server, saveOperation is kept for the page.
     */
    void onImageOperation(CoachImageOperation operation, CoachImageOperation saveOperation);

    void onPickImageFromSystem();

    void onPickImageFromTencent();

    void onReupload();

    void onOpenPermissionSettings();
}
