/*
 * Adapts a resolved artifact to a Guava ByteSource that is also Closeable. Copying and unpacking
 * code can then read the artifact through ByteSource methods and release it with
 * try-with-resources.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

class ArtifactByteSource extends ByteSource implements Closeable {

    private final ResolvedArtifactFile resolvedArtifactFile;

    ArtifactByteSource(ResolvedArtifactFile resolvedArtifactFile) {
        this.resolvedArtifactFile = resolvedArtifactFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call asks the resolved artifact for a stream.
        return resolvedArtifactFile.openStream();
    }

    @Override
    public void close() throws IOException {
        // Closing this source closes the underlying resolved artifact.
        resolvedArtifactFile.close();
    }
}
