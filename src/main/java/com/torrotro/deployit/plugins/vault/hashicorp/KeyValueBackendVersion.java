/*
 * Maps the plugin's unversioned and versioned key-value modes to Spring Vault's KV_1 and KV_2
 * backend constants.
 */
package com.torrotro.deployit.plugins.vault.hashicorp;

import org.springframework.vault.core.VaultKeyValueOperationsSupport.KeyValueBackend;

public enum KeyValueBackendVersion {
	UNVERSIONED(KeyValueBackend.KV_1),
	VERSIONED(KeyValueBackend.KV_2),
	;

	private KeyValueBackend keyValueBackend;

	KeyValueBackendVersion(KeyValueBackend keyValueBackend){
		this.keyValueBackend = keyValueBackend;
	}

	/**
	 * Hands callers the Spring Vault constant fixed for each mode.
	 */
	public KeyValueBackend getKeyValueBackend() {
		return this.keyValueBackend;
	}
}
