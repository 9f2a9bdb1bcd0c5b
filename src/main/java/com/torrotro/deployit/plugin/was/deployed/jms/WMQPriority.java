/*
 * Three constants naming a priority choice, listed by values() in this order.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQPriority {
	APPLICATION_DEFINED, SPECIFIED, QUEUE_DEFINED
}
