/*
 * Three disk cache eviction policies: NONE, RANDOM or SIZE.
 */
package com.torrotro.deployit.plugin.was.util;

public enum DiskCacheEvictionPolicy {
    NONE,
    RANDOM,
    SIZE

}
