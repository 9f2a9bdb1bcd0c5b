/*
 * Declares OldDude as a Dude subtype, used as CobolGuru's deployable type.
 */
package com.torrotro.deployit.plugin.test.it;

public class OldDude extends Dude {
}
