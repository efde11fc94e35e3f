/*
 * Hashes a string with SHA-256 and returns the digest as lowercase hexadecimal text.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            // Masking maps a negative byte into 0–255, and values below 16 get a leading zero so
            // each byte is two digits, e.g. 0x0A becomes "0a".
            int val = v & 0x00FF;
            if (val < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toString(val, 16));
        }
        return sb.toString();
    }

    /**
     * Bytes come from the platform default charset; null is returned if SHA-256 is unavailable.
     */
    public static String sha256(String val) {
        String result = null;
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(val.getBytes());
            result = toHex(hash.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("UrlUtil", "getDigest NoSuchAlgorithmException", e);
        }
        return result;
    }


}
