/*
 * Stand-in for the NIM SDK's IMMessage (see com.netease.nimlib.sdk.NimService): a message with
 * its session (the peer's account for P2P, the team id for Team), kind and text content.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class IMMessage {

    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final MsgTypeEnum msgType;
    private final String content;

    public IMMessage(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.content = content;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    /** No read receipts are kept for team messages, so none has been acknowledged. */
    public int getTeamMsgAckCount() {
        return 0;
    }

    @Override
    public String toString() {
        return "IMMessage{" + sessionType + " " + sessionId + ", " + msgType + ": " + content + "}";
    }
}
