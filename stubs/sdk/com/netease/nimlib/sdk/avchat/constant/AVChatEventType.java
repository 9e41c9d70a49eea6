/*
 * Stand-in for the NIM SDK's AVChatEventType (see com.netease.nimlib.sdk.NimService): the callee's
 * answer to a call (agree, reject, busy), and the answer given on another client of the same
 * account (agree, reject).
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    CALLEE_ACK_BUSY,
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT
}
