package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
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
import de.schlichtherle.truezip.file.TFileReader;
import de.schlichtherle.truezip.file.TFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for scanning and replacing placeholders.
 */
public class Placeholders {

    /**
     * Default delimiters used for enclosing placeholders.  Equals {{ }}.
     */
    public static final String DEFAULT_DELIMS = "{{ }}";

    /**
     * Scans a file for placeholders and fills the <code>artifact.placeholders</code> field.  Does a depth-first scan.
     *
     * @param artifact  the artifact to scan placeholders in
     * @param scanner   the PlaceholderScanner to use
     */
    public static void scanPlaceholders(SourceArtifact artifact, PlaceholderScanner scanner) {
        Preconditions.checkArgument(artifact.getFile() != null, "%s has no file", artifact);
        Preconditions.checkArgument(artifact.getFile() instanceof LocalFile, "Cannot scan for placeholders in %s because its file is a %s and not a %s", artifact, artifact.getFile().getClass().getName(), LocalFile.class.getName());

        // Reset before the opt-out check, so a skipped artifact ends with an empty set. The sorted
        // set also merges placeholders found in several files.
        artifact.setPlaceholders(Sets.<String>newTreeSet());
        // Only an explicit false skips scanning; without the property the artifact is scanned.
        if (artifact.hasProperty("scanPlaceholders") && !(Boolean) artifact.getProperty("scanPlaceholders")) {
            return;
        }

        TFile from = asTfile(artifact.getFile());
        try {
            // isRoot is true only here, so the root of a folder artifact is never excluded.
            doScanPlaceholders(artifact, from, scanner, true);
        } finally {
            umountQuietly(from);
        }
    }

    /**
     * Scans a single TFile for placeholders and adds them to the artifact.
     *
     * @param artifact the source artifact to scan
     * @param from     the file to scan
     * @param scanner the scanner to use
     */
    private static void doScanPlaceholders(SourceArtifact artifact, TFile from, PlaceholderScanner scanner, boolean isRoot) {
        if (shouldExcludeFile(from, artifact, isRoot)) {
            return;
        }
        if (from.isDirectory()) {
            try {
                for (TFile f : from.listFiles()) {
                    // Re-wrapping gives child directories the NULL detector and child files
                    // default detection, so archives nested in the tree are scanned too.
                    f = asTfile(f);
                    doScanPlaceholders(artifact, f, scanner, false);
                }
            } finally {
                // Releases the archive once its entries are listed; this has no effect unless from
                // is a top-level archive.
                umountQuietly(from);
            }
        } else if (isTextFile(from.getName(), artifact.getTextFileNamesRegex())) {
            artifact.getPlaceholders().addAll(readPlaceholders(artifact, from, scanner));
        }
    }

