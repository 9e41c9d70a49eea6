/*
 * Derives AES keys of a standard length and decrypts data with the JDK Cipher API. adjustKeySize
 * maps any requested bit count to 128, 192 or 256 bits, then truncates or pads the key bytes to
 * that length. decrypt uses doCipher's default mode, which is ECB and needs no IV.
 */
package com.netease.neliveplayer.proxy.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Rounds down to the nearest AES size, with a floor of 128: 100 gives 128, 200 gives 192, and
     * 300 gives 256.
     */
    private static long getAesKeySize(long keyBits) {
        if (keyBits < 256) {
            if (keyBits >= 192) {
                return 192;
            } else {
                return 128;
            }
        } else {
            return 256;
        }
    }

    /**
     * Always returns a new array. A key longer than the target is cut to its first bytes, and a
     * shorter one is padded with repeating ASCII digits. For example, keyBits 200 needs 24 bytes,
     * so a 20-byte key gets '0','1','2','3' appended.
     */
    public static byte[] adjustKeySize(byte[] keyData, long keyBits) {
        long keySize = getAesKeySize(keyBits);
        byte[] keys;
        keySize /= 8;

        if (keySize == keyData.length) {
            keys = keyData.clone();
        } else if (keySize < keyData.length) {
            keys = Arrays.copyOfRange(keyData, 0, (int) keySize);
        } else {
            keys = new byte[(int) keySize];

            for (int i = 0; i < keyData.length; ++i) {
                keys[i] = keyData[i];
            }

            for (int i = keyData.length; i < keys.length; ++i) {
                keys[i] = (byte) (((i - keyData.length) % 10 + '0') & 0xFF);
            }
        }

        return keys;
    }

    /**
     * A null algorithm falls back to AES/ECB/PKCS5Padding. The ECB check ignores case, and any
     * other mode needs a non-null iv or the call throws before init.
     */
    private static byte[] doCipher(byte[] data, byte[] key, byte[] iv, String algorithm, int opmode) throws Exception {
        if (algorithm == null) {
            algorithm = "AES/ECB/PKCS5Padding";
        }
        String upperCaseAlgorithm = algorithm.toUpperCase();
        Cipher cipher = Cipher.getInstance(algorithm);
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        if (upperCaseAlgorithm.contains("ECB")) {
            cipher.init(opmode, sks);
        } else {
            if (iv == null) {
                throw new Exception(algorithm + " requires iv");
            }
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            cipher.init(opmode, sks, ivParam);
        }
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return doCipher(data, key, null, null, Cipher.DECRYPT_MODE);
    }


}
