/*
 * Stand-in for the NIM SDK's MsgServiceObserve (see com.netease.nimlib.sdk.NimService):
 * registers observers of received messages (each batch a list; they arrive through NimPeer).
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public class MsgServiceObserve {

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        NimService.observe(NimService.RECEIVE_MESSAGE, observer, register);
    }
}
