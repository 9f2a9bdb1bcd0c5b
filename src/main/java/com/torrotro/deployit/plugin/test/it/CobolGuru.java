/*
 * Declares a deployed type pairing OldDude deployables with Computer containers, adding nothing.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class CobolGuru extends BaseDeployed<OldDude, Computer> {
}
