/*
 * Plays one call tone at a time from a single shared instance: play stops any tone still sounding,
 * then makes a new ToneGenerator on the voice-call stream and starts the tone picked by type,
 * while stop releases it. Both are synchronized, so calls from several threads do not interleave.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Call tones: the ring while a call waits, and the busy, rejected and no-answer signals.
 */
public class AVChatSoundPlayer {

    public enum RingerTypeEnum {
        RING, PEER_BUSY, PEER_REJECT, NO_RESPONSE
    }

    private static AVChatSoundPlayer instance;
    /**
     * The generator of the tone now sounding, null when none.
     */
    private ToneGenerator toneGenerator;

    public static synchronized AVChatSoundPlayer getInstance() {
        if (instance == null) {
            instance = new AVChatSoundPlayer();
        }
        return instance;
    }

    public synchronized void play(RingerTypeEnum type) {
        // Releases the previous generator first, so tones never overlap and no generator is left
        // unreleased.
        stop();
        int tone;
        int durationMs;
        switch (type) {
            case PEER_BUSY:
                tone = ToneGenerator.TONE_SUP_BUSY;
                durationMs = 3000;
                break;
            case PEER_REJECT:
                tone = ToneGenerator.TONE_SUP_CONGESTION;
                durationMs = 3000;
                break;
            case NO_RESPONSE:
                tone = ToneGenerator.TONE_PROP_PROMPT;
                durationMs = 1000;
                break;
            default:
                // The ring repeats until stop().
                tone = ToneGenerator.TONE_SUP_RINGTONE;
                durationMs = -1;
                break;
        }
        try {
            // Volume 80 of ToneGenerator's 0–100 range.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            // The constructor throws when audio can't be had; the call then stays silent.
            toneGenerator = null;
        }
    }

    public synchronized void stop() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
