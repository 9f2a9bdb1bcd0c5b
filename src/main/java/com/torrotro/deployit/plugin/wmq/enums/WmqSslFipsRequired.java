/*
 * Two constants, NO and YES, selecting whether SSL FIPS is required.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSslFipsRequired {
  NO,
  YES
}
