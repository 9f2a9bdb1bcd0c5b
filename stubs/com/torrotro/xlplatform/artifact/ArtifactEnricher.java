package com.torrotro.xlplatform.artifact;

// Stands in for the platform's ArtifactEnricher: sets the checksum and scanned placeholders of a source artifact
// from its local file, through the server's own SourceArtifactEnricher (built-in archive extensions).

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xldeploy.packager.io.StreamerFactory;

public class ArtifactEnricher {
    private final SourceArtifact artifact;

    public ArtifactEnricher(SourceArtifact artifact, WorkDir workDir) {
        this.artifact = artifact;
    }

    public void enrich() {
        new SourceArtifactEnricher(StreamerFactory.defaultMappings()).enrichArtifact(artifact);
    }
}
