/*
 * Three constants; QUEUE_MANAGER comes first, then ON and OFF.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueAccounting {
    QUEUE_MANAGER,
    ON,
    OFF
}
