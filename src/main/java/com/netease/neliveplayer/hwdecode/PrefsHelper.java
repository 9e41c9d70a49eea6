/*
 * Static helpers that read and write one private preferences file used to cache the
 * hardware-decode answer between launches. A null context makes a getter return a fixed value,
 * false or -1, instead of the given default, and makes a setter do nothing. Each setter opens its
 * own editor and commits one key at once.
 */
package com.netease.neliveplayer.hwdecode;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // With a null context false is returned, whatever defaultValue is.
        boolean result = false;
        if (null != context) {
            SharedPreferences pref = context.getSharedPreferences("ksy_white_list",
                    Context.MODE_PRIVATE);
            if (null != pref) {
                result = pref.getBoolean(key, defaultValue);
            }
        }
        return result;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        // With a null context -1 is returned, which init's positive-value check treats as no
        // cached data.
        long result = -1;
        if (null != context) {
            SharedPreferences pref = context.getSharedPreferences("ksy_white_list",
                    Context.MODE_PRIVATE);
            if (null != pref) {
                result = pref.getLong(key, defaultValue);
            }
        }
        return result;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (null != context) {
            SharedPreferences pref = context.getSharedPreferences("ksy_white_list",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously, and parseResponse calls several setters in a row, so
            // each key is committed separately.
            editor.commit();
        }
    }

    public static void putLong(Context context, String key, long value) {
        if (null != context) {
            SharedPreferences pref = context.getSharedPreferences("ksy_white_list",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, value);
            // Same single-key synchronous commit as putBoolean; a null context silently skips the
            // write.
            editor.commit();
        }
    }

    public static void putString(Context context, String key, String value) {
        if (null != context) {
            SharedPreferences pref = context.getSharedPreferences("ksy_white_list",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            // The decoder names stored through this method are written only when they are
            // non-empty.
            editor.commit();
        }
    }
}
