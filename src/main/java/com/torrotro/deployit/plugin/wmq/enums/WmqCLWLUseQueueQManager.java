/*
 * ANY and LOCAL only; the names match WmqCLWLUseQueue, but each ordinal is one lower.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqCLWLUseQueueQManager {
    ANY,
    LOCAL
}
