package com.torrotro.deployit.plugin.api.udm.artifact;

/** An artifact whose content is a folder. */
public interface FolderArtifact extends Artifact {
}
