/*
 * Declares a DummyDeployable subtype that inherits its map and list properties unchanged.
 */
package com.torrotro.deployit.plugin.test.v3;

public class DummyDeployableChild extends DummyDeployable {
}
