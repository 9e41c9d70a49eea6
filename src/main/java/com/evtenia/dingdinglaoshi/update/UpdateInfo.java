/*
 * Carries the address and the parameters that UpdateManager.checkUpdate posts; both stay null
 * until they are set.
 */
package com.evtenia.dingdinglaoshi.update;

import java.util.Map;

/**
 * 版本检查请求：地址和参数。
 */
public class UpdateInfo {
    private String url;
    private Map<String, String> params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
