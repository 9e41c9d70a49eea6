/*
 * Stand-in for the NIM SDK's AVChatCommonEvent (see com.netease.nimlib.sdk.NimService): the event
 * given to hang-up observers when the other party hangs up (NimPeer.hangUp).
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCommonEvent {
}
