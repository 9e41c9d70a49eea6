/*
 * Stand-in for the NIM SDK's AVChatType (see com.netease.nimlib.sdk.NimService): the app's calls
 * and rooms are audio only.
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO
}
