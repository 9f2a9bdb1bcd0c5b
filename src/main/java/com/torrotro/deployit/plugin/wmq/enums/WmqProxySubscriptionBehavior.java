/*
 * Two constants, FORCE first and FIRST_USE second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqProxySubscriptionBehavior {
    FORCE,
    FIRST_USE
}
