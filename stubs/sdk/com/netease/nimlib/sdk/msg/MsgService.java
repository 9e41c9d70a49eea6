/*
 * Stand-in for the NIM SDK's MsgService (see com.netease.nimlib.sdk.NimService): sendMessage
 * keeps the message and answers as the service would (refused when not logged in, or for a team
 * that does not exist or that the account is not in).
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MsgService {

    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        return NimService.sendMessage(message);
    }
}
