package com.torrotro.deployit.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts the passwords the server stores with the repository key: AES/CBC with a random IV.
 * The stored form is "{b64}" followed by the Base64 of the IV and the cipher text, so equal
 * passwords encrypt to different strings.
 */
public class PasswordEncrypter {
    public static final String PREFIX = "{b64}";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile PasswordEncrypter instance;

    private final SecretKey key;

    public PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    /**
     * Sets the process-wide encrypter, and the key SecretKeyHolder gives to the configuration loader; it
     * must run before any password is read or written.
     */
    public static void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
        com.torrotro.deployit.security.SecretKeyHolder.init(key);
    }

    public static PasswordEncrypter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PasswordEncrypter not yet initialized with the password encryption key");
        }
        return instance;
    }

    /** Rejects null and any text that starts like the prefix, which would read as encrypted. */
    public String encrypt(String plaintext) {
        if (plaintext == null || plaintext.startsWith(PREFIX.substring(0, 4))) {
            throw new IllegalArgumentException(plaintext == null ? "The password is null" : "The password contains the illegal sequence " + PREFIX);
        }
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the password.", e);
        }
    }

    public String decrypt(String encryptedText) {
        if (encryptedText == null || !encryptedText.startsWith(PREFIX)) {
            throw new IllegalArgumentException("The password should be Base64 encoded");
        }
        try {
            return doDecrypt(encryptedText);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt the password.", e);
        }
    }

    /**
     * True for text in the stored form that this key decrypts. Text in the stored form that does
     * not decrypt is an error, not plain text.
     */
    public boolean isEncrypted(String text) {
        if (!isEncoded(text)) {
            return false;
        }
        try {
            doDecrypt(text);
            return true;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt Base64 encoded password");
        }
    }

    /** Like isEncrypted, but a value that does not decrypt gives false. */
    public boolean isEncodedAndDecryptable(String text) {
        try {
            return isEncoded(text) && doDecrypt(text) != null;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Already encrypted text is returned as it is. */
    public String ensureEncrypted(String text) {
        return isEncrypted(text) ? text : encrypt(text);
    }

    /** Plain text is returned as it is. */
    public String ensureDecrypted(String text) {
        return isEncrypted(text) ? decrypt(text) : text;
    }

    private boolean isEncoded(String text) {
        try {
            return text != null && text.startsWith(PREFIX) && Base64.getDecoder().decode(text.substring(PREFIX.length())).length > 16;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String doDecrypt(String text) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
        if (all.length <= 16) {
            throw new GeneralSecurityException("Too short for an encrypted password");
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }
}
