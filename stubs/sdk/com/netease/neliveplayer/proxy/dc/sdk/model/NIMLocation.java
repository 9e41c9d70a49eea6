/*
 * Stand-in for the NetEase live player SDK's NIMLocation (the SDK is not served): one location
 * fix as DeviceInfo reports it to DCClient.
 */
package com.netease.neliveplayer.proxy.dc.sdk.model;

public class NIMLocation {
    private final int type;
    private final int coordinateType;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float accuracy;
    private final long time;

    public NIMLocation(int type, int coordinateType, double latitude, double longitude, double altitude,
                       float accuracy, long time) {
        this.type = type;
        this.coordinateType = coordinateType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
