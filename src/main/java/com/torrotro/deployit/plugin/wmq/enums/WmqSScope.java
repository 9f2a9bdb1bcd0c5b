/*
 * Two constants, QUEUE_MANAGER and ALL; WmqScope has CELL in place of ALL.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSScope {
    QUEUE_MANAGER,
    ALL
}
