/*
 * Extends the configuration with two setup flags, both false until set: whether to generate a key
 * store and whether to initialize the JCR repository.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.DeployitConfig;

public class SetupContext extends DeployitConfig {
	
	private boolean generateKeyStore;
	private boolean initializeJcrRepository;
	
	public boolean isGenerateKeyStore() {
		return generateKeyStore;
	}
	
	public void setGenerateKeyStore(boolean generateKeys) {
		this.generateKeyStore = generateKeys;
	}
	
	public boolean isInitializeJcrRepository() {
		return initializeJcrRepository;
	}
	
	public void setInitializeJcrRepository(boolean initializeJcrRepository) {
		this.initializeJcrRepository = initializeJcrRepository;
	}
	
}
