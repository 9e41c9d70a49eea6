/*
 * Stand-in for the NetEase live player SDK's NIMCoordinateType (the SDK is not served): a
 * location's coordinate system; DeviceInfo names only WGS84.
 */
package com.netease.neliveplayer.proxy.dc.sdk.model;

public enum NIMCoordinateType {
    WGS84;

    public int getValue() {
        return ordinal();
    }
}
