/*
 * Presents a derived artifact as a file whose content is built on first use. With no placeholders,
 * it points at a local file made from the source artifact. Otherwise a DerivedArtifactEnricher
 * writes a new file with the placeholders replaced. Two transient caches keep plain content and
 * content for EBCDIC destinations apart. The copy methods build an enricher for the destination,
 * use its transcode spec to pick a cache, and pass the local file to ArtifactCopier. Resolution is
 * synchronized, so concurrent callers on one instance build each file only once.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.io.copy.ArtifactCopier;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.util.StreamFactoryUtil;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.io.StreamerFactory;
import com.torrotro.xldeploy.packager.placeholders.DerivedArtifactEnricher;
import com.torrotro.xldeploy.packager.placeholders.PlaceholdersUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File of a {@link DerivedArtifact}; placeholders are replaced when the file is resolved lazily.
 */
public class DerivedArtifactFile extends ArtifactFile implements ArtifactAwareFile, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(DerivedArtifactFile.class);

	private final DerivedArtifact<? extends SourceArtifact> derivedArtifact;
	/**
	 * Not serialized, so after deserialization it is null and getLazyFile builds it again on the
	 * next request.
	 */
	private transient OverthereFile resolvedFile;
	/**
	 * Transient cache of the file built for destinations that need EBCDIC transcoding.
	 */
	private transient OverthereFile resolvedZosFile;

	public DerivedArtifactFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
		this.derivedArtifact = derivedArtifact;
	}
	@Override
	public boolean isResolvable() {
		// Both the source artifact and its file must be present; getName depends on this check to
		// avoid a null dereference.
		return derivedArtifact.getSourceArtifact() != null && derivedArtifact.getSourceArtifact().getFile() != null;
	}

	@Override
	public InputStream getRawStream() {
        throw new UnsupportedOperationException("Raw stream is not available on derived artifact. Use source artifact or use input stream");
	}

	@Override
	protected synchronized OverthereFile getLazyFile() {
		if (resolvedFile == null) {
			// An empty placeholder map means nothing needs substituting, so the source content is
			// used as it is rather than copied through the enricher.
			if (derivedArtifact.getPlaceholders().isEmpty()) {
				resolvedFile = LocalFile.valueOf((new PlaceholdersUtil.SourceArtifactUtil(derivedArtifact.getSourceArtifact())).toLocalFile());
				logger.debug("Placeholders does not exist using file {} from artifact {}", resolvedFile, derivedArtifact);
			} else {
				logger.debug("Creating derived file for {}", derivedArtifact);
				// This enricher is built without a destination, unlike the ones in the copy
				// methods, so it yields the plain, untranscoded content.
				final StreamerFactory streamFactory = StreamFactoryUtil.fetchStreamFactory();
				DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(derivedArtifact, streamFactory);
				resolvedFile = dae.createDerivedFile();
				logger.debug("Derived file for {} created: {}", derivedArtifact, resolvedFile);
			}
		}
		return resolvedFile;
	}

	/**
	 * Keeps its own cache, separate from the resolvedFile cache of getLazyFile, so transcoded
	 * and plain content are never mixed between destinations.
	 */
	protected synchronized OverthereFile getLazyFileForZos(DerivedArtifactEnricher dae) {
		// Once the cache is set, later calls return it and ignore the enricher they pass in; the
		// first caller's enricher decides the content.
		if (resolvedZosFile == null) {
			logger.debug("Creating zos derived enrich file for {}", derivedArtifact);
			resolvedZosFile = dae.createDerivedFile();
			logger.debug("Derived zos derived enrich for {} created: {}", derivedArtifact, resolvedZosFile);
		}
		return resolvedZosFile;
	}

	@Override
	public Artifact underlyingArtifact() {
		return derivedArtifact;
	}

	public String getName() {
		if(isResolvable()){
			return derivedArtifact.getSourceArtifact().getFile().getName();
		}
		else{
			throw new RuntimeException("File name is not available because source artifact is not set");
		}
	}

	@Override
	public boolean isFile() {
		// Anything that is not a folder artifact counts as a file, including when the source
		// artifact is null.
		return !isDirectory();
	}

	@Override
	public boolean isDirectory() {
		// A null source artifact gives false, because instanceof is false for null.
		return derivedArtifact.getSourceArtifact() instanceof FolderArtifact;
	}

	/**
	 * Reflects only the plain cache; a filled EBCDIC cache alone still reports false.
	 */
	public boolean isResolved() {
		return resolvedFile != null;
	}

	@Override
	public void copyTo(OverthereFile dest) {
		// A new enricher is built on each call for this destination; besides the transcode
		// decision, it is used only if the EBCDIC cache is still empty.
		DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(derivedArtifact, StreamFactoryUtil.fetchStreamFactory(), dest);
		if(dae.getTranscodeSpec().isDestinationHostRequireTranscodeToEbcdic()) {
			// The cast assumes the cached file is a LocalFile; an empty map means no extra copy
			// settings.
			ArtifactCopier.copyWithConfig((LocalFile) getLazyFileForZos(dae), dest, new HashMap<>());
		} else {
			ArtifactCopier.copyWithConfig((LocalFile) getLazyFile(), dest, new HashMap<>());
		}
	}

	@Override
	public void copyToWithConfig(OverthereFile dest, Map<String, String> config) {
		// Same choice as copyTo, but the caller's config is passed through to ArtifactCopier.
		DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(derivedArtifact, StreamFactoryUtil.fetchStreamFactory(), dest);
		if(dae.getTranscodeSpec().isDestinationHostRequireTranscodeToEbcdic()) {
			ArtifactCopier.copyWithConfig((LocalFile) getLazyFileForZos(dae), dest, config);
		} else {
			ArtifactCopier.copyWithConfig((LocalFile) getLazyFile(), dest, config);
		}
	}

}
