/*
 * Declares a deployed type pairing CoolDude deployables with Computer containers, adding nothing.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class JavaDeveloper extends BaseDeployed<CoolDude, Computer> {
}
