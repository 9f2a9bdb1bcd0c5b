package com.torrotro.deployit.plugin.was.deployed.sslconfiguration;

/**
 * Security level specifies a standard set of SSL configuration values for protocol, authentication of peer connectors and cipher suites.
 * Communication between a peer connector must be specified. The security level is not dynamically reported. It is only the initial operational state
 * of an application server SSL configuration.
 */
public enum SecurityLevel {
	/**
	 * Declared MEDIUM, HIGH, CUSTOM, LOW, so ordinal and compareTo do not rank strength.
	 */
	MEDIUM, HIGH, CUSTOM, LOW
}
