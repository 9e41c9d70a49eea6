/*
 * Stand-in for the NIM SDK's AVChatAudioFrame (see com.netease.nimlib.sdk.NimService): an audio
 * frame in onAudioFrameFilter, which the stand-in does not call.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
