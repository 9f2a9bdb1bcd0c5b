/*
 * Declares a deployed type pairing Dude deployables with Computer containers, adding nothing.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class Developer extends BaseDeployed<Dude, Computer> {
}
