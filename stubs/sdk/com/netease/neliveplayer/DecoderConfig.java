/*
 * Stand-in for the NetEase live player SDK's DecoderConfig (the SDK is not served): the decoder
 * settings that the SDK's hardware-decode check and device info use. Nothing in this tree starts
 * the player SDK, whose start would hand it the app's Context, so there is none.
 */
package com.netease.neliveplayer;

import android.content.Context;

public class DecoderConfig {
    private static boolean h265Supported;

    public static void setH265Supported(boolean supported) {
        h265Supported = supported;
    }

    public static Context getContext() {
        return null;
    }
}
