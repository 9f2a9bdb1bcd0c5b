package com.torrotro.deployit.util;

import java.io.File;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The password encryption key of the server. */
public final class DeployitKeys {
    /** A fixed key for test and satellite contexts that have no repository key store. */
    public static final SecretKey DEFAULT_PASSWORD_ENCRYPTION_KEY = new SecretKeySpec(new byte[16], "AES");

    private DeployitKeys() {
    }

    /**
     * Reads the key from the repository key store in conf/, creating the store with a random key
     * (secured by this password) on first use.
     */
    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) {
        File conf = new File("conf");
        if (!new File(conf, DeployitKeyStore.FILE_NAME).exists()) {
            DeployitKeyStore.generateRandomKeyStore(conf, keyStorePassword);
        }
        return DeployitKeyStore.load(conf, keyStorePassword);
    }
}
