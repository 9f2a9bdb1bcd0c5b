package com.torrotro.deployit;

/**
 * The repository root a configuration item type is stored under; NESTED types live inside another CI.
 */
public enum ConfigurationItemRoot {
	APPLICATIONS, ENVIRONMENTS, INFRASTRUCTURE, CONFIGURATION, NESTED
}
