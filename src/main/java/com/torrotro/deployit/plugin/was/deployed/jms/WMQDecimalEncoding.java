/*
 * Two fixed constants, Normal and Reversed, naming a decimal encoding choice.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQDecimalEncoding {
	Normal, Reversed;
}
