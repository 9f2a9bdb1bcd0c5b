/*
 * Two constants, JMS and MQ, naming the target client of a queue.
 */
package com.torrotro.deployit.plugin.was.util;

public enum WMQQueueTargetClient {
	JMS, MQ;
}
