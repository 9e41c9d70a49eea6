package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of 100008 UPDATE_YXTOKEN: the user's new IM token.
 */
public class YXTokenBean extends BaseResult {
    private String yx_token;

    public String getYx_token() {
        return yx_token;
    }
}