    /**
     * Reads placeholders from a file, using the artifact's delimiters if it defines them.
     *
     * @param artifact the source artifact to read
     * @param from     the file to read the artifact from
     * @param scanner scanner to use. Must not be null.
     * @return set of the placeholders that were found
     */
    private static Set<String> readPlaceholders(SourceArtifact artifact,
                                                TFile from, PlaceholderScanner scanner) {
        Set<String> placeholders;
        Reader in = null;
        try {
            logger.trace("Reading placeholders from file {}", from.getPath());
            in = new TFileReader(from);
            if (artifact.hasProperty("delimiters")) {
                placeholders = scanner.scan(in, (String) artifact.getProperty("delimiters"));
            } else {
                placeholders = scanner.scan(in);
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot scan for placeholders in " + from, exc);
        } catch (RuntimeException exc) {
            // Wraps runtime failures so the message names the file being scanned.
            throw new RuntimeException("Cannot scan for placeholders in " + from, exc);
        } finally {
            // in is still null if opening the reader failed.
            Closeables.closeQuietly(in);
        }
        return placeholders;
    }

    /**
     * Replaces placeholders in a copy of the source artifact's file.  Does a depth-first scan.  The derived artifact's
     * file is set to the copy, or to the source file when there are no placeholders or the file is binary.
     *
     * @param derivedArtifact  the artifact to replace placeholders in
     * @param replacer    the PlaceholderReplacer to use
     */
    public static void replacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, PlaceholderReplacer replacer) {
        // Without a source artifact there is nothing to derive, so the file is cleared.
        if (derivedArtifact.getSourceArtifact() == null) {
            derivedArtifact.setFile(null);
        } else {
            OverthereFile fromFile = derivedArtifact.getSourceArtifact().getFile();
            Preconditions.checkArgument(fromFile != null, "%s has no file", derivedArtifact.getSourceArtifact());
            Preconditions.checkArgument(fromFile instanceof LocalFile, "Cannot replace placeholders in %s because its file is not a LocalFile but a %s", derivedArtifact.getSourceArtifact(), fromFile.getClass().getName());
            TFile from = null;
            try {
                from = getTFileWithCorrectDirectoryDetection(fromFile);
                // A directory never counts as binary; only a plain file whose name fails the text
                // regex does.
                boolean isBinaryFile = from.isFile() && !isTextFile(fromFile.getName(), getTextFileNamesRegex(derivedArtifact));
                if (derivedArtifact.getPlaceholders().isEmpty() || isBinaryFile) {
                    // Save ourselves the trouble
                    derivedArtifact.setFile(fromFile);
                } else {
                    OverthereFile derivedFile = getOutputFile(derivedArtifact);
                    boolean replaced = false;
                    try {
                        // The copy is replaced in place; the source file is never modified.
                        fromFile.copyTo(derivedFile);
                        TFile to = getTFileWithCorrectDirectoryDetection(derivedFile);
                        try {
                            doReplacePlaceholders(derivedArtifact, to, replacer, true);
                            // Unlike umountQuietly in the finally block, this throws if the
                            // archive cannot be written, so a failed write is never reported as
                            // success.
                            saveArchive(to);
                        } finally {
                            umountQuietly(to);
                        }
                        derivedArtifact.setFile(derivedFile);
                        replaced = true;
                    } finally {
                        // Checked only once copying and replacing succeed, so their error is kept.
                        // The fresh directory from getOutputFile must hold only the copied file.
                        if (replaced) {
                            Preconditions.checkState(derivedFile.getParentFile().listFiles().size() == 1, "Should only be one file in the deployed dir, was %s", derivedFile.getParentFile().listFiles());
                        }
                    }
                }
            } finally {
                // from stays null if detection threw; umountQuietly accepts null.
                umountQuietly(from);
            }
        }
    }

    private static TFile getTFileWithCorrectDirectoryDetection(OverthereFile derivedFile) {
        TFile to;
        if (derivedFile.isDirectory()) {
            // If it's a directory, don't trigger archive detection in the parent.
            to = new TFile(derivedFile.getPath(), TArchiveDetector.NULL);
        } else {
            // If it's a file, we may need to scan the parent, in order to trigger archive detection for it.
            String parentPath = derivedFile.getParentFile().getPath();
            // The parent gets the NULL detector so no part of the parent path is treated as an
            // archive. The file itself gets ALL detection, so an archive such as "app.war" is
            // opened and its entries are visited as a directory.
            to = new TFile(new TFile(parentPath, TArchiveDetector.NULL), derivedFile.getName(), TArchiveDetector.ALL);
        }
        return to;
    }

