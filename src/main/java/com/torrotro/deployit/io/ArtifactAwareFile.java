package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

/** A file standing for the content of an artifact. */
public interface ArtifactAwareFile {
    Artifact underlyingArtifact();
}
