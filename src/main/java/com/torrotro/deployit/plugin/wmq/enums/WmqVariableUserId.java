/*
 * Two variable user ID constants, ANY and FIXED, for choosing.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqVariableUserId{
  ANY,
  FIXED
}
