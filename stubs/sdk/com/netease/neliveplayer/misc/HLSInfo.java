/*
 * Stand-in for the NetEase live player SDK's HLSInfo (the SDK is not served): an HLS stream's
 * key version and private data, as MediaDecryptor reads them.
 */
package com.netease.neliveplayer.misc;

public class HLSInfo {
    private final String version;
    private final String privateData;

    public HLSInfo(String version, String privateData) {
        this.version = version;
        this.privateData = privateData;
    }

    public String getVersion() {
        return version;
    }

    public String getPrivateData() {
        return privateData;
    }
}
