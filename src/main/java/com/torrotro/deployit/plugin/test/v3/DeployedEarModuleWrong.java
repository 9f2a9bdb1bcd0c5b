/*
 * Declares a non-virtual deployed artifact binding MyDummyEar to DummyJeeServer, with a setFile
 * method that discards its argument.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.overthere.OverthereFile;

@Metadata(virtual = false)
public class DeployedEarModuleWrong extends BaseDeployedArtifact<MyDummyEar, DummyJeeServer> {

	public void setFile(OverthereFile file) {
		
	}
}
