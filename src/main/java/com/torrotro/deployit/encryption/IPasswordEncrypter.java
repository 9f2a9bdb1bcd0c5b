package com.torrotro.deployit.encryption;

/**
 * Encrypts and decrypts stored passwords; encrypted text starts with the encrypter's prefix.
 */
public interface IPasswordEncrypter {
    String encrypt(String plaintext);

    String decrypt(String encryptedText);

    boolean isEncrypted(String text);

    String ensureEncrypted(String text);

    String ensureDecrypted(String text);

    String prefix();

    String getKeyFingerprint();
}
