package com.torrotro.deployit.plugin.api.udm.artifact;

/** An artifact whose content is one file. */
public interface FileArtifact extends Artifact {
}
