/*
 * Type of WmqListener's control property; three constants, with MANUAL first.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqListenerControl {
    MANUAL,
    QUEUE_MANAGER,
    QUEUE_MANAGER_START
}
