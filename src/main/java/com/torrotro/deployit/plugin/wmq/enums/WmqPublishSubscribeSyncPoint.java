/*
 * Two constants; IF_PERSISTENT is ordinal 0 and YES is ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPublishSubscribeSyncPoint {
    IF_PERSISTENT,
    YES
}
