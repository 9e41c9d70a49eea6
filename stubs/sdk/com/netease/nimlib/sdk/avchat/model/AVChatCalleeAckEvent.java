/*
 * Stand-in for the NIM SDK's AVChatCalleeAckEvent (see com.netease.nimlib.sdk.NimService): the
 * callee's answer to this app's call (NimPeer.answerCall).
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatCalleeAckEvent {

    private final AVChatEventType event;

    public AVChatCalleeAckEvent(AVChatEventType event) {
        this.event = event;
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
