package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

/** Stored strings to StringValues and back: encrypted text becomes an EncryptedStringValue holding the plain text. */
public class StringValueConverter {
    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public StringValue convert(String value) {
        return convert(value, false);
    }

    /** With encrypt, the value is a secret even when it is stored in plain text. */
    public StringValue convert(String value, boolean encrypt) {
        if (value != null && (encrypt || passwordEncrypter.isEncrypted(value))) {
            return new EncryptedStringValue(passwordEncrypter.ensureDecrypted(value));
        }
        return new StringValue(value);
    }

    /** The text to store: with encrypt, secret values are written encrypted, otherwise in plain text. */
    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter, boolean encrypt) {
        return v -> v instanceof EncryptedStringValue && encrypt ? passwordEncrypter.ensureEncrypted(v.toString()) : v.toString();
    }
}
