package com.torrotro.xlplatform.artifact.resolution;

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stands in for the platform's artifact resolver registry: resolves an artifact's file URI to its
 * content. Only local files (a file: URI or a plain path) resolve here.
 */
public class ArtifactResolverRegistry {
    public static ResolvedArtifactFile resolve(SourceArtifact artifact) {
        String uri = artifact.getFileUri();
        Path path = uri == null ? null : uri.startsWith("file:") ? Paths.get(URI.create(uri)) : Paths.get(uri);
        if (path == null || !Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Cannot resolve artifact " + artifact.getId() + " from [" + uri + "]");
        }
        return new ResolvedArtifactFile() {
            public InputStream openStream() throws IOException {
                return Files.newInputStream(path);
            }

            public void close() {
            }

            public String getFileName() {
                return path.toString();
            }
        };
    }
}
