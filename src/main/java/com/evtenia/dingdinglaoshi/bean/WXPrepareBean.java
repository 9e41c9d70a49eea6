/*
 * Holds the WeChat prepay reply fields on top of BaseResult. The getters hand these values out
 * unchanged for building the payment request.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the WeChat prepay requests; its fields fill the PayReq.
 */
public class WXPrepareBean extends BaseResult {
    private String timeStamp;
    private String nonceStr;
    private String paySign;
    private String prepay_id;
    /**
     * The JSON key is package, which is a Java keyword, so the field is named pack and mapped to
     * that key by this annotation.
     */
    @SerializedName("package")
    private String pack;

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getPaySign() {
        return paySign;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public String getPack() {
        return pack;
    }
}
