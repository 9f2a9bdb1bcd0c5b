/*
 * Three constants naming an expiry choice; their declaration order sets each ordinal.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQExpiry {
	APPLICATION_DEFINED, SPECIFIED, UNLIMITED
}
