/*
 * Wraps a source artifact as a file whose content is fetched only when first needed. getLazyFile
 * resolves the artifact through ArtifactResolverRegistry and writes it into a new file of the
 * working directory supplied at construction. A folder artifact is exploded into a newly created
 * directory; any other artifact is streamed byte for byte. The resolved file is a transient cache
 * guarded by the instance lock. The working directory comes from either a fixed WorkDir or the one
 * in context, chosen by withNullableWorkDir, the only constructor path shown.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds a SourceArtifact.
 * The resolving of the source artifact will be done the first time
 * the local file is requested
 *
 */
public class SourceArtifactFile extends ArtifactFile implements ArtifactAwareFile, LocalFileBased, Serializable {
    private static final Logger logger = LoggerFactory.getLogger(SourceArtifactFile.class);

    private final SourceArtifact sourceArtifact;
    /**
     * Asked again on each isResolvable call and before each resolution, rather than being captured
     * once.
     */
    private final Supplier<WorkDir> workDirSupplier;
    private final String fileName;
    private transient OverthereFile resolvedFile;

    private SourceArtifactFile(String fileName, final SourceArtifact sourceArtifact, final Supplier<WorkDir> workDirSupplier) {
        this.fileName = fileName;
        this.sourceArtifact = sourceArtifact;
        this.workDirSupplier = workDirSupplier;
    }

    @Override
    protected synchronized OverthereFile getLazyFile() {
        if (this.resolvedFile == null) {
            logger.debug("Resolving source artifact file for {}", this.sourceArtifact);
            // Fails before any resolution work when the supplier gives no working directory.
            if(workDirSupplier.get() == null) throw new RuntimeException("Cannot resolve source artifact without a working directory");
            this.resolvedFile = resolveToLocalFile();
            logger.debug("Resolved source artifact file for {}: {}", this.sourceArtifact, this.resolvedFile);
        }
        return this.resolvedFile;
    }

    @Override
    public InputStream getRawStream() {
        // Streams straight from a fresh resolver result, without using the working directory or
        // the cached file; each call resolves again.
        return new ResolvedArtifactInputStream(resolve());
    }

    @Override
    public boolean isResolvable() {
        // An instance that is already resolved stays resolvable even when no working directory is
        // available any more.
        return isResolved() || workDirSupplier.get() != null;
    }

    @Override
    public boolean isResolved() {
        return this.resolvedFile != null;
    }

    private LocalFile resolveToLocalFile() {
        // The target file in the working directory is named after the fileName given at
        // construction.
        LocalFile localFile = workDirSupplier.get().newFile(getName());
        logger.trace("Resolving SourceArtifact to: {}", localFile.getPath());

        ResolvedArtifactFile resolvedArtifactFile = resolve();

        try{
            if (isDirectory()) {
                resolveDirectory(localFile, resolvedArtifactFile);
            } else {
                resolveFile(localFile, resolvedArtifactFile);
            }
        } catch (IOException ex) {
            // Checked IO failures are rethrown unchecked, carrying the artifact id.
            throw new RuntimeIOException("Cannot resolve artifact " + sourceArtifact.getId(), ex);
        }
        return localFile;
    }

    private ResolvedArtifactFile resolve() {
        return ArtifactResolverRegistry.resolve(sourceArtifact);
    }

    private void resolveFile(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
        // The resources close in reverse order: the input stream, then the output stream, then the
        // byte source.
        try (
            ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile);
            OutputStream outputStream = localFile.getOutputStream();
            InputStream is = artifactByteSource.openStream()
        ) {
            OverthereUtils.write(is, outputStream);
        }
    }

    private void resolveDirectory(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
        // The directory is created before the archive is exploded into it.
        localFile.mkdir();
        try (ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile)) {
            Exploder.explode(artifactByteSource, localFile.getFile());
        }
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public boolean exists() {
        // Before resolution, existence is assumed true without asking the resolver.
        if (resolvedFile != null) {
            return resolvedFile.exists();
        } else {
            return true;
        }
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return sourceArtifact instanceof FolderArtifact;
    }

    @Override
    public void copyToWithConfig(OverthereFile dest, Map<String, String> config) {
        // The config is ignored; the copy is the same as a plain copyTo.
        copyTo(dest);
    }

    @Override
    public Artifact underlyingArtifact() {
        return sourceArtifact;
    }

    @Override
    public String toString() {
        // Calling toString on an unresolved instance resolves the artifact, and it throws when no
        // working directory is available.
        return getLazyFile().toString();
    }

    /**
     * Creates SourceArtifactFile with configuring working directory;
     * without a working directory the one in context is used.
     */
    public static SourceArtifactFile withNullableWorkDir(String fileName, SourceArtifact sourceArtifact, WorkDir workDir) {
        // Only fileName is checked; a null workDir selects the working directory from context.
        Checks.checkArgument(fileName != null, "File name cannot be null");
        if (workDir == null) {
            return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirInContext());
        } else {
            return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirSupplier(workDir));
        }
    }

    public File getLocalFile() {
        // The cast holds because getLazyFile stores only the LocalFile returned by
        // resolveToLocalFile.
        return ((LocalFile)getLazyFile()).getFile();
    }
}
