/*
 * Stand-in for the NIM SDK's SDKOptions (see NimService): the app passes the defaults to
 * NIMClient.init; the stand-in has no options.
 */
package com.netease.nimlib.sdk;

public class SDKOptions {
}