    private static void doReplacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, TFile to, PlaceholderReplacer replacer, boolean mayBeArchiveRoot) {
        // Exclusion always uses the source artifact's regex.
        boolean include = !shouldExcludeFile(to, derivedArtifact.getSourceArtifact(), mayBeArchiveRoot);
        if (include && to.isDirectory()) {
            try {
                for (TFile t : to.listFiles()) {
                    t = asTfile(t);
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
     * Replacement goes through a temporary file: the whole target is read and replaced into the
     * temp file before the target, which may be an entry inside an archive, is reopened for
     * writing.
     */
    private static void replace(TFile toBeReplaced, PlaceholderReplacer replacer, DerivedArtifact<? extends SourceArtifact> artifact) {
        File tempFile = null;
        try {
            logger.trace("Placeholders.replace charset = {}", Charset.defaultCharset().name());
            Reader reader = null;
            Writer writer = null;

            tempFile = File.createTempFile(toBeReplaced.getName(), ".tmp");

            CharsetDecoder decoder = null;
            CharsetEncoder encoder = null;

            // Only files with no BOM are read and written in the platform default charset.
            BOM bom = DetectBOM.detect(toBeReplaced);
            logger.debug("File: '{}' BOM: {}", toBeReplaced, bom);

            // Pick the charset from the detected BOM, falling back to the platform default
            switch (bom) {
                case NONE:
                    decoder = Charset.defaultCharset().newDecoder();
                    encoder = Charset.defaultCharset().newEncoder();
                    break;
                case UTF8:
                    decoder = Charsets.UTF_8.newDecoder();
                    encoder = Charsets.UTF_8.newEncoder();
                    break;
                case UTF16BE:
                    decoder = Charsets.UTF_16BE.newDecoder();
                    encoder = Charsets.UTF_16BE.newEncoder();
                    break;
                case UTF16LE:
                    decoder = Charsets.UTF_16LE.newDecoder();
                    encoder = Charsets.UTF_16LE.newEncoder();
                    break;
                default:
                    break;
            }
            try {
                reader = new TFileReader(toBeReplaced, decoder);
                // The same charset decodes and encodes, so a leading BOM is read as an ordinary
                // character and written back unchanged.
                writer = new OutputStreamWriter(new FileOutputStream(tempFile), encoder);

                if (artifact.getSourceArtifact().hasProperty("delimiters")) {
                    replacer.replace(reader, writer, artifact.getPlaceholders(), (String) artifact.getSourceArtifact().getProperty("delimiters"));
                } else {
                    replacer.replace(reader, writer, artifact.getPlaceholders());
                }

            } finally {
                Closeables.closeQuietly(reader);
                Closeables.closeQuietly(writer);
            }
            try {
                // Both coders were used by the first pass and are stateful, so they are reset
                // before being reused for the copy back.
                decoder.reset();
                encoder.reset();
                reader = new InputStreamReader(new FileInputStream(tempFile), decoder);
                // false means overwrite, so the target ends up holding exactly the replaced text.
                writer = new TFileWriter(toBeReplaced, false, encoder);

                CharStreams.copy(reader, writer);
            } finally {
                // Closed with close() rather than quietly, so a failed flush of the rewritten file
                // surfaces as an IOException.
                reader.close();
                writer.close();
            }


        } catch (UnsupportedCharsetException exc) {
            logger.error("Unsupported characterset in " + toBeReplaced, exc);
            // Logged with the file name, then rethrown unchanged.
            throw exc;
        } catch (IllegalCharsetNameException exc) {
            logger.error("Illegal character set name in " + toBeReplaced, exc);
            throw exc;
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot replace placeholders in " + toBeReplaced, exc);
        } finally {
            // The temp file is always deleted; a failed delete is only logged.
            if (tempFile != null && !tempFile.delete()) {
                logger.warn("Couldn't delete temporary file: {}", tempFile);
            }
        }
    }


    private static OverthereFile getOutputFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        OverthereFile sourceFile = derivedArtifact.getSourceArtifact().getFile();

        OverthereFile workDir = sourceFile.getParentFile();
        OverthereFile deployedArtifactDir;

        Random r = new Random();

        String baseName = derivedArtifact.getName();
        do {
            // Picks a random sibling directory of the source file until one does not exist, e.g.
            // "app" + 48213 gives "app48213". The returned file has the source's name and does not
            // exist yet.
            String name = baseName + Math.abs(r.nextInt());
            deployedArtifactDir = workDir.getFile(name);
        } while (deployedArtifactDir.exists());
        deployedArtifactDir.mkdir();

        return deployedArtifactDir.getFile(sourceFile.getName());
    }


    /**
     * If the file is a top level archive that exists as a directory in this process, saves it.
     *
     * @return a plain File for the archive's path.
     */
    private static File saveArchive(TFile outputArchive) {
        // Only a top-level archive is unmounted here. Nested archives are written when their
        // enclosing archive is unmounted.
        if (outputArchive.isArchive() && outputArchive.getEnclArchive() == null && outputArchive.isDirectory()) {
            try {
                TFile.umount(outputArchive);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot write archive " + outputArchive, exc);
            }
        }
        return new File(outputArchive.getPath());
    }

    /**
     * Determines whether the file should be excluded from scanning. Files whose path matches the artifact's exclude
     * regex are excluded; the root of a folder artifact is always included.
     *
     * @param f        the file to check
     * @param artifact the artifact we are scanning
     * @param isRoot   whether the file represents the root file that we are scanning in.
     * @return true if the file should be excluded
     */
    private static boolean shouldExcludeFile(TFile f, SourceArtifact artifact, boolean isRoot) {
        // A folder artifact's root is always included, even when its path matches the exclude
        // regex.
        if (isRoot && artifact instanceof FolderArtifact) {
            // Always include root of folder
            return false;
        }

        // Exclude file names that match the exclude filter
        if (Strings.emptyToNull(artifact.getExcludeFileNamesRegex()) == null) {
            // A null or empty exclude regex excludes nothing.
            return false;
        }
        Pattern excludeFileNamesPattern = patternMap.getUnchecked(artifact.getExcludeFileNamesRegex());
        // The regex must match the whole path, not just the file name.
        Matcher excludeFileNamesMatcher = excludeFileNamesPattern.matcher(f.getPath());
        boolean exclude = excludeFileNamesMatcher.matches();
        if (exclude) {
            logger.debug("Excluding file {} from scanning", f);
        }
        return exclude;
    }

    private static boolean isTextFile(String name, String textFileNamesRegex) {
        Preconditions.checkNotNull(textFileNamesRegex, "Regex is null");
        Pattern textFileNamesPattern = patternMap.getUnchecked(textFileNamesRegex);
        // Unlike exclusion, the text regex must match the whole file name only.
        Matcher textFileNamesMatcher = textFileNamesPattern.matcher(name);
        boolean isTextFile = textFileNamesMatcher.matches();
        logger.debug("Determined {} to be a {} file", name, isTextFile ? "text" : "binary");
        return isTextFile;
    }

    /**
     * Get the "textFileNamesRegex" property to use for this derived artifact. The source artifact's property is used.
     *
     * @param derivedArtifact the derived artifact to get the regex for. It must have a source artifact.
     * @return the regex from the source artifact
     */
    private static String getTextFileNamesRegex(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        return derivedArtifact.getSourceArtifact().getTextFileNamesRegex();
    }

    private static TFile asTfile(OverthereFile file) {
        File fromFile = ((LocalFile) file).getFile();
        return asTfile(fromFile);
    }

    private static TFile asTfile(File fromFile) {
        File from = fromFile;
        // Unwrapped to a plain File so the new TFile picks its own archive detection.
        if (from instanceof TFile) {
            from = ((TFile) from).getFile();
        }

        if (from.isDirectory()) {
            // If it's a directory, don't trigger archive detection in the parent.
            return new TFile(from, TArchiveDetector.NULL);
        } else {
            return new TFile(from);
        }
    }


    private static void umountQuietly(TFile file) {
        // Nested archives and plain files are skipped; failures are logged and never thrown, so
        // cleanup in finally blocks cannot mask the original error.
        if (file != null && file.isArchive() && file.getEnclArchive() == null) {
            try {
                TFile.umount(file);
            } catch (Exception e) {
                logger.error("Couldn't umount [{}], ignoring exception.", file);
                logger.debug("Exception while umounting was: ", e);
            }
        }
    }


    private static final Logger logger = LoggerFactory.getLogger(Placeholders.class);

    /**
     * One unbounded cache keyed by the regex string. COMMENTS mode ignores whitespace and treats #
     * as a comment start, so a literal space or # must be escaped. An invalid regex makes
     * getUnchecked throw.
     */
    public static LoadingCache<String, Pattern> patternMap = CacheBuilder.newBuilder().build(new CacheLoader<String, Pattern>() {
        @Override
        public Pattern load(String key) throws Exception {
            return Pattern.compile(key, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
        }
    });
}
