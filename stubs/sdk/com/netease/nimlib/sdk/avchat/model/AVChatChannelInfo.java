/*
 * Stand-in for the NIM SDK's AVChatChannelInfo (see com.netease.nimlib.sdk.NimService): what
 * createRoom answers with; the app reads nothing from it.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatChannelInfo {
}
