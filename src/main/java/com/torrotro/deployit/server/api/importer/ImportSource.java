package com.torrotro.deployit.server.api.importer;

import java.io.File;

/**
 * Where a package to import comes from: a file on the server (a local file, an upload, a download).
 */
public interface ImportSource {

    File getFile();

    /** Removes what the source made to provide the file (e.g. a downloaded copy). */
    void cleanUp();
}
