/*
 * Three constants; AS_PARENT is added before the two that WmqSScope also has.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPublicationScope {
    AS_PARENT,
    QUEUE_MANAGER,
    ALL
}
