package com.torrotro.deployit.plugin.was.deployed.sibus;

/**
 * The following types of WMQ servers support the WMQ_SERVER messaging engine property.
 */
public enum WmqServerType {
	/**
	 * Two server kinds; valueOf() throws for any other name.
	 */
	MQ_QUEUE_MANAGER, MQ_QUEUE_SHARING_GROUP
}
