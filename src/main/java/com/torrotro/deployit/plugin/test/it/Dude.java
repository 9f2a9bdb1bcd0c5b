/*
 * Declares Dude as a plain deployable type with no properties of its own.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

public class Dude extends BaseDeployable {
}
