/*
 * Three constants; the QManager variant drops QUEUE_MANAGER and keeps ANY and LOCAL.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqCLWLUseQueue {
    QUEUE_MANAGER,
    ANY,
    LOCAL
}
