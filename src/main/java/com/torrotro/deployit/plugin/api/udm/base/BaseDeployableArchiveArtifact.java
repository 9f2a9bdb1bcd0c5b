package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Base of the deployable artifacts whose content is an archive file. */
@Metadata(virtual = true, description = "A deployable archive.")
public class BaseDeployableArchiveArtifact extends BaseDeployableFileArtifact {
}
