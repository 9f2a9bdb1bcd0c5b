/*
 * Maps the plugin's two key-value engine choices onto Spring Vault's KeyValueBackend constants,
 * which callers read back through getKeyValueBackend().
 */
package com.torrotro.deployit.plugins.vault.hashicorp;

import org.springframework.vault.core.VaultKeyValueOperationsSupport.KeyValueBackend;

public enum KeyValueBackendVersion {

	UNVERSIONED(KeyValueBackend.KV_1),

	VERSIONED(KeyValueBackend.KV_2);

	/**
	 * Set once per constant by the constructor and never reassigned afterwards.
	 */
	private KeyValueBackend keyValueBackend;

	private KeyValueBackendVersion(final KeyValueBackend keyValueBackend) {
		this.keyValueBackend = keyValueBackend;
	}
	public KeyValueBackend getKeyValueBackend() {
		return keyValueBackend;
	}
}
