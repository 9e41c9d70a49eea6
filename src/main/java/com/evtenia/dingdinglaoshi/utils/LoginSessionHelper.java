package com.evtenia.dingdinglaoshi.utils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

/**
 * Ends the signed-in session: leaves the IM service and forgets the user's profile and password.
 */
public class LoginSessionHelper {

    public static void clearSession() {
        NIMClient.getService(AuthService.class).logout();
        UserPrefs.getInstance().clearUserInfo();
    }
}
