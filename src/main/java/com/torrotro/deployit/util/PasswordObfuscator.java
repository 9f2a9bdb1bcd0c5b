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

public class PasswordObfuscator {

    /**
     * Key for AES 128 (should be 16 bytes or 128 bits)
     */
    private static final byte[] KEY_BYTES = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * an AES cipher is only as strong as the key size is (obviously this class is only as safe as the key is safe and there is no easy answer for that).
     */
    private static final SecretKeySpec AES_KEY = new SecretKeySpec(KEY_BYTES, "AES");

    /**
     * When encrypting we first encrypt and then Base64 encode. As encryption can generate characters that are not supported in strings and e.g.
     * web pages we encode it using Base64 before putting it in a string.
     */
    private static final Base64Coder BASE_64_CODER = new Base64Coder();

    public static boolean isEncoded(String password) {
        try {
            BASE_64_CODER.decode(password.getBytes());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
    
    public static boolean isEncrypted(String password) {
    	boolean result = false;
    	if (isEncoded(password)) {
            byte[] decodedBytes = BASE_64_CODER.decode(password.getBytes()) ;
            try {
	            Cipher aesCipher = getCipher(Cipher.DECRYPT_MODE);
	            aesCipher.doFinal(decodedBytes);
	            result = true;
            } catch (BadPaddingException bpe) {
            	result = false;
            } catch (IllegalBlockSizeException ibse) {
            	result = false;
            } catch (GeneralSecurityException gse) {
            	throw new IllegalStateException("Could not decrypt Base64 encoded password");
            } 
    	}
    	return result;
    }

    /**
     * @param password the plain text password
     * @return an AES 128 bit version of this password
     */
    public static String encrypt(String password) {
        Checks.checkArgument(password != null, "The password is null");
        Checks.checkArgument(!password.startsWith(BASE_64_CODER.identifier()), "The password contains the illegal sequence " + BASE_64_CODER.identifier());
        try {
            Cipher aesCipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] encodedBytes = aesCipher.doFinal(password.getBytes());
            return new String(BASE_64_CODER.encode(encodedBytes));
            
        } catch (GeneralSecurityException gse) {
            throw new DeployitException("Could not encrypt the password using AES 128");
        } 
    }
    
    /**
     * @param maybeEncrypted possibly encrypted password
     * @return the password; encrypted if not yet encrypted; untouched if already encrypted
     */
    public static String ensureEncrypted(String maybeEncrypted) {
        String result = maybeEncrypted;
    	if (!isEncrypted(maybeEncrypted)) {
            result = encrypt(maybeEncrypted);
        }
        return result;    	
    }

    public static String decrypt(String password) {
        Checks.checkArgument(password != null, "The password is null");
        Checks.checkArgument(password.startsWith(BASE_64_CODER.identifier()), "The password should be Base64 encoded");
        try {
            Cipher aesCipher = getCipher(Cipher.DECRYPT_MODE);
            byte[] encodedBytes = aesCipher.doFinal(BASE_64_CODER.decode(password.getBytes()));
            return new String(encodedBytes);
        } catch (GeneralSecurityException gse) {
            throw new DeployitException("Could not decrypt the password using AES 128");
        } 
    }
    
    /**
     * @param maybeDecrypted possibly decrypted password
     * @return the password; decrypted if encrypted; untouched if already decrypted
     */
    public static String ensureDecrypted(String maybeDecrypted) {
        String result = maybeDecrypted;
    	if (isEncrypted(maybeDecrypted)) {
            result = decrypt(maybeDecrypted);
        }
        return result;    	
    }
    
	private static Cipher getCipher(int mode) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// "AES" is an alias for "AES/ECB/PKCS5Padding"
		Cipher aesCipher = Cipher.getInstance("AES");
		aesCipher.init(mode, AES_KEY);
		return aesCipher;
	}
}
