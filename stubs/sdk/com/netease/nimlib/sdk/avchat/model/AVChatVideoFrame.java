/*
 * Stand-in for the NIM SDK's AVChatVideoFrame (see com.netease.nimlib.sdk.NimService): a video
 * frame in onVideoFrameFilter (the app has no video).
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}
