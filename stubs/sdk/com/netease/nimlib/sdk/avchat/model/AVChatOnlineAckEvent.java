/*
 * Stand-in for the NIM SDK's AVChatOnlineAckEvent (see com.netease.nimlib.sdk.NimService): an
 * incoming call answered on another client of the same account (NimPeer.answerElsewhere).
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatOnlineAckEvent {

    private final int clientType;
    private final AVChatEventType event;

    public AVChatOnlineAckEvent(int clientType, AVChatEventType event) {
        this.clientType = clientType;
        this.event = event;
    }

    public int getClientType() {
        return clientType;
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
