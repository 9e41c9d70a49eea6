/*
 * Adds one int, message_flag, to BaseResult; it reads 0 until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class MessageFlagBean extends BaseResult{

    private int message_flag;

    public int getMessage_flag() {
        return message_flag;
    }

    public void setMessage_flag(int message_flag) {
        this.message_flag = message_flag;
    }
}
