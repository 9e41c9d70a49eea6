/*
 * Stand-in for the NIM SDK's StatusCode (see NimService): the login status reported to
 * AuthServiceObserver.observeOnlineStatus. LOGINED follows a login; KICKOUT follows a kick by
 * another client (NimPeer.kick) and is the status after which no automatic login happens.
 */
package com.netease.nimlib.sdk;

public enum StatusCode {
    LOGINED,
    KICKOUT;

    public boolean wontAutoLogin() {
        return this == KICKOUT;
    }
}
