package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The repository key store: a JCEKS file holding the AES key that encrypts the stored passwords.
 * A null password counts as the empty one, so a store without a password opens without a prompt.
 */
public final class DeployitKeyStore {
    static final String FILE_NAME = "repository-keystore.jceks";
    private static final String ALIAS = "deployit-passwordkey";
    private static volatile SecretKey passwordEncryptionKey;
    private static volatile String password;

    private DeployitKeyStore() {
    }

    /** Replaces the store in the folder with one holding a new random 128-bit AES key. */
    public static void generateRandomKeyStore(File folder, String password) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            KeyStore store = KeyStore.getInstance("JCEKS");
            store.load(null, null);
            store.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(chars(password)));
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(folder, FILE_NAME))) {
                store.store(out, chars(password));
            }
            passwordEncryptionKey = key;
            DeployitKeyStore.password = password;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Cannot create the repository key store in " + folder, e);
        }
    }

    /** Reads the key from the store in the folder; a wrong password fails. */
    public static SecretKey load(File folder, String password) {
        try (InputStream in = new FileInputStream(new File(folder, FILE_NAME))) {
            KeyStore store = KeyStore.getInstance("JCEKS");
            store.load(in, chars(password));
            passwordEncryptionKey = (SecretKey) store.getKey(ALIAS, chars(password));
            DeployitKeyStore.password = password;
            return passwordEncryptionKey;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Cannot open the repository key store in " + folder + ": wrong password or damaged file", e);
        }
    }

    /** The key last generated or loaded. */
    public static SecretKey getPasswordEncryptionKey() {
        return passwordEncryptionKey;
    }

    /** The password the store was last generated or opened with in this process. */
    static String getPassword() {
        return password;
    }

    private static char[] chars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}
