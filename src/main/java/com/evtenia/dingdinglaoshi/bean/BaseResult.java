package com.evtenia.dingdinglaoshi.bean;

/**
 * Common part of every server reply: code 0 means success, error_msg is the server's message.
 */
public class BaseResult {
    private int code;
    private String error_msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }
}
