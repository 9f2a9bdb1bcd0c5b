package com.torrotro.deployit.deployment.service;

import com.torrotro.deployit.plugin.api.services.ArtifactTransformer;

/** Finds the artifact transformer registered under a name. */
public interface ArtifactTransformerFactory {
    ArtifactTransformer getArtifactTransformer(String name);
}
