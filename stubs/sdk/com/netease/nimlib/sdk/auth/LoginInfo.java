/*
 * Stand-in for the NIM SDK's LoginInfo (see com.netease.nimlib.sdk.NimService): the account and
 * token the app logs in with.
 */
package com.netease.nimlib.sdk.auth;

public class LoginInfo {

    private final String account;
    private final String token;

    public LoginInfo(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
