/*
 * Stand-in for GSYVideoPlayer's GSYModel (not served): what a player manager is asked to play,
 * handed over in the Message of initVideoPlayer. Headers and the cache settings are taken and
 * not used.
 */
package com.shuyu.gsyvideoplayer.model;

import java.io.File;
import java.util.Map;

public class GSYModel {
    private final String url;
    private final boolean looping;
    private final float speed;

    public GSYModel(String url, Map<String, String> mapHeadData, boolean looping, float speed, boolean isCache,
                    File cachePath, String overrideExtension) {
        this.url = url;
        this.looping = looping;
        this.speed = speed;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLooping() {
        return looping;
    }

    public float getSpeed() {
        return speed;
    }
}
