/*
 * Resolves placeholders leniently in a host file and returns the result as a length-tagged stream.
 * transform lists entries under the path with the archive-aware File. When no entry matches, an
 * archive passes through unchanged, and any other file is resolved whole as text and re-encoded as
 * UTF-8. When entries match, the input is copied to a temporary archive, each match in the copy is
 * rewritten in place, and File.update() commits the changes before the copy is streamed.
 */
package com.torrotro.deployit.hostsession;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.TemplateResolver;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Resolves placeholders leniently in the supported files inside an archive host file,
 * or in the host file itself when it contains no supported files.
 */
public class LenientTemplateResolvingArchiveHostFileInputTransformer implements HostFileInputStreamTransformer {

    private final TemplateResolver resolver;

    /**
     * Read once per instance; a comma-separated list of name suffixes.
     */
    private final String supportedExtensionInArchiveFiles =
            System.getProperty("deployit.supported.extensions.in.archive", DEFAULT_SUPPORTED_EXTENSIONS);

    private static final String DEFAULT_SUPPORTED_EXTENSIONS =
            ".properties,.xml,.bat,.cmd,.sh,.sql,.txt";



    /**
     * The directory argument is ignored, so accept works with a null directory. Only the name is
     * lowercased, so "App.XML" matches ".xml".
     */
    static class SupportedExtensionFilenameFile implements FilenameFilter
    {
        private final List<String> supportedFileExtensions;

        /**
         * Splitting on commas without trimming turns the default into seven suffixes.
         */
        SupportedExtensionFilenameFile(final String extensions) {
            supportedFileExtensions = Lists.newArrayList(extensions.split(","));
            logger.info("supported extensions in archives are (deployit.supported.extensions.in.archive): " + supportedFileExtensions);
        }

        @Override
        public boolean accept(java.io.File file, String name)
        {
            for (String ext : supportedFileExtensions)
                if (name.toLowerCase().endsWith(ext))
                    return true;
            return false;
        }
    }

    /**
     * Must stay below supportedExtensionInArchiveFiles, because instance initializers run in
     * textual order and the filter's constructor reads that value.
     */
    private final FilenameFilter filenameFilter = new SupportedExtensionFilenameFile(supportedExtensionInArchiveFiles);

    public LenientTemplateResolvingArchiveHostFileInputTransformer(final Map<String, String> properties, final
    PlaceholderFormat placeholderFormat) {
        resolver = new TemplateResolver(properties, placeholderFormat);

    }

    @Override
    public TransformedInputStream transform(final HostFile input) {
        // Wrapping the path in the archive-aware File lets list() see entries inside archives as
        // well as plain directories.
        final File archiveFile = new File(input.getPath());
        try {
            // The list is empty for a plain file, because list() returns null for it. It is also
            // empty for a directory or archive with no matching names.
            if (getCandidates(archiveFile, filenameFilter).isEmpty()) {
                logger.debug("no candidate files found in " + archiveFile);
                if (archiveFile.isArchive()) {
                    // An archive with no supported entries is streamed unchanged, with its
                    // original length.
                    return new TransformedInputStream(input.get(), input.length());
                }

                // inputFile is FileCandidate
                if (!filenameFilter.accept(null, input.getName())) {
                    logger.info("filtering a non text file " + archiveFile + " please check it is ok or put it in another CI");
                }

                logger.debug("regular supported files " + archiveFile);
                String inputFileAsString = HostFileUtils.getHostFileAsString(input);
                String resolvedFileAsString = resolver.resolveLenient(inputFileAsString);
                byte[] resolvedFileAsStringBytes = resolvedFileAsString.getBytes("UTF-8");


                // The length is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                return new TransformedInputStream(new ByteArrayInputStream(resolvedFileAsStringBytes), resolvedFileAsStringBytes.length);
            }

            // zip/jar containing supported file.
            final HostSession session = input.getSession();
            // Edits go to a copy, so the input stays untouched. The copy's name ends in ".zip", so
            // the archive-aware File sees it as a zip archive.
            final HostFile tempFile = session.getTempFile("lenientTemplate", ".zip");
            HostFileUtils.copy(input, tempFile);

            File workArchiveFile = new File(tempFile.getPath());

            // Listed again because the earlier candidates point into the original, not into the
            // copy.
            final Collection<File> files = getCandidates(workArchiveFile, filenameFilter);
            for (File file : files) {
                logger.debug("resolving " + file);
                String inputFileAsString = getFileAsString(file);
                String resolvedFileAsString = resolver.resolveLenient(inputFileAsString);
                logger.debug(resolvedFileAsString);
                writeStringToFile(file, resolvedFileAsString);
            }

            // Commits pending entry writes to their archives. Without this call, the temporary
            // file could still hold the old content when it is streamed.
            File.update();

            return new TransformedInputStream(tempFile.get(), tempFile.length());

        } catch (Exception e) {
            // Every checked or unchecked failure surfaces as one unchecked exception that keeps
            // the cause.
            throw new RuntimeException("transform error", e);
        }

    }

    /**
     * Replaces the entry's content with the UTF-8 bytes of data. close() flushes the buffer and
     * closes the entry stream.
     */
    private void writeStringToFile(final File file, final String data) throws IOException {

        final FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        bufferedOutputStream.write(data.getBytes("UTF-8"));
        bufferedOutputStream.close();
    }


    /**
     * Reads every byte, then decodes as UTF-8. Read failures become RuntimeIOException, but a file
     * that cannot be opened throws FileNotFoundException to the caller.
     */
    private String getFileAsString(File file) throws FileNotFoundException, UnsupportedEncodingException {
        final FileInputStream inputStream = new FileInputStream(file);

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            try {
                IOUtils.copy(inputStream, bos);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            final byte[] contentBytes = bos.toByteArray();
            return new String(contentBytes, "UTF-8");

        } catch (IOException exc) {
            throw new RuntimeIOException(exc);
        } finally {
            IOUtils.closeQuietly(bos);
        }

    }


    /**
     * Depth-first: it adds the matching names at this level, then recurses into each subdirectory.
     * A name such as conf/app.properties is found inside conf. Input that cannot be listed gives
     * an empty list.
     */
    private Collection<File> getCandidates(final File file, final FilenameFilter filter) {
        logger.debug("getCandidate " + file);
        final List<File> candidates = Lists.newArrayList();
        String[] items = file.list(filter);
        if (items == null) {
            return candidates;
        }
        for (String item : items) {
            candidates.add(new File(file, item));
        }
        // Directories are listed separately because a folder name rarely matches the extension
        // filter.
        final String[] directories = file.list(new FilenameFilter() {

            @Override
            public boolean accept(java.io.File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });

        for (final String dir : directories) {
            candidates.addAll(getCandidates(new File(file, dir), filter));
        }
        return candidates;
    }



    /**
     * Named after HostFileUtils, so output from this class appears under that logger.
     */
    private static Logger logger = LoggerFactory.getLogger(HostFileUtils.class);
}
