/*
 * Serializable pair of an AVChatData record and a SimpleUserInfo; Java serialization succeeds only
 * if both field values are serializable too.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.netease.nimlib.sdk.avchat.model.AVChatData;

import java.io.Serializable;

public class AvChatDataInfo implements Serializable {

    private AVChatData data;
    private SimpleUserInfo info;

    public AVChatData getData() {
        return data;
    }

    public void setData(AVChatData data) {
        this.data = data;
    }

    public SimpleUserInfo getInfo() {
        return info;
    }

    public void setInfo(SimpleUserInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Builds the text from each field's own toString and prints null for a field that was
        // never set.
        return "AvChatDataInfo{" +
                "data=" + data +
                ", info=" + info +
                '}';
    }
}
