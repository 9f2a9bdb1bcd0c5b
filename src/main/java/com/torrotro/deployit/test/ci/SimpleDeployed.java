/*
 * Binds a deployed type to FullDeployable and DummyServer, adding no members.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class SimpleDeployed extends BaseDeployed<FullDeployable, DummyServer> {
}
