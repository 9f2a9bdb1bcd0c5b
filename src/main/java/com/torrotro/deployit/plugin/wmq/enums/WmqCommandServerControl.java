/*
 * Two constants; QUEUE_MANAGER comes first here and MANUAL second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqCommandServerControl {
    QUEUE_MANAGER,
    MANUAL
}
