/*
 * Wraps one NIM AudioRecorder that records AAC audio and passes its start, success, fail and
 * cancel events to one optional RecordListener. The recorder is built once in the constructor.
 * Callers then use startRecording and stopRecording, and call release at the end. Each callback
 * reads the listener when it fires, so setListener may be called before or after recording starts.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.content.Context;

import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;

import java.io.File;

public class AudioRecordHelper {

    private AudioRecorder recorder;
    private RecordListener listener;

    public AudioRecordHelper(Context context) {
        initRecorder(context);
    }

    private void initRecorder(Context context) {
        // The callback is bound to this recorder for its whole life, and every forwarding method
        // checks for a null listener, so events with no listener set are dropped.
        recorder = new AudioRecorder(context, RecordType.AAC, 36000, new IAudioRecordCallback() {
            @Override
            public void onRecordReady() {

            }

            @Override
            public void onRecordStart(File audioFile, RecordType recordType) {
                if(listener != null) {
                    listener.onRecordStart(audioFile);
                }
            }

            @Override
            public void onRecordSuccess(File audioFile, long audioLength, RecordType recordType) {
                if(listener != null) {
                    listener.onRecordSuccess(audioFile, audioLength, recordType);
                }
            }

            @Override
            public void onRecordFail() {
                if(listener != null) {
                    listener.onRecordError();
                }
            }

            @Override
            public void onRecordCancel() {
                if(listener != null) {
                    listener.onRecordError();
                }
            }

            @Override
            public void onRecordReachedMaxTime(int i) {

            }
        });
    }

    public void startRecording() {
        recorder.startRecord();
    }

    public void stopRecording() {
        recorder.completeRecord(false);
    }

    /**
     * The recorder is never rebuilt after this, so recording again needs a new helper.
     */
    public void release() {
        recorder.destroyAudioRecorder();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public interface RecordListener {
        void onRecordError();
        void onRecordStart(File audioFile);
        void onRecordSuccess(File audioFile, long audioLength, RecordType recordType);
    }
}
