/*
 * Wraps a JDK digest so that text can be hashed straight to a hex string. getInstance picks the
 * algorithm, and getDigest encodes the text as UTF-8, hashes it and hex-formats the result.
 */
package com.dorrevik.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class MessageDigest {
    /**
     * Each call to digest() resets this instance, so it can be reused, but two threads must not
     * use it at once.
     */
    private final java.security.MessageDigest digest;

    private MessageDigest(java.security.MessageDigest digest) {
        this.digest = digest;
    }

    public static MessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new MessageDigest(java.security.MessageDigest.getInstance(algorithm));
    }

    /** The digest of the text's UTF-8 bytes as lower-case hex; shared instances, so synchronized. */
    public synchronized String getDigest(String text) {
        byte[] bytes;
        try {
            bytes = digest.digest(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The runtime always supports UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        StringBuffer hex = new StringBuffer();
        for (byte b : bytes) {
            // Masking with 0xf drops sign extension, so byte 0xA5 (-91) gives high nibble 10,
            // written 'a', and low nibble 5, giving "a5".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
