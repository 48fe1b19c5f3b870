package com.dorrevik.common.crypto;

import java.util.Arrays;

public class Base64 {
    /** Standard Base64, with padding and no line breaks, of len bytes of source from off. */
    public static String encodeBytes(byte[] source, int off, int len) {
        // Past the end of source, copyOfRange pads with zero bytes, which are encoded too rather
        // than rejected.
        return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(source, off, off + len));
    }
}
