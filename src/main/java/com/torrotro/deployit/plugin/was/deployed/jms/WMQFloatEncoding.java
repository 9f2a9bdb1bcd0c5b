/*
 * Three constants naming a float encoding choice: two IEEE forms and S390.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQFloatEncoding {
	IEEENormal, IEEEReversed, S390;
}
