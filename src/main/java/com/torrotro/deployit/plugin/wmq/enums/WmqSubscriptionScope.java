/*
 * Three subscription scope values: AS_PARENT, QUEUE_MANAGER and ALL.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSubscriptionScope{
  AS_PARENT,
  QUEUE_MANAGER,
  ALL
}
