/*
 * Same four names as the non-persistent enum, but TO_ALL_SUBSCRIBERS is ordinal 1 here.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPersistentMessageDelivery {
    AS_PARENT,
    TO_ALL_SUBSCRIBERS,
    TO_ALL_AVILABLE_SUBSCRIBERS,
    TO_ALL_DURABLE_SUBSCRIBERS
}
