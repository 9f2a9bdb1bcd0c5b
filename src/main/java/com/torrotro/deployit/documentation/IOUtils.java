/*
 * Static file, URL and text helpers for the documentation generator. URL reads go through a
 * ByteSource that opens file: URLs directly and fetches anything else with an HTTP GET, and copy
 * and getText build on it. Placeholder replacement renders text as a Mustache template against a
 * map view that also exposes dotted keys as nested maps. Markdown text is assembled by recursively
 * expanding include:: lines, zip archives are extracted under a canonical-path check, and failures
 * are rethrown as unchecked RuntimeIOException or IllegalArgumentException.
 */
package com.torrotro.deployit.documentation;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.torrotro.overthere.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {

    /**
     * The HTTP client is created per openStream call and belongs to the returned stream: closing
     * the stream closes the client, and if the request fails the client is closed before the
     * exception leaves. Guava's copyTo and read close the stream they open, which releases the
     * client.
     */
    private static ByteSource newUrlInputSupplier(final URL url) {

        return new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                if (url.getProtocol().equals("file")) {
                    return url.openStream();
                } else {
                    final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    try {
                        HttpResponse execute = httpClient.execute(new HttpGet(url.toURI()));
                        return new FilterInputStream(execute.getEntity().getContent()) {
                            @Override
                            public void close() throws IOException {
                                try {
                                    super.close();
                                } finally {
                                    httpClient.close();
                                }
                            }
                        };
                    } catch (URISyntaxException e) {
                        httpClient.close();
                        throw new IOException(e);
                    } catch (IOException e) {
                        httpClient.close();
                        throw e;
                    }
                }
            }
        };
    }


    /**
     * Overwrites toFile with the bytes at fromUrl; IO errors become RuntimeIOException.
     */
    public static void copy(URL fromUrl, File toFile) {
        try {
            newUrlInputSupplier(fromUrl).copyTo(Files.asByteSink(toFile));
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Bytes are decoded with the platform default charset.
     */
    public static String getText(URL url) {
        try {
            return new String(newUrlInputSupplier(url).read());
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Also decodes with the platform default charset.
     */
    public static String getText(File file) {
        try {
            return Files.toString(file, Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Recursively mirrors a file or folder. Folders are made with mkdir, which creates one level
     * at a time; this works because each parent is made before its children, but the top-level
     * target's parent must already exist. Files are copied over any existing ones.
     */
    public static void copyDirectory(final File sourceLocation, final File targetLocation) {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            for (String child : sourceLocation.list()) {
                copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        } else {
            try {
                Files.copy(sourceLocation, targetLocation);
            } catch (IOException e) {
                throw new RuntimeIOException(e);
            }
        }
    }

    /**
     * Renders a string through the Reader variant, e.g. 'Version {{version}}' with version=1.0
     * gives 'Version 1.0'.
     */
    public static String replacePlaceholders(String replaceable, ContextProperties values) {
        StringWriter writer = new StringWriter();
        replacePlaceholders(new StringReader(replaceable), values, writer);
        return writer.toString();
    }

    /**
     * With null or empty values the text is copied unchanged, leaving {{...}} tags in place.
     * Otherwise it is compiled as a Mustache template and run against a copy of the values wrapped
     * in MustacheContext. Template errors become RuntimeException with the reader in the message.
     */
    public static void replacePlaceholders(Reader replaceable, ContextProperties values, Writer writer) {
        try {
            if (values == null || values.isEmpty()) {
                copy(replaceable, writer);
                return;
            }
            Mustache.compiler().compile(replaceable).execute(new MustacheContext(Maps.<String, Object>newHashMap(values)), writer);
        } catch (MustacheException me) {
            throw new RuntimeException("Could not replace keys in " + replaceable, me);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Map view used as the Mustache context that also resolves key prefixes: for a stored key
     * 'doc.title' = 'X', get('doc') returns a new MustacheContext holding title = 'X', whose
     * get('title') yields 'X'. An exact key always wins over the prefix lookup, and null is
     * returned when neither matches.
     */
    private static class MustacheContext extends ForwardingMap<String, Object> {

        private Map<String, Object> delegate = Maps.newHashMap();

        private MustacheContext(Map<String, Object> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Map<String, Object> delegate() {
            return delegate;
        }


        @Override
        public Object get(Object key) {
            if (delegate.containsKey(key)) {
                return delegate.get(key);
            }
            // Each miss scans every key to build a fresh sub-map.
            String prefix = key + ".";
            Map<String, Object> map = Maps.newHashMap();
            for (String fullKey : delegate.keySet()) {
                if (fullKey.startsWith(prefix)) map.put(fullKey.substring(prefix.length()), delegate.get(fullKey));
            }
            if (!map.isEmpty()) {
                return new MustacheContext(map);
            }
            return null;
        }
    }

    /**
     * Expands include:: lines starting from markdownFile. The stack holds the chain of files being
     * expanded and is seeded with the root, so a file that includes itself is caught.
     */
    public static String getTextWithInclusions(File markdownFile) {
        Stack<File> stack = new Stack<File>();
        stack.push(markdownFile);
        return getTextWithInclusions(markdownFile, stack);
    }

    /**
     * Each line is copied with a trailing newline, but a line that is exactly 'include::path' is
     * replaced by the expanded text of path, resolved against the directory of the including file.
     * The included text already ends in a newline and gets one more, so each inclusion is followed
     * by an empty line. A missing file or a file already on the stack raises RuntimeIOException.
     * Pushing and popping around the recursion means only the current chain counts, so one file
     * may be included several times side by side.
     */
    private static String getTextWithInclusions(final File markdownFile, final Stack<File> stack) {
        LineProcessor<String> out = new LineProcessor<String>() {
            Pattern includePattern = Pattern.compile("^include::(.*)$");
            StringBuilder sb = new StringBuilder();

            @Override
            public boolean processLine(String line) throws IOException {
                Matcher m = includePattern.matcher(line);
                if (m.matches()) {
                    File file = new File(markdownFile.getParent(), m.group(1));
                    if (!file.exists()) throw new RuntimeIOException("Could not find included file: " + file.getAbsolutePath());
                    if (containsFile(stack, file)) {
                        throw new RuntimeIOException("Dependency cycle detected in file: " + file.getAbsolutePath());
                    } else {
                        stack.push(file);
                        sb.append(getTextWithInclusions(file, stack)).append('\n');
                        stack.pop();
                    }
                } else {
                    sb.append(line).append('\n');
                }
                return true;
            }

            @Override
            public String getResult() {
                return sb.toString();
            }
        };
        try {
            Files.readLines(markdownFile, Charset.defaultCharset(), out);
            return out.getResult();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Compares canonical paths, so 'a.md' and './sub/../a.md' count as the same file.
     */
    private static boolean containsFile(Stack<File> stack, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        for (File f : stack) {
            if (f.getCanonicalFile().equals(canonical)) return true;
        }
        return false;
    }

    /**
     * Streams characters in 4096-char chunks and returns the total copied.
     */
    private static int copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Tries name.ext, then name1.ext up to name48.ext, and returns the first that does not exist;
     * when all 49 are taken it raises RuntimeException.
     */
    public static File createUniqueFileNameWithNewExtension(File source, File workingDir, String ext) {
        String name = extractFileNameWithoutExtension(source);
        String newFileName = name + "." + ext;
        for (int i = 1; i < 50; i++) {
            File newFile = new File(workingDir, newFileName);
            if (!newFile.exists()) return newFile;
            newFileName = name + i + "." + ext;
        }
        throw new RuntimeException("Cannot generate unique file name for '" + name + "." + ext + "' in directory " + workingDir.getAbsolutePath());
    }

    /**
     * Unlike the unique variant, an existing file with the target name is deleted and recreated
     * empty, so new output replaces it; e.g. source guide.md gives workingDir/guide.html.
     */
    public static File createFileNameWithNewExtension(File source, File workingDir, String ext) {
        String name = extractFileNameWithoutExtension(source);
        String newFileName = name + "." + ext;
        File newFile = new File(workingDir, newFileName);
        if (newFile.exists()) {
            newFile.delete();
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeIOException(e);
            }
        }
        return newFile;
    }

    /**
     * Cuts at the last dot: 'a.b.md' gives 'a.b', 'README' stays as is, and '.profile' gives an
     * empty string.
     */
    public static String extractFileNameWithoutExtension(File file) {
        String fileName = file.getName();
        int index = fileName.lastIndexOf('.');
        if (index > -1) {
            fileName = fileName.substring(0, index);
        }
        return fileName;
    }

    /**
     * Takes the last path segment of the URL text after removing one trailing slash, so a URL
     * ending in '/docs/images/' gives 'images' and one ending in '/site.zip' gives 'site.zip'.
     */
    public static String extractFileName(URL url) {
        String urlAsString = url.toString();
        if (urlAsString.endsWith("/")) {
            //remove trailing slash
            urlAsString = urlAsString.substring(0, urlAsString.length() - 1);
        }
        int slashIndex = urlAsString.lastIndexOf('/');
        return urlAsString.substring(slashIndex + 1);
    }

    /**
     * Returns what follows the last dot, or an empty string when there is none: 'site.zip' gives
     * 'zip' and 'images' gives ''.
     */
    public static String extractFileNameExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index > -1) {
            return fileName.substring(index + 1);
        }
        return "";
    }

    /**
     * Extracts every zip entry into explodedFolder, creating the folder if needed. Each entry's
     * canonical path must start with the canonical folder path plus a separator, otherwise
     * IllegalArgumentException is raised, so names like '../x' are refused. Files overwrite
     * existing ones, and missing parent folders are created. On an IOException the whole
     * explodedFolder is deleted, including content that was there before, and the error is
     * rethrown; IllegalArgumentException skips that cleanup.
     */
    public static File explodeArchive(final File archive, final File explodedFolder) {
        ZipInputStream zipEntryStream = null;
        try {
            zipEntryStream = new ZipInputStream(new FileInputStream(archive));
            if (!explodedFolder.exists()) explodedFolder.mkdir();
            String explodedFolderPath = explodedFolder.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zipEntryStream.getNextEntry()) != null) {
                try {
                    if (entry.isDirectory()) {
                        File file = new File(explodedFolder, entry.getName());
                        // reject entries that would end up outside the target folder
                        isTrue(file.getCanonicalPath().startsWith(explodedFolderPath), "Entry outside of target directory: " + entry.getName());
                        if (!file.exists()) {
                            isTrue(file.mkdirs(), "Could not create directory: " + entry.getName());
                        }
                    } else {
                        File destinationFile = new File(explodedFolder, entry.getName());
                        // reject entries that would end up outside the target folder
                        isTrue(destinationFile.getCanonicalPath().startsWith(explodedFolderPath), "Entry outside of target directory: " + entry.getName());

                        String parentDirPath = destinationFile.getParent();
                        if (parentDirPath != null) {
                            File destinationDir = new File(parentDirPath);
                            if (!destinationDir.exists()) {
                                isTrue(destinationDir.mkdirs(), "Could not create directory: " + entry.getName());
                            }
                        }

                        if (!destinationFile.exists()) {
                            isTrue(destinationFile.createNewFile(), "Could not create file: " + entry.getName());
                        }

                        FileOutputStream destinationStream = new FileOutputStream(destinationFile);
                        try {
                            ByteStreams.copy(zipEntryStream, destinationStream);
                        } finally {
                            destinationStream.close();
                        }
                    }
                } finally {
                    // Each entry is closed before the next one is read, including when its
                    // handling throws.
                    zipEntryStream.closeEntry();
                }
            }
            return explodedFolder;
        } catch (IOException exc) {
            try {
                deleteRecursively(explodedFolder);
            } catch (Exception e) {
                logger.error("Could not delete {}", explodedFolder, e);
            }
            throw new RuntimeIOException(exc);
        } finally {
            if (zipEntryStream != null) {
                try {
                    zipEntryStream.close();
                } catch (IOException e) {
                    logger.error("Could not close {}", archive, e);
                }
            }
        }
    }

    /**
     * Throws FileNotFoundException for a missing path. Children are deleted depth-first; once any
     * deletion returns false, the && short-circuit skips all remaining deletions and false is
     * returned.
     */
    public static boolean deleteRecursively(File path) throws FileNotFoundException {
        if (!path.exists()) {
            throw new FileNotFoundException(path.getAbsolutePath());
        }

        boolean ret = true;

        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                ret = ret && deleteRecursively(f);
            }
        }
        return ret && path.delete();
    }

    /**
     * Guard used by explodeArchive; throws IllegalArgumentException with the message when the
     * condition is false.
     */
    private static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(IOUtils.class);
}
