/*
 * Stand-in for the NIM SDK's VerifyTypeEnum (see com.netease.nimlib.sdk.NimService): anyone may
 * join the app's teams (Free), so applyJoinTeam joins at once.
 */
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    Free
}
