/*
 * Three constants: a queue-defined default plus explicit YES and NO settings.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQQueueBoolean {
	QUEUE_DEFINED, YES, NO;
}
