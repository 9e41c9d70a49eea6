/*
 * Adds a chat_list of LiveChatInfo to BaseResult, held and returned as the same list reference.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class LiveChatBean extends BaseResult {

    private List<LiveChatInfo> chat_list;

    public List<LiveChatInfo> getChat_list() {
        return chat_list;
    }

    public void setChat_list(List<LiveChatInfo> chat_list) {
        this.chat_list = chat_list;
    }
}
