package com.torrotro.deployit.util;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.conversion.Base64Coder;
import com.torrotro.deployit.exception.DeployitException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides basic obfuscation and validation for plaintext passwords.
 */
public class PasswordObfuscator {

    // 128-bit AES key
    private static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final SecretKeySpec AES_KEY = new SecretKeySpec(KEY_BYTES, "AES");

    private static final Base64Coder BASE_64_CODER = new Base64Coder();


    /**
     * @return <code>true</code> if the provided password is Base64 encoded; <code>false</code> otherwise.
     */
    public static boolean isEncoded(String password) {
        try {
            BASE_64_CODER.decode(password.getBytes());
            return true;
        } catch (RuntimeException re) {
            return false;
        }
    }

    /**
     * @return <code>true</code> if the provided password is encrypted; <code>false</code> otherwise.
     * Note that this method decrypts the provided password, so it is not very efficient. In addition,
     * this method makes it possible to check if a decrypted password is encrypted, so the result is no
     * completely reliable.
     */
    public static boolean isEncrypted(final String password) {
        if (isEncoded(password)) {
            byte[] decode = BASE_64_CODER.decode(password.getBytes());
            try {
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
                cipher.doFinal(decode);
                return true;
            } catch (BadPaddingException e) {
                return false;
            } catch (IllegalBlockSizeException e) {
                return false;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not decrypt Base64 encoded password");
            }
        } else {
            return false;
        }
    }

    /**
     * Obfuscates the provided password.
     *
     * @param password the plaintext password.
     * @return the obfuscated password.
     */
    public static String encrypt(String password) {
        Checks.checkArgument(password != null, "The password is null");
        Checks.checkArgument(!password.startsWith(BASE_64_CODER.identifier()), "The password contains the illegal sequence " + BASE_64_CODER.identifier());
        try {
            Cipher aes = getCipher(Cipher.ENCRYPT_MODE);
            return new String(BASE_64_CODER.encode(aes.doFinal(password.getBytes())));
        } catch (GeneralSecurityException gse) {
            throw new DeployitException("Could not encrypt the password using AES 128");
        }
    }

    /**
     * Ensures the provided password is encrypted. If the password is already encrypted, it is returned as is.
     * Else, it gets encrypted and returned.
     */
    public static String ensureEncrypted(final String password){
        if(isEncrypted(password)){
            return password;
        } else {
            return encrypt(password);
        }
    }

    /**
     * Decrypts the provided encrypted password.
     *
     * @param encryptedPassword the obfuscated or encrypted password.
     * @return the plaintext password.
     */
    public static String decrypt(String encryptedPassword) {
        Checks.checkArgument(encryptedPassword != null, "The password is null");
        Checks.checkArgument(encryptedPassword.startsWith(BASE_64_CODER.identifier()), "The password should be Base64 encoded");
        try {
            Cipher aes = getCipher(Cipher.DECRYPT_MODE);
            return new String(aes.doFinal(BASE_64_CODER.decode(encryptedPassword.getBytes())));
        } catch (GeneralSecurityException gse) {
            throw new DeployitException("Could not decrypt the password using AES 128");
        }
    }

    /**
     * Ensures the provided password is decrypted. If the password is encrypted, it is decrypted and returned.
     * Else, it is returned as is.
     */
    public static String ensureDecrypted(final String password){
        if(isEncrypted(password)){
            return decrypt(password);
        } else {
            return password;
        }
    }

    private static Cipher getCipher(int encryptMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher aes = Cipher.getInstance("AES");
        aes.init(encryptMode, AES_KEY);
        return aes;
    }

}
