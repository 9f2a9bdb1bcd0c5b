/*
 * Three trace route recording settings: DISABLED, MESSAGE and QUEUE.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTraceRouteRecording{
  DISABLED,
  MESSAGE,
  QUEUE
}
