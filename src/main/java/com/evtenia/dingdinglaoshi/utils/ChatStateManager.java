/*
 * Holds one process-wide flag for whether a chat is in progress, shared through a single instance
 * that the nested holder creates on the first getInstance call.
 */
package com.evtenia.dingdinglaoshi.utils;

public class ChatStateManager {
    private boolean chatting = false;

    public static ChatStateManager getInstance() {
        return Holder.instance;
    }

    public boolean isChatting() {
        return chatting;
    }

    public void setChatting(boolean chatting) {
        this.chatting = chatting;
    }

    private static class Holder {
        public final static ChatStateManager instance = new ChatStateManager();
    }
}
