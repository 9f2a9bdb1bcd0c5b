package com.torrotro.deployit.util;

import com.torrotro.deployit.setup.SetupHelperMethods;

import java.io.File;
import java.util.Arrays;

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
     * (secured by this password) on first use. Without a password it tries the empty one, then the one
     * this process last opened the store with (setup's new one, or the one asked for at this start), and
     * then asks for it on the console.
     */
    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) {
        File conf = new File("conf");
        if (!new File(conf, DeployitKeyStore.FILE_NAME).exists()) {
            DeployitKeyStore.generateRandomKeyStore(conf, keyStorePassword);
        }
        if (keyStorePassword != null) {
            return DeployitKeyStore.load(conf, keyStorePassword);
        }
        for (String known : Arrays.asList("", DeployitKeyStore.getPassword())) {
            try {
                return DeployitKeyStore.load(conf, known);
            } catch (DeployitKeyStoreException e) {
                // not this one
            }
        }
        try {
            return DeployitKeyStore.load(conf, SetupHelperMethods.getPasswordResponse("Password of the repository key store: "));
        } catch (IllegalStateException e) {
            throw new DeployitKeyStoreException("No password for the repository key store", e);
        }
    }
}
