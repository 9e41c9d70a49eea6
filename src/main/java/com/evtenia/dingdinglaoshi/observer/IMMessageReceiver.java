package com.evtenia.dingdinglaoshi.observer;

import com.evtenia.dingdinglaoshi.utils.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * The app-wide receiver of IM messages, registered once for the whole process. The screens that
 * take part in a conversation register their own observers and act on the messages; this one
 * keeps a log line of each message that arrives.
 */
public class IMMessageReceiver implements Observer<List<IMMessage>> {

    private static IMMessageReceiver instance;

    public static synchronized IMMessageReceiver getInstance() {
        if (instance == null) {
            instance = new IMMessageReceiver();
        }
        return instance;
    }

    @Override
    public void onEvent(List<IMMessage> messages) {
        if (messages == null) {
            return;
        }
        for (IMMessage message : messages) {
            Logger.logDebug("IMMessageReceiver", "message from " + message.getSessionId() + ": " + message.getContent());
        }
    }
}
