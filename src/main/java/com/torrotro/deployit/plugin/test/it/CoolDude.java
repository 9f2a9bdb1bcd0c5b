/*
 * Declares CoolDude as a Dude subtype that adds no properties or methods.
 */
package com.torrotro.deployit.plugin.test.it;

public class CoolDude extends Dude {
}
