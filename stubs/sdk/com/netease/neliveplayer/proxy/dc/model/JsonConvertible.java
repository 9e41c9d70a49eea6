/*
 * Stand-in for the NetEase live player SDK's JsonConvertible (the SDK is not served): what the
 * data-collection info classes implement.
 */
package com.netease.neliveplayer.proxy.dc.model;

import org.json.JSONObject;

public interface JsonConvertible {

    JSONObject convertToJsonObject();
}
