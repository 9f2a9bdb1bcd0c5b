/*
 * Scans an artifact's files for placeholders and builds a derived copy with them replaced, walking
 * folders and archives recursively through TrueZIP TFile views. scanPlaceholders resets the
 * artifact's placeholder set, then recurses, skipping paths that match the exclude regex and
 * reading only names that match the text-file regex, in the charset its BOM indicates.
 * replacePlaceholders reuses the source file when there is nothing to do, or else copies it into a
 * new directory beside the source and rewrites each text entry of the copy. Every traversal
 * unmounts top-level archives in finally blocks, and all regexes share one static compiled-pattern
 * cache.
 */
package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.OutputSupplier;
import com.torrotro.deployit.engine.unicode.BOM;
import com.torrotro.deployit.engine.unicode.DetectBOM;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TFileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Placeholders {
	public static final String DEFAULT_DELIMS = "{{ }}";

	/**
	 * Compiled patterns are kept per regex string and never evicted. With COMMENTS, unescaped
	 * whitespace in a regex is ignored and # starts a comment, so a literal space must be escaped.
	 */
	public static LoadingCache<String, Pattern> patternMap = CacheBuilder.newBuilder().build(
		new CacheLoader<String, Pattern>() {
			@Override
			public Pattern load(String key) throws Exception {
				return Pattern.compile(key, Pattern.CASE_INSENSITIVE|Pattern.COMMENTS);
			}
		});

	/**
	 * The file must be non-null and a LocalFile, or IllegalArgumentException is thrown. The set is
	 * reset before the opt-out check, so an artifact with scanning disabled ends with an empty set
	 * instead of leftover placeholders.
	 */
	public static void scanPlaceholders(SourceArtifact artifact, PlaceholderScanner scanner) {
		final OverthereFile artifactFile = artifact.getFile();

		Preconditions.checkArgument(artifactFile != null, artifact + " has no file");
		Preconditions.checkArgument(artifactFile instanceof LocalFile, "Cannot scan for placeholders in [%s] because its file is not a LocalFile but a [%s]", artifact, artifactFile.getClass().getName());

		artifact.setPlaceholders(Sets.<String>newTreeSet());

		// An absent property means scanning is on; only an explicit false turns it off.
		if (artifact.hasProperty("scanPlaceholders") && !(Boolean) artifact.getProperty("scanPlaceholders")) {
			logger.debug("Artifact [{}] has disabled placeholder scanning", artifact);
			return;
		}

		// A directory root gets the NULL detector so it is never taken for an archive, while a
		// file root keeps default detection and can be opened as an archive.
		TFile from = asTfile(artifactFile);
		try {
			doScanPlaceholders(artifact, from, scanner, true);
		} finally {
			umountQuietly(from);
		}
	}

	/**
	 * isRoot is true only for the first call; a FolderArtifact root is never excluded, even when
	 * its path matches the exclude regex.
	 */
	private static void doScanPlaceholders(SourceArtifact artifact, TFile from, PlaceholderScanner scanner, boolean isRoot) {
		if (shouldExcludeFile(from, artifact, isRoot)) {
			return;
		}

		logger.debug("File [{}] is a [directory, archive, file]: [{}, {}, {}]", from, from.isDirectory(), from.isArchive(), from.isFile());

		if (from.isDirectory()) {
			try {
				// Children are listed with the ALL detector, so an archive found inside the tree
				// appears as a directory and the recursion goes into its entries.
				for (TFile f : from.listFiles(TArchiveDetector.ALL)) {
					doScanPlaceholders(artifact, f, scanner, false);
				}
			} finally {
				umountQuietly(from);
			}
		} else if (isTextFile(from.getName(), artifact.getTextFileNamesRegex())) {
			// Results from every file collect in the sorted set created in scanPlaceholders, so a
			// placeholder found in several files is stored once.
			artifact.getPlaceholders().addAll(readPlaceholders(artifact, from, scanner));
		}
	}

	private static Set<String> readPlaceholders(SourceArtifact artifact, TFile from, PlaceholderScanner scanner) {
		try {
			// Without a BOM the platform default charset is used; otherwise the charset the BOM
			// names.
			BOM bom = DetectBOM.detect(from);
			Charset charset = bom.getCharset();
			final TFileReader reader;

			if (bom.isDefaultCharset()) {
				logger.debug("Replacing placeholders in [{}] using default charset", from);
				reader = new TFileReader(from);
			} else {
				logger.debug("Replacing placeholders in [{}] using charset [{}]", from, charset);
				reader = new TFileReader(from, charset.newDecoder());
			}

			try {
				if (artifact.hasProperty("delimiters")) {
					// The artifact's own delimiters property is passed through; without it the
					// scanner's one-argument form decides.
					return scanner.scan(reader, (String) artifact.getProperty("delimiters"));
				} else {
					return scanner.scan(reader);
				}
			} finally {
				Closeables.closeQuietly(reader);
			}
		} catch (IOException exc) {
			// Both catch blocks rethrow with the file path added, so the failing entry can be
			// identified.
			throw new RuntimeIOException(String.format("Cannot scan placeholders in [%s]", from), exc);
		} catch (RuntimeException exc) {
			throw new RuntimeException(String.format("Cannot scan placeholders in [%s]", from), exc);
		}
	}

	/**
	 * There are three outcomes: no source artifact sets the file to null; no placeholders or a
	 * binary root file reuses the source file unchanged; otherwise a copy is made and rewritten.
	 */
	public static void replacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, PlaceholderReplacer replacer) {
		if (derivedArtifact.getSourceArtifact() == null) {
			derivedArtifact.setFile(null);
		} else {
			OverthereFile fromFile = derivedArtifact.getSourceArtifact().getFile();
			Preconditions.checkArgument(fromFile != null, "[%s] has no file", derivedArtifact.getSourceArtifact());
			Preconditions.checkArgument(fromFile instanceof LocalFile, "Cannot replace placeholders in [%s] because its file is not a LocalFile but a [%s]",
				derivedArtifact.getSourceArtifact(),
				fromFile.getClass().getName());

			TFile from = null;
			try {
				from = getTFileWithCorrectDirectoryDetection(fromFile);
				// Only a plain file can count as binary, so directories and archives opened as
				// directories always take the copy path.
				boolean isBinaryFile = from.isFile() && (!isTextFile(fromFile.getName(), getTextFileNamesRegex(derivedArtifact)));

				if (derivedArtifact.getPlaceholders().isEmpty() || isBinaryFile) {
					derivedArtifact.setFile(fromFile);
				} else {
					OverthereFile derivedFile = getOutputFile(derivedArtifact);
					try {
						// The source is copied first and only the copy is rewritten, so the source
						// file is never modified.
						fromFile.copyTo(derivedFile);
						TFile to = getTFileWithCorrectDirectoryDetection(derivedFile);
						try {
							doReplacePlaceholders(derivedArtifact, to, replacer, true);
							// Flushes a changed top-level archive before the finally block
							// unmounts it, so that a write failure surfaces as an exception.
							saveArchive(to);
						} finally {
							umountQuietly(to);
						}
						derivedArtifact.setFile(derivedFile);
					} finally {
						// The new output directory must hold exactly the one copied file. It is left
						// empty when the copy failed, and the check is skipped so that error is kept.
						if (!derivedFile.getParentFile().listFiles().isEmpty())
							Preconditions.checkState(derivedFile.getParentFile().listFiles().size() == 1, "Should only be one file in the deployed dir, was %s", derivedFile.getParentFile().listFiles());
					}
				}
			} finally {
				umountQuietly(from);
			}
		}
	}

	/**
	 * The parent directory gets the NULL detector, so only the file itself may be recognised as an
	 * archive; a directory named like an archive, such as app.jar, is treated as a plain
	 * directory.
	 */
	private static TFile getTFileWithCorrectDirectoryDetection(OverthereFile derivedFile) {
		TFile to;
		if (derivedFile.isDirectory()) {
			to = new TFile(derivedFile.getPath(), TArchiveDetector.NULL);
		} else {
			String parentPath = derivedFile.getParentFile().getPath();
			to = new TFile(new TFile(parentPath, TArchiveDetector.NULL), derivedFile.getName(), TArchiveDetector.ALL);
		}
		return to;
	}

	private static void doReplacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, TFile to,
			PlaceholderReplacer replacer, boolean isRoot) {
		// Exclusion is checked at every node, so an excluded directory is pruned together with
		// everything under it.
		final boolean include = !shouldExcludeFile(to, derivedArtifact.getSourceArtifact(), isRoot);
		if (include && to.isDirectory()) {
			try {
				for (TFile t : to.listFiles(TArchiveDetector.ALL)) {
					doReplacePlaceholders(derivedArtifact, t, replacer, false);
				}
			} finally {
				umountQuietly(to);
			}
		} else if (include && isTextFile(to.getName(), getTextFileNamesRegex(derivedArtifact))) {
			replace(to, replacer, derivedArtifact);
		}
	}

	/**
	 * Output goes first to a local temp file while the entry is still being read; after both
	 * streams are closed, the temp bytes are copied over the entry.
	 */
	private static void replace(final TFile toBeReplaced, PlaceholderReplacer replacer, DerivedArtifact<? extends SourceArtifact> artifact) {
		try {
			BOM bom = DetectBOM.detect(toBeReplaced);
			// createTempFile needs a prefix of at least three characters, so an entry named "a"
			// throws IllegalArgumentException, which the catch below rewraps.
			File tempFile = File.createTempFile(toBeReplaced.getName(), ".tmp");
			try {
				final TFileReader reader;
				final Writer writer;

				if (bom.isDefaultCharset()) {
					logger.debug("Replacing placeholders in [{}] using default charset", toBeReplaced);
					reader = new TFileReader(toBeReplaced);
					writer = new OutputStreamWriter(new FileOutputStream(tempFile));
				} else {
					logger.debug("Replacing placeholders in [{}] using charset [{}]", toBeReplaced, bom.getCharset());
					reader = new TFileReader(toBeReplaced, bom.getCharset().newDecoder());
					// The writer uses the same charset as the reader, so the rewritten file keeps
					// the original encoding.
					writer = new OutputStreamWriter(new FileOutputStream(tempFile), bom.getCharset().newEncoder());
				}

				try {
					if (artifact.getSourceArtifact().hasProperty("delimiters")) {
						replacer.replace(reader, writer, artifact.getPlaceholders(), (String)artifact.getSourceArtifact().getProperty("delimiters"));
					} else {
						replacer.replace(reader, writer, artifact.getPlaceholders());
					}
					// This explicit close lets a flush or encoding failure propagate as
					// IOException; the closeQuietly calls in finally would swallow it.
					writer.close();
				} finally {
					Closeables.closeQuietly(reader);
					Closeables.closeQuietly(writer);
				}

				Files.copy(tempFile, new OutputSupplier<OutputStream>() {
					@Override
					public OutputStream getOutput() throws IOException {
						return new TFileOutputStream(toBeReplaced);
					}
				});
			} finally {
				// The temp file is removed whether or not the copy back succeeded; a failed delete
				// is only logged.
				if (!tempFile.delete()) {
					logger.warn("Cannot delete temporary file [{}]", tempFile);
				}
			}
		} catch (IOException exc) {
			throw new RuntimeIOException(String.format("Cannot replace placeholders in [%s]", toBeReplaced), exc);
		} catch (RuntimeException exc) {
			// Runtime failures from the replacer are also rethrown as RuntimeIOException carrying
			// the path.
			throw new RuntimeIOException(String.format("Cannot replace placeholders in [%s]", toBeReplaced), exc);
		}
	}

	/**
	 * The directory is named after the artifact plus a random non-negative number, for example
	 * "app" and 48213 give "app48213", with a new number drawn until no such directory exists. The
	 * returned file keeps the source's file name inside it.
	 */
	private static OverthereFile getOutputFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
		OverthereFile sourceFile = derivedArtifact.getSourceArtifact().getFile();
		final OverthereFile workDir = sourceFile.getParentFile();
		OverthereFile deployedArtifactDir;
		Random r = new Random();
		final String baseName = derivedArtifact.getName();
		do {
			final String name = baseName + Math.abs(r.nextInt());
			deployedArtifactDir = workDir.getFile(name);
		} while(deployedArtifactDir.exists());
		deployedArtifactDir.mkdir();
		return deployedArtifactDir.getFile(sourceFile.getName());
	}

	private static File saveArchive(TFile outputArchive) {
		// Only a top-level archive mounted as a directory is unmounted here, and unlike
		// umountQuietly a failure is thrown.
		if (outputArchive.isArchive() && outputArchive.getEnclArchive() == null && outputArchive.isDirectory()) {
			try {
				TFile.umount(outputArchive);
			} catch (IOException exc) {
				throw new RuntimeIOException(String.format("Cannot write archive [%s]", outputArchive), exc);
			}
		}
		return new File(outputArchive.getPath());
	}

	/**
	 * matches() requires the whole path to match the exclude regex; a null or empty regex excludes
	 * nothing.
	 */
	private static boolean shouldExcludeFile(TFile f, SourceArtifact artifact, boolean isRoot) {
        if (isRoot && artifact instanceof FolderArtifact) {
            return false;
        }
		if (Strings.emptyToNull(artifact.getExcludeFileNamesRegex()) == null) {
			return false;
		} else {
			Pattern excludeFileNamesPattern = patternMap.getUnchecked(artifact.getExcludeFileNamesRegex());
			final Matcher excludeFileNamesMatcher = excludeFileNamesPattern.matcher(f.getPath());
			final boolean exclude = excludeFileNamesMatcher.matches();
			if (exclude) {
				logger.debug("Excluding file [{}] from scanning", f);
			}
			return exclude;
		}
	}

	private static boolean isTextFile(String name, String textFileNamesRegex) {
		// A missing text-file regex fails here with NullPointerException instead of matching
		// nothing.
		Preconditions.checkNotNull(textFileNamesRegex, "Regex is null");
		Pattern textFileNamesPattern = patternMap.getUnchecked(textFileNamesRegex);
		final Matcher textFileNamesMatcher = textFileNamesPattern.matcher(name);
		final boolean isTextFile = textFileNamesMatcher.matches();
		logger.debug("Determined [{}] to be a {} file", name, isTextFile ? "text" : "binary");
		return isTextFile;
	}

	private static String getTextFileNamesRegex(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
		return derivedArtifact.getSourceArtifact().getTextFileNamesRegex();
	}

	private static TFile asTfile(final OverthereFile file) {
		// The cast depends on the LocalFile check made by the public caller.
		File from = ((LocalFile) file).getFile();
		if (from.isDirectory()) {
			return new TFile(from, TArchiveDetector.NULL);
		} else {
			return new TFile(from);
		}
	}

	/**
	 * Exceptions are logged and swallowed, so cleanup in a finally block cannot hide an earlier
	 * failure; null and nested archives are ignored.
	 */
	private static void umountQuietly(TFile file) {
		// only top-level archives are unmounted
		if(file != null && file.isArchive() && file.getEnclArchive() == null) {
			try{
				TFile.umount(file);
			} catch(Exception e) {
				logger.error("Cannot umount [{}], ignoring exception.", file);
				logger.debug("Exception while umounting was: ", e);
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(Placeholders.class);
}
