package com.torrotro.deployit.core;

/**
 * A secret string value: toString gives the text for use, the public-facing value is masked.
 */
public class EncryptedStringValue extends StringValue {
    public static final String MASK = "********";

    public EncryptedStringValue(String value) {
        super(value);
    }

    @Override
    public String toPublicFacingValue() {
        return MASK;
    }
}
