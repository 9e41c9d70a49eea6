/*
 * Stand-in for the NetEase live player SDK's KeyDecryptor (the SDK is not served): recovers a
 * media key from the transfer key that the key server sends, undoing a scramble keyed by the
 * request's nonce and time with the SDK's own EncryptUtil steps (shift back by the time, then
 * XOR with the nonce).
 */
package com.netease.neliveplayer.proxy.b;

import com.netease.neliveplayer.proxy.crypto.EncryptUtil;

public class KeyDecryptor {

    public byte[] decrypt(byte[] data, byte[] nonce, long time) {
        byte[] key = data.clone();
        EncryptUtil.shiftBytes(key, time, false);
        EncryptUtil.xorBytes(key, nonce);
        return key;
    }
}
