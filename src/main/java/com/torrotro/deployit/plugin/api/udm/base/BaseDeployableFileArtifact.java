package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.FileArtifact;

/** Base of the deployable artifacts whose content is one file. */
@Metadata(virtual = true, description = "A deployable file.")
public class BaseDeployableFileArtifact extends BaseDeployableArtifact implements FileArtifact {
}
