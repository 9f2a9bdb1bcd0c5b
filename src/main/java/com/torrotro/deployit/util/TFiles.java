package com.torrotro.deployit.util;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Archive helpers. */
public final class TFiles {
    private static final Logger logger = LoggerFactory.getLogger(TFiles.class);

    private TFiles() {
    }

    /** Releases the archive the file lies in (or is), logging rather than failing. */
    public static void umountQuietly(TFile file) {
        try {
            TVFS.umount(file.getTopLevelArchive() != null ? file.getTopLevelArchive() : file);
        } catch (FsSyncException | IllegalArgumentException e) {
            logger.warn("Could not release archive {}: {}", file, e.getMessage());
        }
    }
}
