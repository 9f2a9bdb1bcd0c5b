/*
 * Two constants, ALLOWED before INHIBITED, as in WmqGetMessages.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPutMessage {
    ALLOWED,
    INHIBITED
}
