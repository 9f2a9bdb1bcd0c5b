package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** The content of a resolved artifact; closing it closes the resolved artifact. */
class ArtifactByteSource extends ByteSource implements Closeable {
    private final ResolvedArtifactFile resolved;

    ArtifactByteSource(ResolvedArtifactFile resolved) {
        this.resolved = resolved;
    }

    @Override
    public InputStream openStream() throws IOException {
        return resolved.openStream();
    }

    InputStream get() throws IOException {
        return openStream();
    }

    @Override
    public void close() throws IOException {
        resolved.close();
    }
}
