/*
 * Stand-in for the NetEase live player SDK's data-collection client (the SDK is not served):
 * keeps the last location reported to it; there is no collection server to send it to.
 */
package com.netease.neliveplayer.proxy.dc.sdk;

import com.netease.neliveplayer.proxy.dc.sdk.model.NIMLocation;

public class DCClient {
    private static NIMLocation lastLocation;

    public static synchronized void notifyGPSCollected(NIMLocation location) {
        lastLocation = location;
    }
}
