/*
 * Wraps the stream a resolved artifact opens so that both are released together. The constructor
 * opens the stream at once, and close() shuts the stream and then the resolved artifact.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The content of a resolved artifact; closing the stream closes the resolved artifact too. */
public class ResolvedArtifactInputStream extends FilterInputStream {
    private final ResolvedArtifactFile resolved;

    public ResolvedArtifactInputStream(ResolvedArtifactFile resolved) {
        super(open(resolved));
        this.resolved = resolved;
    }

    /**
     * Runs before the field is set, because super() must come first; an IOException from opening
     * is rethrown as an UncheckedIOException, so the constructor declares none.
     */
    private static java.io.InputStream open(ResolvedArtifactFile resolved) {
        try {
            return resolved.openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            resolved.close();
        }
    }
}
