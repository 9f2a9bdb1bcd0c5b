/*
 * Declares ScalaDeveloper as a JavaDeveloper subtype, inheriting its CoolDude-to-Computer pairing
 * unchanged.
 */
package com.torrotro.deployit.plugin.test.it;

public class ScalaDeveloper extends JavaDeveloper {
}
