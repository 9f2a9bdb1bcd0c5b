/*
 * Three constants, COMPATIBILITY, ENABLE and DISABLED, matched by valueOf exactly as spelled.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPublishSubscribeMode {
    COMPATIBILITY,
    ENABLE,
    DISABLED
}
