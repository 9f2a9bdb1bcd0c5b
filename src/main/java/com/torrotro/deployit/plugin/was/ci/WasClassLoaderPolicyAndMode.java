/*
 * Enumerates combined class loader policy and mode choices, including a default.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WasClassLoaderPolicyAndMode {
	DEFAULT, MULTIPLE, SINGLE_PARENT_FIRST, SINGLE_PARENT_LAST;
}
