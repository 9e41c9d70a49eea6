package com.evtenia.dingdinglaoshi.bean;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/**
 * The result of a third-party sign-in, handed from the sign-in callback to the main thread.
 */
public class PlatformMessage {
    private Platform platform;
    private int action;
    private HashMap<String, Object> res;

    public PlatformMessage(Platform platform, int action, HashMap<String, Object> res) {
        this.platform = platform;
        this.action = action;
        this.res = res;
    }

    public Platform getPlatform() {
        return platform;
    }

    public int getAction() {
        return action;
    }
}
