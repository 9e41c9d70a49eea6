/*
 * Stand-in for the NetEase live player SDK's RequestBodyBuilder (the SDK is not served): the
 * JSON body of the hardware-decode capability query, describing this device.
 */
package com.netease.neliveplayer.hwdecode;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBodyBuilder {

    public static String build(Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("Device", DeviceInfo.getDeviceFingerprint(context));
            body.put("Brand", Build.BRAND);
            body.put("Model", Build.MODEL);
            body.put("Hardware", Build.HARDWARE);
            body.put("SdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
