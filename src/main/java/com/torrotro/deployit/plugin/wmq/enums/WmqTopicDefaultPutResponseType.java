/*
 * Three default put response types for a topic, including AS_PARENT.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTopicDefaultPutResponseType{
  ASYNCHRONOUS,
  AS_PARENT,
  SYNCRONOUS
}
