/*
 * A closed set of exactly two version values, WAS_61 and WAS_70.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WasVersion {
    WAS_61,
    WAS_70
}
