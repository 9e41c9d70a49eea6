/*
 * Collects device hardware, system and locale details through a package-private constructor and
 * maps them to a JSON object, while toString prints every stored field for reading.
 */
package com.netease.neliveplayer.proxy.dc.info;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.proxy.dc.model.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceInfo 设备信息
 */
public class DeviceInfo implements JsonConvertible {

    private String brand;
    private String model;
    private String imei;
    private String mac;
    private long diskSize;
    private long memorySize;
    private String systemName;
    /**
     * Kept as text even though the constructor takes an int, so the JSON value is a string.
     */
    private String systemVersion;
    private String rom;
    private String language;
    private String timeZone;

    DeviceInfo(String brand, String model, String imei, String mac, long diskSize, long memorySize, String systemName,
               int systemVersion, String rom, String language, String timeZone) {
        this.brand = brand;
        this.model = model;
        this.imei = imei;
        this.mac = mac;
        this.diskSize = diskSize;
        this.memorySize = memorySize;
        this.systemName = systemName;
        this.rom = rom;
        // An argument of 28 becomes "28", so system_version is emitted as the JSON string "28"
        // rather than the number 28.
        this.systemVersion = String.valueOf(systemVersion);
        this.language = language;
        this.timeZone = timeZone;
    }

    @Override
    public JSONObject convertToJsonObject() {
        JSONObject object = new JSONObject();
        // Ten of the eleven fields are written; mac is not put here and shows only in toString. A
        // null string field is left out, since org.json's put with a null value removes the key.
        try {
            object.put("brand", brand);
            object.put("model", model);
            object.put("imei", imei);
            object.put("disk_size", diskSize);
            object.put("memory_size", memorySize);
            object.put("system_name", systemName);
            object.put("system_version", systemVersion);
            object.put("rom", rom);
            object.put("language", language);
            object.put("timezone", timeZone);
        } catch (JSONException exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return object;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", imei='" + imei + '\'' +
                ", mac='" + mac + '\'' +
                ", diskSize=" + diskSize +
                ", memorySize=" + memorySize +
                ", systemName='" + systemName + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", rom='" + rom + '\'' +
                ", language='" + language + '\'' +
                ", timeZone='" + timeZone + '\'' +
                '}';
    }
}
