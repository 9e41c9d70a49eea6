/*
 * Stand-in for the NetEase live player SDK's NIMLocationType (the SDK is not served): where a
 * location came from; DeviceInfo names only Google.
 */
package com.netease.neliveplayer.proxy.dc.sdk.model;

public enum NIMLocationType {
    Google;

    public int getValue() {
        return ordinal();
    }
}
