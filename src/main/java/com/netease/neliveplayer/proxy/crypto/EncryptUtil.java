/*
 * Provides in-place byte transforms that change the caller's array: a repeating-key XOR and a
 * rotation. It also wraps Android Base64 decoding with default flags.
 */
package com.netease.neliveplayer.proxy.crypto;

import android.util.Base64;

import com.netease.neliveplayer.util.log.LogUtil;

public class EncryptUtil {

    private static void reverseBytes(byte[] data, int sIdx, int eIdx) {
        for (int i = sIdx, j = eIdx; i < j; ++i, --j) {
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;
        }
    }

    public static byte[] base64Decode(String data) throws Exception {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Key byte i % keyLength is XORed into data[i], so the key repeats across the data. An empty
     * key leaves the data unchanged, and applying the same key twice restores the original.
     */
    public static void xorBytes(byte[] data, byte[] userKey) {
        LogUtil.info("NEEncrypt", "xor-srcLen = " + data.length);
        if (userKey.length != 0) {
            for (int i = 0; i < data.length; ++i) {
                int xorLen = i % userKey.length;
                data[i] = (byte) ((data[i] ^ userKey[xorLen]) & 0xFF);
            }
        }
    }

    /**
     * Rotates left by offset % length when flag is true, and rotates right otherwise. For example,
     * [a,b,c,d,e] with offset 7 and flag true gives offsetInt 2 and the result [c,d,e,a,b]. A zero
     * or negative offset, an empty array, or an offset that is a multiple of the length leaves the
     * data unchanged.
     */
    public static void shiftBytes(byte[] data, long offset, boolean flag) {
        LogUtil.info("NEEncrypt", "shift-srcLen = " + data.length);

        if (data.length != 0 && offset > 0) {
            int offsetInt = (int) (offset % data.length);
            if (!flag) {
                offsetInt = data.length - offsetInt;
            }
            if (offsetInt != 0) {
                // rotate by reversing both parts, then the whole array
                reverseBytes(data, 0, offsetInt - 1);
                reverseBytes(data, offsetInt, data.length - 1);
                reverseBytes(data, 0, data.length - 1);
            }
        }
    }

}
