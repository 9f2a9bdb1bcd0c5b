/*
 * Two constants, DEFAULT and CONTEXT, in that declaration order.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelPutAuthority {
    DEFAULT,
    CONTEXT
}
