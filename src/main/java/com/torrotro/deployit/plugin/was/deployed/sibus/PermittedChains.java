/*
 * Three choices of which chains are permitted: SSL enabled, listed, or all.
 */
package com.torrotro.deployit.plugin.was.deployed.sibus;

public enum PermittedChains {
    SSL_ENABLED, LISTED, ALL
}
