/*
 * Lists the two class loader policies: single or multiple.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WasClassLoaderPolicy {
	SINGLE, MULTIPLE;
}
