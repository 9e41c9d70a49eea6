/*
 * Stand-in for the NIM SDK's AVChatNotifyOption (see com.netease.nimlib.sdk.NimService): what a
 * call carries to the callee; extendMessage comes back as AVChatData.getExtra().
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
}
