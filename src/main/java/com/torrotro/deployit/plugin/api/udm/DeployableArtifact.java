package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

/** A deployable with file content. */
public interface DeployableArtifact extends Deployable, SourceArtifact {
}
