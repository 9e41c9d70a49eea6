/*
 * Stand-in for the NIM SDK's AudioRecorder (there is no microphone to read): startRecord makes a
 * new file (<files dir>/nim_audio/<time>_<unique>.aac) and reports ready and start;
 * completeRecord(false) writes silent AAC for the time recorded and reports it with its length
 * in ms, completeRecord(true) deletes it and reports the cancel; a write error reports
 * onRecordFail. At maxDuration seconds the recording reports onRecordReachedMaxTime and
 * completes. destroyAudioRecorder drops a recording in progress without a report (reports
 * already due still arrive).
 */
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nimlib.sdk.NimService;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    private final Context context;
    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private long startedAt;

    private final Runnable maxTimeReached = new Runnable() {
        @Override
        public void run() {
            callback.onRecordReachedMaxTime(maxDuration);
            completeRecord(false);
        }
    };

    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.context = context.getApplicationContext();
        this.recordType = recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
    }

    public void startRecord() {
        if (file != null) {
            return;
        }
        final File started;
        try {
            started = NimService.newAudioFile(context, String.valueOf(System.currentTimeMillis()));
        } catch (IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRecordFail();
                }
            });
            return;
        }
        file = started;
        startedAt = SystemClock.elapsedRealtime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecordReady();
                callback.onRecordStart(started, recordType);
            }
        });
        handler.postDelayed(maxTimeReached, maxDuration * 1000L);
    }

    public void completeRecord(boolean cancel) {
        if (file == null) {
            return;
        }
        handler.removeCallbacks(maxTimeReached);
        final File done = file;
        final long length = SystemClock.elapsedRealtime() - startedAt;
        file = null;
        boolean written = false;
        if (!cancel) {
            try {
                NimService.writeSilentAac(done, length);
                written = true;
            } catch (IOException e) {
                // reported as onRecordFail below
            }
        }
        if (!written) {
            done.delete();
        }
        final boolean success = written;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onRecordSuccess(done, length, recordType);
                } else if (cancel) {
                    callback.onRecordCancel();
                } else {
                    callback.onRecordFail();
                }
            }
        });
    }

    public void destroyAudioRecorder() {
        handler.removeCallbacks(maxTimeReached);
        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
