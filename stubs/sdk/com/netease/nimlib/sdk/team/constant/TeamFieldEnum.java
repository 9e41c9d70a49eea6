/*
 * Stand-in for the NIM SDK's TeamFieldEnum (see com.netease.nimlib.sdk.NimService): the fields
 * the app sets when it creates a team.
 */
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name,
    VerifyType,
    BeInviteMode
}
