/*
 * Two constants; declaration order gives ENABLED ordinal 0.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqLocalEvents {
    ENABLED,
    DISABLED
}
