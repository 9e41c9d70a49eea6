/*
 * Stand-in for the NetEase live player SDK's NEMediaPlayerEngine (the SDK's native player
 * engine, not served and not rebuilt): hlsParseKey reads an HLS playlist's key information; the
 * engine's own key tags are not known here, so no playlist yields any and null is returned.
 */
package com.netease.neliveplayer;

import com.netease.neliveplayer.misc.HLSInfo;

public class NEMediaPlayerEngine {

    public HLSInfo hlsParseKey(String playlistPath) {
        return null;
    }
}
