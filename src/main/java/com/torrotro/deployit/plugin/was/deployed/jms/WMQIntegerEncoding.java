/*
 * Two fixed constants, Normal and Reversed, naming an integer encoding choice.
 */
package com.torrotro.deployit.plugin.was.deployed.jms;

public enum WMQIntegerEncoding {
	Normal, Reversed;
}
