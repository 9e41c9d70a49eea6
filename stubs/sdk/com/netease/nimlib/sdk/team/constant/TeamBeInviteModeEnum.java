/*
 * Stand-in for the NIM SDK's TeamBeInviteModeEnum (see com.netease.nimlib.sdk.NimService):
 * invited accounts need not agree (NoAuth), so addMembers adds them at once.
 */
package com.netease.nimlib.sdk.team.constant;

public enum TeamBeInviteModeEnum {
    NoAuth
}
