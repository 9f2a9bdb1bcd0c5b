package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.function.Function;

/** Turns the values of the string views into the text that is stored. */
public final class StringValueConverter {
    private StringValueConverter() {
    }

    /** A secret value is stored encrypted, any other as its text. */
    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter) {
        return v -> v == null ? null : v instanceof EncryptedStringValue ? passwordEncrypter.ensureEncrypted(v.toString()) : v.toString();
    }
}
