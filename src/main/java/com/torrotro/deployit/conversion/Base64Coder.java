/*
 * Turns bytes into Base64 text prefixed with the {b64} tag and reverses that, so StringCoder can
 * tell encoded values from plain ones by the prefix.
 */
package com.torrotro.deployit.conversion;

import org.apache.commons.codec.binary.Base64;

public class Base64Coder implements Coder {
    public static final String IDENTIFIER = "{b64}";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public byte[] decode(byte[] bytes) {
        String s = new String(bytes);
        if (s.startsWith(IDENTIFIER)) {
            // The tag is stripped before decoding; input without the tag throws, which StringCoder
            // avoids by checking the prefix first.
            return Base64.decodeBase64(s.substring(IDENTIFIER.length()).getBytes());
        }
        throw new RuntimeException("byte[] was not encoded with " + IDENTIFIER + " unable to decode!");
    }

    @Override
    public byte[] encode(byte[] bytes) {
        // The bytes of "ab" become "{b64}YWI="; conversions to and from text use the platform
        // default charset.
        StringBuffer result = new StringBuffer();
        result.append(IDENTIFIER).append(new String(Base64.encodeBase64(bytes)));
        return result.toString().getBytes();
    }
}
