package com.evtenia.dingdinglaoshi.utils;

/**
 * State of a coaching or live audio call: none, incoming, connecting, in the call.
 */
public enum CallStateEnum {
    INVALID,
    INCOMMING,
    AUDIO_CONNECTING,
    AUDIO
}
