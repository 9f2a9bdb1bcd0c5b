/*
 * Presents a source artifact as a file that is fetched on first use. getLazyFile resolves the
 * artifact through the resolver registry, copies it into a fresh file in a work dir (or unpacks it
 * when it is a folder artifact) and caches that copy. The work dir comes from a supplier chosen by
 * withNullableWorkDir: either a fixed one or the one of the current context, so whether a work dir
 * exists is checked at use time. getRawStream skips the copy and streams from a new resolution.
 * The cached copy is transient, so a deserialized instance resolves again.
 */
package com.torrotro.deployit.io;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceArtifactFile extends ArtifactFile implements ArtifactAwareFile, Serializable {
    private static final Logger logger = LoggerFactory.getLogger(SourceArtifactFile.class);

    private final SourceArtifact sourceArtifact;
    private final Supplier<WorkDir> workDirSupplier;
    private final String fileName;
    /**
     * Null until getLazyFile succeeds, and again after deserialization; isResolved and exists both
     * depend on it.
     */
    private transient OverthereFile resolvedFile;

    private SourceArtifactFile(String fileName, SourceArtifact sourceArtifact, Supplier<WorkDir> workDirSupplier) {
        this.fileName = fileName;
        this.sourceArtifact = sourceArtifact;
        this.workDirSupplier = workDirSupplier;
    }

    /**
     * Synchronized so that concurrent first callers resolve and copy the artifact only once per
     * instance.
     */
    @Override
    protected synchronized OverthereFile getLazyFile() {
        if (resolvedFile == null) {
            // Only a file still to resolve needs a work dir; a resolved one is served from its copy.
            if (workDirSupplier.get() == null) {
                throw new RuntimeException("Cannot resolve source artifact without a working directory");
            }
            this.resolvedFile = resolveToLocalFile();
        }

        return resolvedFile;
    }

    @Override
    public InputStream getRawStream() {
        // Each call resolves the artifact anew and streams from it, without reading or filling the
        // cached copy.
        return new ResolvedArtifactInputStream(resolve());
    }

    @Override
    public boolean isResolvable() {
        // True once a copy is cached, or when a work dir is available for a first resolution; this
        // matches the check in getLazyFile.
        return isResolved() || workDirSupplier.get() != null;
    }

    @Override
    public boolean isResolved() {
        return this.resolvedFile != null;
    }

    private LocalFile resolveToLocalFile() {
            // Each resolution gets a new unique folder under the work dir, holding a file named by
            // this file's name.
            LocalFile localFile = workDirSupplier.get().newFile(getName());
            logger.trace("Resolving SourceArtifact to: {}", localFile.getPath());
            ResolvedArtifactFile resolvedArtifactFile = resolve();

            try {
                // Folder artifacts are read as an archive stream and exploded into a new
                // directory; any other artifact is copied byte for byte.
                if (isDirectory()) {
                    resolveDirectory(localFile, resolvedArtifactFile);
                } else {
                    resolveFile(localFile, resolvedArtifactFile);
                }
                return localFile;
            } catch (IOException e) {
                // The IOException is wrapped unchecked with the artifact id; the cache stays null,
                // so a later call tries again.
                throw new RuntimeIOException("Cannot resolve artifact " + sourceArtifact.getId(), e);
            }
    }

    private ResolvedArtifactFile resolve() {
        return ArtifactResolverRegistry.resolve(sourceArtifact);
    }

    private void resolveFile(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
        // Both resources are closed even if copying fails, and closing the byte source also closes
        // the resolved artifact.
        try (ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile);
             OutputStream outputStream = localFile.getOutputStream()) {
            artifactByteSource.copyTo(outputStream);
        }
    }

    private void resolveDirectory(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
        localFile.mkdir();
        try (ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile)) {
            Exploder.explode(artifactByteSource, localFile.getFile(), null);
        }
    }

    @Override
    public String getName() {
        return this.fileName;
    }

    @Override
    public boolean exists() {
        // Before resolution this returns true without checking anything; afterwards it reports
        // whether the local copy still exists.
        return resolvedFile == null || resolvedFile.exists();
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return this.sourceArtifact instanceof FolderArtifact;
    }

    @Override
    public Artifact underlyingArtifact() {
        return this.sourceArtifact;
    }

    @Override
    public String toString() {
        // toString triggers resolution and copying, so it throws when no work dir is available.
        return getLazyFile().toString();
    }

    public static SourceArtifactFile withNullableWorkDir(String fileName, SourceArtifact sourceArtifact, WorkDir workDir) {
        // A null fileName is rejected with IllegalArgumentException; sourceArtifact is not checked
        // here.
        Preconditions.checkArgument(fileName != null, "File name cannot be null");
        // Without an explicit work dir, the work dir of the current context is used
        if (workDir == null) {
            return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirInContext());
        }
        return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirSupplier(workDir));
    }

}
