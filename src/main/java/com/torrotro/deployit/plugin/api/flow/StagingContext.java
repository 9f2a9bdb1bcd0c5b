package com.torrotro.deployit.plugin.api.flow;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

/** What a step asks, at planning time, to have staged. */
public interface StagingContext {
    StagedFile stageArtifact(Artifact artifact, StagingTarget target);
}
