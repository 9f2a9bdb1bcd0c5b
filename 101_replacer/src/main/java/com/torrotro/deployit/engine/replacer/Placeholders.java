/*
 * Scans source artifacts for placeholders and builds derived artifacts with the placeholders
 * replaced, reading and writing files inside archives as if they were plain files. Scanning and
 * replacing both walk the file tree recursively. Excluded paths are skipped when scanning and
 * copied unchanged when replacing, directories are descended, and files whose name matches the
 * text-file regex go through the supplied scanner or replacer. Replacement writes into a newly
 * created sibling directory of the source file, then unmounts the top-level output archive so its
 * contents reach disk before the derived artifact points at it. Compiled regexes are cached in a
 * shared static map keyed by regex string.
 */
package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileReader;
import de.schlichtherle.truezip.file.TFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps handling placeholders that need to be replaced in artifacts.
 * <p/>
 * Use this class to scan an artifact for placeholders, and replace them with
 * the values that are specified on the derived artifact.
 * <p/>
 * The class uses TrueZip to read/write files inside archives, without having
 * to consider if a file is in an archive or not.
 */
public class Placeholders {
    
    private static final Logger logger = LoggerFactory.getLogger(Placeholders.class);

    /**
     * Each regex is compiled on its first lookup and cached after that. The COMMENTS flag makes
     * whitespace in a regex insignificant and starts a comment at #, so a literal space or # in a
     * file-name regex must be escaped.
     */
    public static Map<String, Pattern> patternMap = new MapMaker().makeComputingMap(new Function<String, Pattern>() {
        @Override
        public Pattern apply(String regex) {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
        }
    });

    /**
     * Scan a source deployable for placeholders and add these placeholders to its <tt>placeholders</tt> property.
     * This method will set an empty collection of placeholders even if there are no placeholders in the file.
     *
     * @param sa the deployable to scan for placeholders
     */
    public static void scanPlaceholders(SourceArtifact sa, PlaceholderScanner scanner) {
        Preconditions.checkArgument(sa.getFile() != null, sa + " has no file");
        Preconditions.checkArgument(sa.getFile() instanceof LocalFile, "Cannot scan for placeholders in " + sa + " because its file is a " + sa.getFile().getClass().getName() + " and not a " + LocalFile.class.getName());

        // The set is reset before the opt-out check, so a disabled scan still leaves an empty
        // collection and clears earlier results. A TreeSet keeps names sorted and drops duplicates
        // found in several files.
        sa.setPlaceholders(Sets.<String>newTreeSet());
        // Only an explicit false skips the scan; an absent property scans. A null value would
        // throw on unboxing, and a non-Boolean value throws ClassCastException.
        if(sa.hasProperty("scanPlaceholders") && ((Boolean)sa.getProperty("scanPlaceholders")) == false) {
            return;
        }
        // asTfile gives a real directory no archive detection, while a plain file keeps the
        // default detection, so an archive file can be walked like a directory.
        TFile from = asTfile(sa.getFile());
        try {
            doScanPlaceholders(sa, from, scanner);
        } finally {
            umountQuietly(from);
        }
    }

    private static void doScanPlaceholders(SourceArtifact sa, TFile from, PlaceholderScanner scanner) {
        // Exclusion is tested before the directory check, so an excluded directory's whole subtree
        // is skipped. The regex is matched against the full path.
        if (shouldExcludeFile(from, sa.getExcludeFileNamesRegex())) {
            return;
        }
        if (from.isDirectory()) {
            try {
                for (TFile f : from.listFiles()) {
                    // Each child is rewrapped so the directory-versus-archive detection rule is
                    // applied again at every level.
                    f = asTfile(f);
                    doScanPlaceholders(sa, f, scanner);
                }
            } finally {
                umountQuietly(from);
            }
        } else if (isTextFile(from, sa.getTextFileNamesRegex())) {
            // Placeholders from all text files are merged into the one set created in
            // scanPlaceholders, which must run first.
            sa.getPlaceholders().addAll(readPlaceholders(from, scanner));
        }
    }

    
    private static Set<String> readPlaceholders(TFile from, PlaceholderScanner scanner) {
        Reader in = null;
        try {
            logger.trace("Reading placeholders from file {}", from.getPath());
            in = new TFileReader(from);
            // The reader is closed in finally. IOExceptions and runtime failures are both rethrown
            // wrapped, with a message naming the file.
            return scanner.scan(in);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot scan for placeholders in " + from, exc);
        } catch (RuntimeException exc) {
            throw new RuntimeException("Cannot scan for placeholders in " + from, exc);
        } finally {
            Closeables.closeQuietly(in);
        }
    }
    
