package com.torrotro.deployit.engine.spi.artifact.resolution;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to resolved artifact file contents
 */
public interface ResolvedArtifactFile extends Closeable {
    /**
     * @return an InputStream of the artifact file contents
     * @throws IOException
     */
    public InputStream openStream() throws IOException;

    /**
     * Releases the resources held by this file
     * @throws IOException
     */
    public void close() throws IOException;

    /**
     * @return the name of the file
     */
    public String getFileName();

    /**
     * @return the file size, -1 when not known
     */
    default long getFileSize() {
        // Implementations that cannot report a size inherit this value, so callers must treat a
        // negative result as unknown rather than as an empty file.
        return -1L;
    }
}
