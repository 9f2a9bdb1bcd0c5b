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

    /** Whether the path is an archive TrueZIP can open (a ZIP file by its extension and content). */
    public static boolean isArchive(String path) {
        TFile file = new TFile(path);
        return file.isArchive() && file.isDirectory();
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
