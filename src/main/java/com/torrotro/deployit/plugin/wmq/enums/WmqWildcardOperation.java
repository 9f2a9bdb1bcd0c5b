/*
 * Two wildcard operation constants, PASSTHROUGH and BLOCK, for choosing.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqWildcardOperation{
  PASSTHROUGH,
  BLOCK
}
