package com.torrotro.deployit.conversion;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with the prefix that marks AES/CBC-encrypted passwords (IV first), so they are told apart from the
 * older {@link Base64Coder} ones.
 */
public class AESCoder implements Coder {
    public static final String IDENTIFIER = "{aes}";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public byte[] encode(byte[] bytes) {
        return (IDENTIFIER + Base64.getEncoder().encodeToString(bytes)).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] decode(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (!s.startsWith(IDENTIFIER)) {
            throw new IllegalArgumentException("Not encoded with " + IDENTIFIER);
        }
        return Base64.getDecoder().decode(s.substring(IDENTIFIER.length()));
    }
}
