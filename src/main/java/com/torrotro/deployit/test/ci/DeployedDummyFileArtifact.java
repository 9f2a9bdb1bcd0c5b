/*
 * A deployed test type that binds a DummyFileArtifact deployable to a DummyJeeServer container
 * through the base class's type arguments.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer;

public class DeployedDummyFileArtifact extends BaseDeployedArtifact<DummyFileArtifact, DummyJeeServer> {
}
