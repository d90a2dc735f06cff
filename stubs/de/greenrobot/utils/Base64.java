/*
 * Stand-in for greenrobot's Base64 helper, which no registry serves: the two members that the
 * project calls, handed on to java.util.Base64.
 */
package de.greenrobot.utils;

import java.io.IOException;

public class Base64 {
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String encoded) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64: " + e.getMessage(), e);
        }
    }
}
