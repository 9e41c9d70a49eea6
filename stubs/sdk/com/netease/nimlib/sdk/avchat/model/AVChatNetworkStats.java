/*
 * Stand-in for the NIM SDK's AVChatNetworkStats (see com.netease.nimlib.sdk.NimService): the
 * network figures in onNetworkQuality, which the stand-in does not report.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
