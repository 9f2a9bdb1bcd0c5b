package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.Map;

/** An artifact made from a source artifact by replacing its placeholders with the values given. */
public interface DerivedArtifact<S extends SourceArtifact> extends Artifact {
    S getSourceArtifact();

    Map<String, String> getPlaceholders();

    void setPlaceholders(Map<String, String> placeholders);
}
