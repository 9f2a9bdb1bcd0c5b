/*
 * Names the two versions this enum allows: WMQ_60 and WMQ_70.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqVersion{
  WMQ_60,
  WMQ_70
}
