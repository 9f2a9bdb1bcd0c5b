/*
 * Two constants, PRIORITY first and FIFO second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqMessageDeliverySequence {
    PRIORITY,
    FIFO
}
