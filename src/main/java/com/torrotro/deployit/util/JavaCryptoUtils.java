package com.torrotro.deployit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/** Digests of the JDK's providers. */
public final class JavaCryptoUtils {
    private JavaCryptoUtils() {
    }

    /** A new SHA-1 digest; every JDK has one. */
    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Completes the digest and gives it as lower-case hex. */
    public static String digest(MessageDigest digest) {
        return Hex.encodeHexString(digest.digest());
    }
}
