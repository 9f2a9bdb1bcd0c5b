package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.Set;

/**
 * An artifact as it is imported: its content's URI and checksum, and the placeholders found in those of its files
 * whose names match the text-file pattern and not the exclude pattern.
 */
public interface SourceArtifact extends Artifact {
    String getFileUri();

    void setFileUri(String fileUri);

    String getChecksum();

    Set<String> getPlaceholders();

    void setPlaceholders(Set<String> placeholders);

    String getTextFileNamesRegex();

    String getExcludeFileNamesRegex();
}
