/*
 * Stand-in for the NIM SDK's AVChatData (see com.netease.nimlib.sdk.NimService): a call or room
 * session: the other party's account (a call) or this account (a room), the chat id, and the
 * caller's extendMessage (a call) or the room's extra.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import java.io.Serializable;

public class AVChatData implements Serializable {

    private final String account;
    private final long chatId;
    private final String extra;
    private final AVChatType chatType;

    public AVChatData(String account, long chatId, String extra, AVChatType chatType) {
        this.account = account;
        this.chatId = chatId;
        this.extra = extra;
        this.chatType = chatType;
    }

    public String getAccount() {
        return account;
    }

    public long getChatId() {
        return chatId;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "AVChatData{account=" + account + ", chatId=" + chatId + ", type=" + chatType + ", extra=" + extra + "}";
    }
}
