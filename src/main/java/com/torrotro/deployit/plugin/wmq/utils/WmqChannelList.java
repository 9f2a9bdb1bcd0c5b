/*
 * Holds the default channel object names for seven channel types, one string constant per type.
 */
package com.torrotro.deployit.plugin.wmq.utils;

public interface WmqChannelList {
	String SENDER = "SYSTEM.DEF.SENDER";
	String SERVER = "SYSTEM.DEF.SERVER";
	String RECEIVER="SYSTEM.DEF.RECEIVER";
	String SVRCONN="SYSTEM.DEF.SVRCONN";
	String REQUESTER="SYSTEM.DEF.REQUESTER";
	String CLUSSDR="SYSTEM.DEF.CLUSSDR";
	String CLUSRCVR="SYSTEM.DEF.CLUSRCVR";
}
