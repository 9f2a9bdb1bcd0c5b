/*
 * Two constants; PERSISTENT comes before NOT_PERSISTENT in values() and compareTo.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefaultPersistence {
    PERSISTENT,
    NOT_PERSISTENT
}
