/*
 * Stand-in for the NIM SDK's SessionTypeEnum (see com.netease.nimlib.sdk.NimService): a message
 * goes to one account (P2P) or to a team (Team).
 */
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P,
    Team
}
