/*
 * Stand-in for the NIM SDK's OnlineClient (see com.netease.nimlib.sdk.NimService): another
 * client logged in to the same account, by its ClientType.
 */
package com.netease.nimlib.sdk.auth;

public class OnlineClient {

    private final int clientType;

    public OnlineClient(int clientType) {
        this.clientType = clientType;
    }

    public int getClientType() {
        return clientType;
    }
}
