package com.evtenia.dingdinglaoshi.bean;

/**
 * One message left on a coaching record (CoachHistoryInfo.message).
 */
public class MessageInfo {
    private String message;

    public String getMessage() {
        return message;
    }
}
