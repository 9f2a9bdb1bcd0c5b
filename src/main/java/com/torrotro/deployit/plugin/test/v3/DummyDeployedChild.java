/*
 * Declares a deployed type pairing DummyDeployableChild with MyDummyJeeServer, adding no members.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class DummyDeployedChild extends BaseDeployed<DummyDeployableChild, MyDummyJeeServer> {

}
