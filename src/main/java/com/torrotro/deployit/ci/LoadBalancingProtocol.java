package com.torrotro.deployit.ci;

/**
 * Protocols supported by web servers e.g Apache HTTPd
 *
 */
public enum LoadBalancingProtocol {
	/**
	 * The protocols a LoadBalancedServerAware reports and uses to look up load-balanced servers.
	 */
	AJP, HTTP_PROXY, WEBLOGIC , IBM
}
