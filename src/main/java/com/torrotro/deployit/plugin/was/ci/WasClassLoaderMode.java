/*
 * Lists the two class loader modes: parent first or parent last.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WasClassLoaderMode {
	PARENT_FIRST, PARENT_LAST;
}
