package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xldeploy.packager.StreamFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** What a stored artifact needs about its content. */
public final class ArtifactFileUtils {
    private ArtifactFileUtils() {
    }

    /**
     * An artifact has either an uploaded file or a file URI, never both; its checksum and placeholders are
     * filled in from the uploaded file or from the content its URI resolves to.
     */
    public static void handleArtifact(SourceArtifactEnricher enricher, SourceArtifact artifact) {
        boolean hasFileUri = artifact.getFileUri() != null && !artifact.getFileUri().trim().isEmpty();
        boolean hasFile = artifact.getFile() != null;
        Checks.checkTrue(hasFileUri || hasFile, "Artifacts need to have either a %s set or an uploaded file", "fileUri");
        Checks.checkTrue(!hasFileUri || !hasFile, "Artifacts must not have both a %s set and an uploaded file", "fileUri");
        if (hasFile) {
            enricher.enrichArtifact(artifact);
            return;
        }
        try (ResolvedArtifactFile resolved = ArtifactResolverRegistry.resolve(artifact); InputStream in = resolved.openStream()) {
            enricher.enrichArtifact(artifact, new StreamFile(resolved.getFileName(), in));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the content of " + artifact.getFileUri(), e);
        }
    }
}
