/*
 * Wraps a non-null secret key and hands out ready-initialised Cipher objects for encryption or
 * decryption, built either from the key's own algorithm or from a caller-given transformation and
 * IV. It also gives a hex fingerprint of the key. A process-wide holder is set with init, cleared
 * with reset and read with get, which fails its state check until init has run. Instances built
 * directly with the constructor are independent of that shared one.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.overthere.util.OverthereUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Hex;

public class SecretKeyHolder {

    /**
     * Shared holder for init, reset and get. The AtomicReference makes a value set by one thread
     * visible to get on other threads.
     */
    private final static AtomicReference<com.torrotro.deployit.security.SecretKeyHolder> instance = new AtomicReference<>();
    private final SecretKey secretKey;

    public static void init(SecretKey key) {
        instance.set(new com.torrotro.deployit.security.SecretKeyHolder(key));
    }

    public static void reset() {
        instance.set(null);
    }

    public static com.torrotro.deployit.security.SecretKeyHolder get() {
        com.torrotro.deployit.security.SecretKeyHolder encryptionKeyHolder = instance.get();
        OverthereUtils.checkState(encryptionKeyHolder != null, "EncryptionKeyHolder not yet set, please construct one.");
        return encryptionKeyHolder;
    }

    public SecretKeyHolder(SecretKey secretKey) {
        Checks.checkNotNull(secretKey, "secretKey cannot be null");
        this.secretKey = secretKey;
    }

    public String getKeyFingerprint() {
        // Digests the key's encoded bytes and hex-encodes them, two lowercase characters per byte,
        // so a 20-byte digest would give 40 characters.
        byte[] bytes = JavaCryptoUtils.getSha1().digest(secretKey.getEncoded());
        return Hex.encodeHexString(bytes);
    }

    public Cipher getEncryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        return getCipher(Cipher.ENCRYPT_MODE);
    }

    public Cipher getDecryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        return getCipher(Cipher.DECRYPT_MODE);
    }

    private Cipher getCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // A new Cipher is created and initialised on every call, so callers never share cipher
        // state. The transformation is just the key's algorithm name, which leaves mode and
        // padding to the provider's defaults.
        Cipher aes = Cipher.getInstance(secretKey.getAlgorithm());
        aes.init(mode, secretKey);
        return aes;
    }

    public Cipher getEncryption(String transformation, IvParameterSpec ivParameterSpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        return getCipher(transformation, Cipher.ENCRYPT_MODE, ivParameterSpec);
    }

    public Cipher getDecryption(String transformation, IvParameterSpec ivParameterSpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        return getCipher(transformation, Cipher.DECRYPT_MODE, ivParameterSpec);
    }

    private Cipher getCipher(String transformation, int mode, IvParameterSpec ivParameterSpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The transformation must fit the key's algorithm, and the IV length must match the
        // cipher's block size (16 bytes for AES). Otherwise init throws InvalidKeyException or
        // InvalidAlgorithmParameterException.
        Cipher aes = Cipher.getInstance(transformation);
        aes.init(mode, secretKey, ivParameterSpec);
        return aes;
    }
}
