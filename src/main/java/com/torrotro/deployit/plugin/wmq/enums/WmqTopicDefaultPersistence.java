/*
 * Three topic default persistence values, including AS_PARENT for inheriting.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTopicDefaultPersistence{
  AS_PARENT,
  PERSISTENT,
  NOT_PERSISTENT
}
