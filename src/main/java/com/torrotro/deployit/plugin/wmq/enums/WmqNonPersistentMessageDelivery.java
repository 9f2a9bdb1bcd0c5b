/*
 * Four constants; after AS_PARENT, the order differs from WmqPersistentMessageDelivery.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqNonPersistentMessageDelivery {
    AS_PARENT,
    TO_ALL_AVILABLE_SUBSCRIBERS,
    TO_ALL_DURABLE_SUBSCRIBERS,
    TO_ALL_SUBSCRIBERS
}
