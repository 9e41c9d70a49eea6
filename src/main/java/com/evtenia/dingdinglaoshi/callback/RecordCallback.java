package com.evtenia.dingdinglaoshi.callback;

import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;

/**
 * What the recording screen reports to its presenter.
 */
public interface RecordCallback {
    /**
     * operation is reported to the server, saveOperation is kept for the page.
     */
    void onImageOperation(CoachImageOperation operation, CoachImageOperation saveOperation);

    void onPathFinished(String path);

    void onPenClick();

    void onClean();

    void onPageChange(int page);

    void onRevert(String paintId);

    void onStopRecord();

    void onStartRecord();

    void onCameraClick();

    void onPickFromSystem();

    void onPickFromTencent();

    void onExit();

    void onSave();

    void onDiscard();

    void onUploadAbandoned();

    void onRetryUpload();
}
