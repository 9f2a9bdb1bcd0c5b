/*
 * Two constants; MANUALLY is ordinal 0 and QUEUE_MANAGER is ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelInitControl {
    MANUALLY,
    QUEUE_MANAGER
}
