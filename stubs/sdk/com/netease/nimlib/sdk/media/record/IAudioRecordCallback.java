/*
 * Stand-in for the NIM SDK's IAudioRecordCallback (see AudioRecorder): the recorder's events, on
 * the main thread; the length in onRecordSuccess is in milliseconds.
 */
package com.netease.nimlib.sdk.media.record;

import java.io.File;

public interface IAudioRecordCallback {
    void onRecordReady();

    void onRecordStart(File audioFile, RecordType recordType);

    void onRecordSuccess(File audioFile, long audioLength, RecordType recordType);

    void onRecordFail();

    void onRecordCancel();

    void onRecordReachedMaxTime(int maxTime);
}
