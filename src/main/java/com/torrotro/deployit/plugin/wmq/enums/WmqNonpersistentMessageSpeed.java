/*
 * Two constants; FAST is declared before NORMAL.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqNonpersistentMessageSpeed {
    FAST,
    NORMAL
}
