/*
 * Stand-in for the NIM SDK's TeamTypeEnum (see com.netease.nimlib.sdk.NimService): the team type
 * the app creates.
 */
package com.netease.nimlib.sdk.team.constant;

public enum TeamTypeEnum {
    Advanced
}
