package com.torrotro.deployit.engine.spi.artifact.resolution;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

/**
 * Fetches the content an artifact's fileUri points to, for the URI schemes it serves.
 */
public interface ArtifactResolver {
    ResolvedArtifactFile resolveLocation(SourceArtifact artifact);

    /** Whether the artifact's fileUri is one this resolver can fetch. */
    boolean validateCorrectness(SourceArtifact artifact);
}
