/*
 * Stand-in for the NIM SDK's AVChatSessionStats (see com.netease.nimlib.sdk.NimService): the
 * session figures in onSessionStats, which the stand-in does not report.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatSessionStats {

    private boolean sessionStopped;

    public boolean isSessionStopped() {
        return sessionStopped;
    }
}
