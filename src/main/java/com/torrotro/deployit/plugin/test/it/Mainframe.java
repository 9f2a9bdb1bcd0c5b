/*
 * Declares Mainframe as a Computer subtype; SysAdmin and CobolApplication target it.
 */
package com.torrotro.deployit.plugin.test.it;

public class Mainframe extends Computer {
}
