/*
 * QUEUE_MANAGER and CELL; the first constant name is the same as in WmqSScope.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqScope {
    QUEUE_MANAGER,
    CELL
}
