/*
 * Two constants with DISABLED declared first, so values()[0] is DISABLED.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqAuthorityEvent {
    DISABLED,
    ENABLED
}
