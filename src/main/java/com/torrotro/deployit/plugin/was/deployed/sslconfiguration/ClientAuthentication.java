package com.torrotro.deployit.plugin.was.deployed.sslconfiguration;

/**
 * Defines if the TCP/IP peer must authenticate itself to the TCP/IP listener. Valid values are the following strings:
 * <p>
 * SUPPORTED Indicates that authentication by the peer is supported.
 * <p>
 * REQUIRED Indicates that authentication by the peer is required.
 * <p>
 * NONE Indicates that authentication by the peer is not necessary.
 */
public enum ClientAuthentication {
	/**
	 * Declared NONE, SUPPORTED, REQUIRED, not in the documented order; ordinals follow this
	 * declaration.
	 */
	NONE, SUPPORTED, REQUIRED
}
