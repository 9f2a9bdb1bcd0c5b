/*
 * Two constants, with the same names and order as WmqPutMessage.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqGetMessages {
    ALLOWED,
    INHIBITED
}
