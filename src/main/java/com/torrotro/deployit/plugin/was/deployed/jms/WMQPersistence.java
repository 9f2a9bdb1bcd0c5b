/*
 * Five constants naming a persistence choice; reordering them changes their ordinal values.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQPersistence {
	APPLICATION_DEFINED, 
	HIGH, 
	NONPERSISTENT, 
	PERSISTENT, 
	QUEUE_DEFINED
}
