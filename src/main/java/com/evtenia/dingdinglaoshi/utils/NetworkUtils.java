/*
 * Answers connectivity questions from the active network that the system connectivity service
 * reports, and URL-encodes request values as UTF-8.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network, or one that is not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only when the active, connected network is Wi-Fi, so a connected mobile network
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** UTF-8 URL encoding of a request value (the OCR text). */
    public static String encodeParam(String value) {
        if (value == null) {
            // A null value is encoded as an empty string.
            return "";
        }
        try {
            // URLEncoder uses form encoding, so a space becomes '+': "a b" gives "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service yields null, which both checks treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
