// Stand-in for com.torrotro.xlplatform.utils.SecureRandomHolder of the maker's xl-platform library:
// one shared SecureRandom for salts, IVs and tokens.
package com.torrotro.xlplatform.utils;

import java.security.SecureRandom;

public final class SecureRandomHolder {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureRandomHolder() {
    }

    public static void nextBytes(byte[] bytes) {
        RANDOM.nextBytes(bytes);
    }

    public static byte[] getRandomByteArray(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
