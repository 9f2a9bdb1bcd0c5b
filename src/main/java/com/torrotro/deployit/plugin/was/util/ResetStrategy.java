/*
 * Two reset strategies, SOFT and HARD.
 */
package com.torrotro.deployit.plugin.was.util;

public enum ResetStrategy {
    SOFT,
    HARD;
}