    /**
     * Replace placeholders in a derived artifact by using the values specified in its placeholders.
     * If there are no placeholders or the source file is binary, the source file is used as is.
     *
     * @param derivedArtifact the DerivedArtifact whose placeholders should be replaced
     */
    public static void replacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, PlaceholderReplacer replacer) {
        final SourceArtifact sa = (SourceArtifact) derivedArtifact.getSourceArtifact();
        // A derived artifact without a source gets no file rather than an error.
        if (sa == null) {
            derivedArtifact.setFile(null);
        } else {
            OverthereFile fromFile = sa.getFile();
            Preconditions.checkArgument(fromFile != null, "%s has no file", sa);
            Preconditions.checkArgument(fromFile instanceof LocalFile, "Cannot replace placeholders in %s because its file is not a LocalFile but a %s", sa, fromFile.getClass().getName());
            TFile from = asTfile(fromFile);
            try {
                // Only a plain file can count as binary; a directory always goes on to the
                // recursive copy.
                boolean isBinaryFile = from.isFile() && !isTextFile(from, getTextFileNamesRegex(derivedArtifact));
                // When there is nothing to replace, no copy is made and the derived artifact
                // shares the source's file.
                if (derivedArtifact.getPlaceholders().isEmpty() || isBinaryFile) {
                    // nothing to replace, so use the source file as is
                    derivedArtifact.setFile(fromFile);
                } else {
                    TFile to = getOutputFile(derivedArtifact);
                    try {
                        doReplacePlaceholders(derivedArtifact, from, to, replacer);
                        // saveArchive must run before the final unmount in finally, so that a
                        // rebuilt archive is committed while it is still mounted for writing.
                        File deployedFile = saveArchive(to);
                        derivedArtifact.setFile(LocalFile.valueOf(deployedFile));
                    } finally {
                        umountQuietly(to);
                    }
                }
            } finally {
                umountQuietly(from);
            }
        }
    }

    private static void doReplacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, TFile from, TFile to, PlaceholderReplacer replacer) {
        // Excluded entries, whether directories or files, and non-text files all reach the final
        // branch and are copied as they are.
        boolean include = !shouldExcludeFile(from, getExcludeFileNamesRegex(derivedArtifact));

        if (include && from.isDirectory()) {
            try {
                // Non-recursive, so the parent must already exist; getOutputFile creates the
                // top-level directory, and recursion creates each level before its children.
                mkdir(to);
                for (TFile f : from.listFiles()) {
                    f = asTfile(f);
                    // The target child uses full archive detection, so a child named like an
                    // archive is written as an archive.
                    TFile t = getToFile(to, f);
                    doReplacePlaceholders(derivedArtifact, f, t, replacer);
                }
            } finally {
                umountQuietly(from);
                umountQuietly(to);
            }
        } else if (include && isTextFile(from, getTextFileNamesRegex(derivedArtifact))) {
            replace(from, to, replacer, derivedArtifact.getPlaceholders());
        } else {
            try {
                // copies files and excluded directories recursively, unchanged
                from.cp_rp(to);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot copy " + from + " to " + to, exc);
            }
        }
    }


    private static void mkdir(TFile to) {
        try {
            to.mkdir(false);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot create directory " + to, exc);
        }
    }

    private static void replace(TFile from, TFile to, PlaceholderReplacer replacer, Map<String,String> resolution) {
        Reader reader = null;
        Writer writer = null;
        try {
            reader = new TFileReader(from);
            writer = new TFileWriter(to);
            replacer.replace(reader, writer, resolution);
            // The writer is closed inside the try so a failure while flushing is reported. The
            // quiet close afterwards only matters on the error path.
            writer.close();
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot copy " + from + " to " + to + " while replacing placeholders", exc);
        } finally {
            Closeables.closeQuietly(reader);
            Closeables.closeQuietly(writer);
        }
    }

    /**
     * Picks an unused directory under the source file's parent: first the derived artifact's name,
     * then that name plus a random number. For example, if /work/app exists, /work/app123456 is
     * tried. For /work/app.ear the result is /work/app/app.ear.
     */
    private static final TFile getOutputFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        SourceArtifact sourceArtifact = (SourceArtifact) derivedArtifact.getSourceArtifact();
        OverthereFile sourceFile = sourceArtifact.getFile();
        OverthereFile workDir = sourceFile.getParentFile();
        Random random = new Random();
        String baseName = derivedArtifact.getName();
        String name = baseName;
        while (true) {
            OverthereFile deployedArtifactDir = workDir.getFile(name);
            if (!deployedArtifactDir.exists()) {
                deployedArtifactDir.mkdir();
                TFile dir = new TFile(((LocalFile) deployedArtifactDir).getFile(), TArchiveDetector.NULL);
                // A source directory is recreated as a plain directory; a source file gets full
                // archive detection so an archive source is rebuilt as an archive.
                if (sourceFile.isDirectory()) {
                    return new TFile(dir, sourceFile.getName(), TArchiveDetector.NULL);
                }
                return new TFile(dir, sourceFile.getName(), TArchiveDetector.ALL);
            }
            name = baseName + Math.abs(random.nextInt());
        }
    }

    private static File saveArchive(TFile outputArchive) {
        // Only a top-level archive that TrueZip has mounted as a directory needs unmounting to
        // write its entries into the real file on disk.
        if (outputArchive.isArchive() && outputArchive.getEnclArchive() == null && outputArchive.isDirectory()) {
            try {
                TFile.umount(outputArchive);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot write archive " + outputArchive, exc);
            }
        }
        // Returns a plain java.io.File for the same path, so callers do not hold the TrueZip view.
        return new File(outputArchive.getPath());
    }

    private static boolean shouldExcludeFile(TFile f, String excludeFileNamesRegex) {
        // A null or empty regex excludes nothing.
        if (Strings.emptyToNull(excludeFileNamesRegex) == null) {
            return false;
        }

        Pattern excludeFileNamesPattern = patternMap.get(excludeFileNamesRegex);
        Matcher excludeFileNamesMatcher = excludeFileNamesPattern.matcher(f.getPath());
        boolean exclude = excludeFileNamesMatcher.matches();
        if (exclude) {
            logger.debug("Excluding file {} from scanning", f);
        }
        return exclude;
    }

    private static String getExcludeFileNamesRegex(DerivedArtifact<? extends SourceArtifact> da) {
        return da.getSourceArtifact().getExcludeFileNamesRegex();
    }

    private static boolean isTextFile(TFile f, String textFileNamesRegex) {
        // Unlike the exclude regex, a text-file regex must be present; null fails here with a
        // NullPointerException.
        Preconditions.checkNotNull(textFileNamesRegex, "Regex is null");
        Pattern textFileNamesPattern = patternMap.get(textFileNamesRegex);
        // Matched against the bare file name, not the path; for example, .+\.properties matches
        // app.properties wherever it sits.
        Matcher textFileNamesMatcher = textFileNamesPattern.matcher(f.getName());
        boolean isTextFile = textFileNamesMatcher.matches();
        logger.debug("Determined {} to be a {} file", f.getName(), isTextFile ? "text" : "binary");
        return isTextFile;
    }

    private static String getTextFileNamesRegex(DerivedArtifact<? extends SourceArtifact> da) {
        return da.getSourceArtifact().getTextFileNamesRegex();
    }
    
    private static TFile asTfile(OverthereFile file) {
        // Callers check that the file is a LocalFile before calling; any other type fails this
        // cast.
        File fromFile = ((LocalFile)file).getFile();
        return asTfile(fromFile);
    }

    private static TFile asTfile(File fromFile) {
        File from = fromFile;
        if(from instanceof TFile) {
            // An existing TFile is unwrapped so archive detection is decided afresh from the
            // underlying file.
            from = ((TFile)from).getFile();
        } 
        if(from.isDirectory()) {
            return new TFile(from, TArchiveDetector.NULL);
        } else {
            return new TFile(from);
        }
    }


    private static TFile getToFile(TFile parent, TFile from) {
        return new TFile(parent, from.getName(), TArchiveDetector.ALL);
    }

    
    /**
     * Unmount an archive which was mounted using TrueZip.
     * Used to unmount archives which have been read/written previously using TrueZip, to make sure
     * file handles are closed to avoid locking.
     *
     * @see TFile#isArchive() to check if a file should be unmounted (if it is not truly an archive, nothing happens)
     *
     * @param file to unmount
     */
    private static void umountQuietly(TFile file) {
        // Only top-level archives are unmounted; nested archives are flushed along with the
        // archive that encloses them. Failures are logged rather than thrown, so cleanup in
        // finally blocks does not hide the original exception.
        if (file != null && file.isArchive() && file.getEnclArchive() == null) {
            try {
                TFile.umount(file);
            } catch (Exception e) {
                logger.error("Couldn't umount [{}], ignoring exception.", file);
                logger.debug("Exception while umounting was: ", e);
            }
        }
    }
}
