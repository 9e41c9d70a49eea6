/*
 * Builds a device identifier of the form IMEI, a dash, then the MD5 hex of serial number plus
 * Android ID. Each of the three sources falls back to the fixed string "ffffffffff" when it cannot
 * be read. The IMEI is read only when the phone-state permission is granted, and the serial number
 * comes from a reflective call to the system properties class. All methods are static and keep no
 * state; md5Hex is also public for use on its own.
 */
package com.netease.neliveplayer.hwdecode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    public static String getDeviceFingerprint(Context context) {
        // IMEI
        String imei = null;
        // A null context or a missing permission leaves imei null, so the fallback below is used.
        if (null != context && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                imei = tm.getDeviceId();
            }
        }
        // Only null is replaced here, so an empty IMEI stays empty, while the other two sources
        // are also replaced when empty.
        imei = imei == null ? "ffffffffff" : imei;

        // ANDROID ID
        String android_id = getAndroidId(context);
        android_id = TextUtils.isEmpty(android_id) ? "ffffffffff" : android_id;

        //Serial number
        String serialno = getSerialNumber(context);
        serialno = TextUtils.isEmpty(serialno) ? "ffffffffff" : serialno;

        //MD5
        serialno = md5Hex(serialno + android_id);

        return imei + "-" + serialno;
    }

    private static String getAndroidId(Context ctx) {
        return null == ctx ? null : Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private static String getSerialNumber(Context context) {
        String serial = null;
        if (null != context) {
            try {
                // The system properties class is reached by reflection; "unknown" is passed as the
                // default, and any exception leaves serial null so the caller substitutes the
                // fallback.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
            } catch (Exception ignored) {
            }
        }
        return serial;
    }

    public static String md5Hex(String value) {
        try {
            // getBytes uses the platform default charset, and an MD5 digest is always 16 bytes.
            byte messageDigest[] = MessageDigest.getInstance("MD5").digest(value.getBytes());
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // Pads bytes below 0x10 so each byte takes two characters; example: 0x0A becomes
                // "0a", not "a", and the 0xFF mask turns byte -1 into 255, printed as "ff".
                if ((aMessageDigest & 0xFF) < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm is rethrown unchecked, so callers need no checked-exception
            // handling.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        return null != context
                && PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
    }
}
