/*
 * Two constants; valueOf("ipv4") throws, and only upper-case IPV4 matches.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqIPAddressVersion {
    IPV4,
    IPV6
}
