/*
 * Stand-in for the NIM SDK's RecordType (see AudioRecorder): the recording format; the app
 * records AAC (ADTS, ".aac").
 */
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    AAC
}
