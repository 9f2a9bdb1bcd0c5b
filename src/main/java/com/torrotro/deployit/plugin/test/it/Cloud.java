/*
 * Declares Cloud as a container subtype of Computer, adding no properties.
 */
package com.torrotro.deployit.plugin.test.it;

public class Cloud extends Computer {
}
