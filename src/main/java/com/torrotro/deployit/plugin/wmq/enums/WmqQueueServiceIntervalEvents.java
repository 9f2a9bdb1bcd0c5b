/*
 * Three constants: HIGH, NONE and OK, in that declaration order.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueServiceIntervalEvents {
    HIGH,
    NONE,
    OK
}
