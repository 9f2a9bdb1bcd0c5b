/*
 * Extends the DeployItConfiguration settings with two flags used by the setup run, whether to
 * generate a keystore and whether to initialize the JCR repository; both start false until Setup's
 * questions set them.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.DeployItConfiguration;

/**
 * Settings holder for the setup tool.
 */
public class SetupContext extends DeployItConfiguration {

    private boolean generateKeyStore;
    private boolean initializeJcrRepository;

    public boolean isGenerateKeyStore() {
        return generateKeyStore;
    }

    public void setGenerateKeyStore(boolean generateKeys) {
        generateKeyStore = generateKeys;
    }

    public boolean isInitializeJcrRepository() {
        return initializeJcrRepository;
    }

    public void setInitializeJcrRepository(boolean initializeJcrRepository) {
        this.initializeJcrRepository = initializeJcrRepository;
    }

}
