/*
 * Two usage constants, NORMAL and TRANSMISSION, for a queue's usage.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqUsage {
  NORMAL,
  TRANSMISSION
}
