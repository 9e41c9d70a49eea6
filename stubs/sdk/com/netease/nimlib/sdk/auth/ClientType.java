/*
 * Stand-in for the NIM SDK's ClientType (see com.netease.nimlib.sdk.NimService): the client type
 * codes, as the app's switches on OnlineClient.getClientType() read them.
 */
package com.netease.nimlib.sdk.auth;

public final class ClientType {
    public static final int Android = 1;
    public static final int iOS = 2;
    public static final int Windows = 4;
    public static final int Web = 16;
    public static final int MAC = 64;

    private ClientType() {
    }
}
