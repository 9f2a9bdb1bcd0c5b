package com.torrotro.deployit.encryption;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.conversion.Coder;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.security.SecretKeyHolder;

import java.security.GeneralSecurityException;

/**
 * Subclass constructors must assign coder, because every public method here dereferences it.
 */
abstract class PasswordEncrypterBase {
    protected Coder coder = null;

    protected final SecretKeyHolder encryptionKeyHolder;

    protected PasswordEncrypterBase(SecretKeyHolder encryptionKeyHolder) {
        this.encryptionKeyHolder = encryptionKeyHolder;
    }

    public String getKeyFingerprint() {
        return encryptionKeyHolder.getKeyFingerprint();
    }

    /**
     * Decrypts the Base64 encoded, encrypted text
     *
     * @param encryptedText the Base64 encoded, encrypted text
     * @return the decrypted text
     * @throws IllegalArgumentException in case text does not start with the coder identifier or <code>text</code> is <code>null</code>
     */
    public String decrypt(String encryptedText) {
        Checks.checkArgument(encryptedText != null, "The password is null");
        // The checks run before decoding. A GeneralSecurityException is rethrown as
        // DeployitException without its cause.
        Checks.checkArgument(encryptedText.startsWith(coder.identifier()),
                "The password should be Base64 encoded");

        try {
            return doDecodeAndDecrypt(encryptedText);
        } catch (GeneralSecurityException e) {
            throw new DeployitException("Could not decrypt the password.");
        }
    }

    /**
     * Returns whether or not given value is Base64 encoded.
     *
     * @param text the text
     * @return true if it is Base64 encoded <code>false</code> otherwise
     */
    public boolean isEncoded(String text) {
        try {
            // Any RuntimeException from decode counts as "not encoded". A null text also fails
            // inside the try, so it returns false.
            coder.decode(text.getBytes());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Ensures that if value already is Base64 encoded it is returned decrypted otherwise the value is returned as is.
     *
     * @param text the Base64 encoded value or unoded value
     * @return decrypted value if value is Base64 encoded otherwise same value
     */
    public String ensureDecrypted(String text) {
        // isEncrypted can throw IllegalStateException when text decodes but will not decrypt, and
        // that exception propagates. A null text is returned unchanged.
        if (isEncrypted(text)) {
            return decrypt(text);
        } else {
            return text;
        }
    }

    /**
     * Ensures that if value is already Base64 encoded it is returned as is otherwise the value is encrypted
     * and returned as B64.
     *
     * @param text the Base64 encoded value or unoded value
     * @return encrypted value if value is not Base64 encoded otherwise same value
     */
    public String ensureEncrypted(String text) {
        // A null text is not encrypted, so it reaches encrypt and fails with
        // IllegalArgumentException.
        if (isEncrypted(text)) {
            return text;
        } else {
            return encrypt(text);
        }
    }

    /**
     * Returns whether or not given value is Base64 encoded and decryptable.
     *
     * @param text the text
     * @return true if it is Base64 encoded and decryptable, <code>false</code> otherwise
     * @throws IllegalStateException in the case text cannot be decrypted, but is b64 encoded
     */
    public boolean isEncrypted(String text) {
        if (isEncoded(text)) {
            try {
                // The text is decrypted only to test it, and the result is discarded. Runtime
                // failures from the subclass are not caught here.
                doDecodeAndDecrypt(text);
                return true;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not decrypt Base64 encoded password");
            }
        }
        return false;
    }

    /**
     * Checks whether the string is b64 encodable and decryptable. Does not throw exceptions.
     * 
     */
    public boolean isEncodedAndDecryptable(String text) {
        // Same test as isEncrypted, but a failed decryption gives false instead of
        // IllegalStateException.
        if (!isEncoded(text)) {
            return false;
        }
        try {
            doDecodeAndDecrypt(text);
        } catch (GeneralSecurityException e) {
            return false;
        }
        return true;
    }

    /**
     * Encrypts given plaintext and returns the Base64 encoded encrypted text prefixed with the coder identifier
     *
     * @param plaintext the plaintext to encrypt
     * @return the Base64 encoded encrypted plaintext prefixed with the coder identifier
     * @throws IllegalArgumentException in case plaintext starts with the coder identifier's first four characters or
     * plaintext is <code>null</code>
     */
    public String encrypt(String plaintext) {
        Checks.checkArgument(plaintext != null, "The password is null");
        // Only the first four characters of the identifier are compared, so any plaintext starting
        // with them is rejected. The identifier must be at least four characters long, or
        // substring throws.
        Checks.checkArgument(!plaintext.startsWith(coder.identifier().substring(0, 4)),
                 "The password contains the illegal sequence " + coder.identifier());

        try {
            return doEncrypt(plaintext);
        } catch (GeneralSecurityException e) {
            throw new DeployitException("Could not encrypt the password.");
        }

    }

    /**
     * Returns the prefix associated to the password encrypter.
     */
    public String prefix() {
        return coder.identifier();
    }

    public abstract String doEncrypt(String plaintext) throws GeneralSecurityException;

    /**
     * Receives the whole text, including the identifier prefix checked in decrypt.
     */
    public abstract String doDecodeAndDecrypt(String text) throws GeneralSecurityException;
}
