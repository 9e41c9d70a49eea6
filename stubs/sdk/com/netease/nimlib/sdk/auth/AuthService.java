/*
 * Stand-in for the NIM SDK's AuthService (see com.netease.nimlib.sdk.NimService): login answers
 * from the LoginInfo given (an account and a token: success with that account, which stays
 * logged in; otherwise code 302), logout ends the login, getKickedClientType gives the client
 * type of the last kick (NimPeer.kick).
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NimService;

public class AuthService {

    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        return NimService.login(info);
    }

    public void logout() {
        NimService.logout();
    }

    public int getKickedClientType() {
        return NimService.kickedClientType();
    }
}
