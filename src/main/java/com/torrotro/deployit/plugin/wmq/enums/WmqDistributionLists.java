/*
 * Two constants; SUPPORTED has ordinal 0 and NOT_SUPPORTED has ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDistributionLists {
    SUPPORTED,
    NOT_SUPPORTED
}
