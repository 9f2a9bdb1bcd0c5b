/*
 * Encrypts and decrypts passwords with AES in CBC mode, using the key in a SecretKeyHolder and the
 * encoding of an AESCoder. Each encryption draws a fresh 16-byte random IV, puts it in front of
 * the ciphertext and encodes the whole array. Decryption decodes the text, splits the IV off the
 * front and reverses the cipher.
 */
package com.torrotro.deployit.encryption;

import com.torrotro.deployit.conversion.AESCoder;
import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.xlplatform.utils.SecureRandomHolder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.ArrayUtils;

public class AESPasswordEncrypter extends PasswordEncrypterBase implements IPasswordEncrypter {
    private static final int AES_BLOCK_SIZE = 16; // 16 bytes or 128 bits
    private static final int IV_LENGTH = AES_BLOCK_SIZE;
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5PADDING";

    public AESPasswordEncrypter(SecretKeyHolder encryptionKeyHolder) {
        super(encryptionKeyHolder);
        this.coder = new AESCoder();
    }

    public AESPasswordEncrypter(SecretKey passwordEncryptionKey) {
        this(new SecretKeyHolder(passwordEncryptionKey));
    }

    @Override
    public String doEncrypt(String plaintext) throws GeneralSecurityException {
        byte[] iv = getRandomIV();
        Cipher aes = encryptionKeyHolder.getEncryption(CIPHER_TRANSFORMATION, new IvParameterSpec(iv));
        // The output layout is IV then ciphertext. PKCS5 padding always adds 1 to 16 bytes, so a
        // 5-byte password gives 16 bytes of ciphertext and 32 bytes before encoding, and a 16-byte
        // password gives 48.
        byte[] concat = ArrayUtils.addAll(iv, aes.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));

        return new String(coder.encode(concat), StandardCharsets.UTF_8);
    }

    @Override
    public String doDecodeAndDecrypt(String text) throws GeneralSecurityException {
        byte[] decoded = coder.decode(text.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes must be the IV written by doEncrypt. If the decoded input is shorter
        // than 16 bytes, copyOfRange throws IllegalArgumentException rather than a
        // GeneralSecurityException.
        byte[] iv = Arrays.copyOf(decoded, IV_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(decoded, IV_LENGTH, decoded.length);

        Cipher aes = encryptionKeyHolder.getDecryption(CIPHER_TRANSFORMATION, new IvParameterSpec(iv));
        return new String(aes.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    protected byte[] getRandomIV() {
        return SecureRandomHolder.getRandomByteArray(IV_LENGTH);
    }
}
