/*
 * Three transport choices; valueOf only accepts these exact case-sensitive names.
 */
package com.torrotro.deployit.plugin.was.util;

public enum TransportType {
	BINDINGS_THEN_CLIENT, BINDINGS, CLIENT;
}
