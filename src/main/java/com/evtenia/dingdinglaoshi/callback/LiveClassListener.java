package com.evtenia.dingdinglaoshi.callback;

import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.LiveUserInfo;

/**
 * What the teacher's live class screen reports to its manager.
 */
public interface LiveClassListener {
    /**
     * operation is sent to the students and the server, saveOperation is kept for the page.
     */
    void onOperationChanged(CoachImageOperation operation, CoachImageOperation saveOperation);

    void onPenUserClick(LiveUserInfo info);

    void onVoiceUserClick(LiveUserInfo info);

    void onPaintFinished(String path);

    void onAnswer();

    void onPenClick();

    void onCameraClick();

    void onClearClick();

    void onRevert(String paintId);

    void onFinishCourse();

    void onStartLive();

    void onPickFromSystem();

    void onPickFromTencent();

    /**
     * Clears the whole board during the lesson.
     */
    void onClearBoard();

    /**
     * Clears the whole board before the lesson, its replay too.
     */
    void onClearCoachBoard();

    /**
     * Asks for a page change during the lesson; the page is shown once the server takes it.
     */
    void onPageChange(int page);

    /**
     * The board has already moved to this page (outside the lesson).
     */
    void onPageJump(int page);

    void onExitCourse();

    void onCancelUpload();

    void onRetryUpload();
}
