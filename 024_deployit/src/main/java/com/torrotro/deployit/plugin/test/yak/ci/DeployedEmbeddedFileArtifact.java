/*
 * The deployed form of an embedded file artifact inside the embedded-artifact deployed. tempFile
 * holds the local path that its parent's create step copies to and its destroy step deletes.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.EmbeddedDeployedArtifact;

@Metadata(virtual = false)
public class DeployedEmbeddedFileArtifact extends EmbeddedDeployedArtifact<EmbeddedFileArtifact, DeployedCiWithEmbeddedArtifacts> {

	@Property
	public String tempFile;
}
