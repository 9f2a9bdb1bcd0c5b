/*
 * Two constants, SHAREABLE at ordinal 0 and NOT_SHAREABLE at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqShareability {
    SHAREABLE,
    NOT_SHAREABLE
}
