/*
 * Presents a source artifact as a local file that is materialized the first time it is needed. The
 * content comes from the resolver registry and goes into a file named fileName inside the work
 * directory. It is written as a single file, or handed to Exploder for folder artifacts. The work
 * directory is read through a supplier on each use, and the factory picks one of two suppliers
 * depending on whether a WorkDir was given. The result is cached in a transient field under
 * synchronization. toString and getLocalFile force this resolution, while getRawStream reads
 * straight from the resolver without caching.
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
 * Normal {@link OverthereFile} which represents {@link SourceArtifact}. SourceArtifact is resolved lazily.
 */
public class SourceArtifactFile extends ArtifactFile implements ArtifactAwareFile, LocalFileBased, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(SourceArtifactFile.class);

	private final SourceArtifact sourceArtifact;
	/**
	 * Queried again on every use, so whether a work directory is available can change between
	 * calls; isResolvable and getLazyFile both depend on it.
	 */
	private final Supplier<WorkDir> workDirSupplier;
	private final String fileName;
	private transient OverthereFile resolvedFile;

	private SourceArtifactFile(String fileName, SourceArtifact sourceArtifact,
	                           Supplier<WorkDir> workDirSupplier) {
		this.fileName = fileName;
		this.sourceArtifact = sourceArtifact;
		this.workDirSupplier = workDirSupplier;
	}

	@Override
	protected synchronized OverthereFile getLazyFile() {
		if (resolvedFile == null) {
			logger.debug("Resolving source artifact file for {}", sourceArtifact);
			// Fails early with a clear message, because resolveToLocalFile would otherwise call
			// newFile on a null work directory.
			if (workDirSupplier.get() == null) {
				throw new RuntimeException("Cannot resolve source artifact without a working directory");
			}
			resolvedFile = resolveToLocalFile();
			logger.debug("Resolved source artifact file for {}: {}", sourceArtifact, resolvedFile);
		}
		return resolvedFile;
	}

	@Override
	public InputStream getRawStream() {
		// Skips the local copy and the cache entirely; each call resolves the artifact again
		// through the registry.
		return new ResolvedArtifactInputStream(resolve());
	}

	@Override
	public boolean isResolvable() {
		// Once resolved, the file stays resolvable even if the work directory is no longer
		// available.
		return isResolved() || workDirSupplier.get() != null;
	}

	@Override
	public boolean isResolved() {
		return resolvedFile != null;
	}

	private LocalFile resolveToLocalFile() {
		// The target path is fileName inside the work directory, so the local name comes from the
		// factory argument, not from the artifact.
		LocalFile localFile = workDirSupplier.get().newFile(getName());
		logger.trace("Resolving SourceArtifact to: {}", localFile.getPath());
		ResolvedArtifactFile resolvedArtifactFile = resolve();
		try {
			if (isDirectory()) {
				resolveDirectory(localFile, resolvedArtifactFile);
			} else {
				resolveFile(localFile, resolvedArtifactFile);
			}
			return localFile;
		} catch (IOException e) {
			// Wraps the checked IOException in an unchecked one that carries the artifact id, so
			// getLazyFile can keep its signature without a throws clause.
			throw new RuntimeIOException("Cannot resolve artifact " + sourceArtifact.getId(), e);
		}
	}

	private ResolvedArtifactFile resolve() {
		return ArtifactResolverRegistry.resolve(sourceArtifact);
	}

	private void resolveFile(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
		// Try-with-resources closes the input stream, then the output stream, then the byte
		// source, even if the write fails.
		try (ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile);
		     OutputStream outputStream = localFile.getOutputStream();
		     InputStream is = artifactByteSource.get()) {

			OverthereUtils.write(is, outputStream);
		}
	}

	private void resolveDirectory(LocalFile localFile, ResolvedArtifactFile resolvedArtifactFile) throws IOException {
		// The target directory is created before Exploder writes into it, and its own name is
		// passed along with it.
		localFile.mkdir();
		try (ArtifactByteSource artifactByteSource = new ArtifactByteSource(resolvedArtifactFile)) {
			com.torrotro.deployit.io.Exploder.explode(artifactByteSource, localFile.getFile().getName(), localFile.getFile(), null);
		}
	}

	public String getName() {
		return fileName;
	}

	@Override
	public boolean exists() {
		// an unresolved file counts as existing; only a resolved file can report that it is missing
		return resolvedFile == null || resolvedFile.exists();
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
		copyTo(dest);
	}

	@Override
	public Artifact underlyingArtifact() {
		return sourceArtifact;
	}

	public String toString() {
		// Printing or logging this object triggers full resolution, so it can fail when no work
		// directory is available.
		return getLazyFile().toString();
	}

    public static SourceArtifactFile withNullableWorkDir(String fileName, SourceArtifact sourceArtifact, WorkDir workDir) {
        // Only fileName is checked here; sourceArtifact is not checked for null.
        Checks.checkArgument(fileName != null, "File name cannot be null");
        if (workDir == null) {
            // With no WorkDir given, a WorkDirInContext supplier is used, and getLazyFile fails if
            // it yields null.
            return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirInContext());
        } else {
            return new SourceArtifactFile(fileName, sourceArtifact, new WorkDirSupplier(workDir));
        }
    }

	public File getLocalFile() {
		// Forces resolution; the cast holds because resolveToLocalFile always returns a LocalFile.
		return ((LocalFile)getLazyFile()).getFile();
	}
}
