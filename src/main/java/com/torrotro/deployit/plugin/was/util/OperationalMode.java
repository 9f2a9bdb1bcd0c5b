/*
 * Three operational modes: manual, automatic or supervised.
 */
package com.torrotro.deployit.plugin.was.util;

public enum OperationalMode {
    MANUAL,
    AUTOMATIC,
    SUPERVISED
}
