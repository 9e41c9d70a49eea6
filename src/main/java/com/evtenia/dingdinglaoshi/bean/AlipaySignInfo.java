package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of the Alipay order requests: the signed order string handed to PayTask.
 */
public class AlipaySignInfo extends BaseResult {
    private String content_urlencode;

    public String getContent_urlencode() {
        return content_urlencode;
    }
}
