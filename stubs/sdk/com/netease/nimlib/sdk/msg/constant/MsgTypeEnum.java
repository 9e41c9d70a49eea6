/*
 * Stand-in for the NIM SDK's MsgTypeEnum (see com.netease.nimlib.sdk.NimService): the message
 * kinds the app tells apart; the app sends and reads text messages.
 */
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text,
    custom
}
