/*
 * Encrypts and decrypts passwords with a cipher built from the key's own algorithm name and no IV,
 * encoding the result with a Base64Coder. The input checks and public entry points come from
 * PasswordEncrypterBase.
 */
package com.torrotro.deployit.encryption;

import com.torrotro.deployit.conversion.Base64Coder;
import com.torrotro.deployit.security.SecretKeyHolder;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class LegacyPasswordEncrypter extends PasswordEncrypterBase implements IPasswordEncrypter {

    public LegacyPasswordEncrypter(SecretKeyHolder encryptionKeyHolder) {
        super(encryptionKeyHolder);
        this.coder = new Base64Coder();
    }

    public LegacyPasswordEncrypter(SecretKey passwordEncryptionKey) {
        this(new SecretKeyHolder(passwordEncryptionKey));
    }

    @Override 
    public String doEncrypt(String plaintext) throws GeneralSecurityException {
        Cipher aes = encryptionKeyHolder.getEncryption();
        // getBytes and new String use the JVM's default charset, unlike the UTF-8 used by the AES
        // variant. Non-ASCII passwords round-trip only when the default charset is the same.
        return new String(coder.encode(aes.doFinal(plaintext.getBytes())));
    }

    @Override
    public String doDecodeAndDecrypt(String text) throws GeneralSecurityException {
        Cipher aes = encryptionKeyHolder.getDecryption();
        return new String(aes.doFinal(coder.decode(text.getBytes())));
    }

}
