/*
 * Holds an application's id, name and version and turns them into a JSON object with snake_case
 * keys; instances come only from code in the same package, through the package-private
 * constructor.
 */
package com.netease.neliveplayer.proxy.dc.info;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.proxy.dc.model.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppInfo 应用信息参数
 */
public class AppInfo implements JsonConvertible {

    private String appId;
    private String appName;
    private String appVersion;

    AppInfo(String appId, String appName, String appVersion) {
        this.appId = appId;
        this.appName = appName;
        this.appVersion = appVersion;
    }

    @Override
    public JSONObject convertToJsonObject() {
        JSONObject object = new JSONObject();
        // A JSONException is only printed, so the caller still gets the object back, holding
        // whatever keys were put before the failure.
        try {
            object.put("app_id", appId);
            object.put("app_name", appName);
            object.put("app_version", appVersion);
        } catch (JSONException exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return object;
    }

    @Override
    public String toString() {
        // A null field prints as appId='null', because each string value is wrapped in quotes.
        return "AppInfo{" +
                "appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                '}';
    }
}
