package com.torrotro.deployit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Digest helpers: a SHA-1 digest and the lower-case hex text of a finished digest.
 */
public final class JavaCryptoUtils {
    private JavaCryptoUtils() {
    }

    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    public static String digest(MessageDigest digest) {
        return Hex.encodeHexString(digest.digest());
    }
}
