/*
 * Defines a closed set of three constants naming alternative expiration-handling choices.
 */
package com.torrotro.deployit.plugin.wls.ci;

public enum ExpirationPolicy {

    DISCARD,
    LOG,
    REDIRECT;
}
