/*
 * Four servlet cache performance settings: HIGH, BALANCED, LOW or CUSTOM.
 */
package com.torrotro.deployit.plugin.was.util;

public enum ServletCacheInstancePerformanceSettings {
    HIGH,
    BALANCED,
    LOW,
    CUSTOM
}
