package com.torrotro.xldeploy.packager.placeholders;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;

/**
 * Helpers for placeholder handling of artifacts.
 */
public final class PlaceholdersUtil {
    private PlaceholdersUtil() {
    }

    /** A source artifact whose content must be on the local disk. */
    public static class SourceArtifactUtil {
        private final SourceArtifact artifact;

        public SourceArtifactUtil(SourceArtifact artifact) {
            this.artifact = artifact;
        }

        public File toLocalFile() {
            if (!(artifact.getFile() instanceof LocalFile)) {
                throw new IllegalStateException(String.format("The content of %s is not on the local disk but %s", artifact, artifact.getFile()));
            }
            return ((LocalFile) artifact.getFile()).getFile();
        }
    }
}
