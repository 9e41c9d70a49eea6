/*
 * Stand-in for the NIM SDK's AuthServiceObserver (see com.netease.nimlib.sdk.NimService):
 * registers observers of the login status and of the account's other online clients.
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

import java.util.List;

public class AuthServiceObserver {

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        NimService.observe(NimService.ONLINE_STATUS, observer, register);
    }

    public void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register) {
        NimService.observe(NimService.OTHER_CLIENTS, observer, register);
    }
}
