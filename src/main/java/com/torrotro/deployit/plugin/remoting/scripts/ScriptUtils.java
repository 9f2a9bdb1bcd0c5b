package com.torrotro.deployit.plugin.remoting.scripts;

import com.google.common.io.CharStreams;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.OverthereUtils;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncOption;
import de.schlichtherle.truezip.util.BitField;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptUtils {

    public static final String MDC_KEY_SCRIPT_PATH = "scriptPath";

    private static final Logger logger = LoggerFactory.getLogger(ScriptUtils.class);

    /**
     * Only these BOMs are recognised. A file with any other BOM, such as UTF-32, is read with the
     * default encoding and keeps its BOM bytes.
     */
    public static final ByteOrderMark[] detectedBOMs = new ByteOrderMark[]{
            ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE
    };
    private ScriptUtils() {
    }

    /**
     * Loads all scripts from a list of resource names and appends it to a StringBuilder.
     *
     * @param resourceNames the paths to load scripts from.
     * @param target        the target StringBuilder to append the scripts to.
     */
    public static void appendScripts(final List<String> resourceNames, StringBuilder target) {
        for (String resourceName : resourceNames) {
            appendScript(resourceName, target);
        }
    }

    /**
     * Loads a single script given its resource name and appends its contents to a StringBuilder.
     *
     * @param resourceName the name of the resource to load.
     * @param target       the target StringBuilder to append the scripts to.
     */
    public static void appendScript(String resourceName, StringBuilder target)  {
        target.append(loadScript(resourceName));
    }

    /**
     * Loads all scripts from all resources in a directory and appends it to a StringBuilder.
     *
     * @param resourceDirectoryOrArchiveName the paths to load scripts from.
     */
    public static void appendScriptDir(String resourceDirectoryOrArchiveName, StringBuilder target) {
        target.append(loadScriptDir(resourceDirectoryOrArchiveName));
    }

    /**
     * Creates a single script from a resource name and reads it encoding according to the BOM header or default
     * character encoding in that order.
     *
     * @param resourceName the path to load the script from.
     * @return The loaded script as a String.
     */
    public static String loadScript(String resourceName) {
        logger.debug("Loading script from [{}]", resourceName);
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        if (resourceUrl == null) {
            throw new IllegalArgumentException("Cannot load script from " + resourceName + ": script does not exist on classpath");
        }
        TFile scriptFile = null;
        try {
            // The URL is converted to a URI so TFile can also address a resource packed inside a
            // jar or other archive on the classpath.
            scriptFile = new TFile(new URI(resourceUrl.toString()));

            return loadScriptFromFile(scriptFile);
        } catch (URISyntaxException | IOException exc) {
            throw new RuntimeIOException("Cannot load script from " + resourceName, exc);
        } finally {
            // This runs in a finally block, so the archive is unmounted even when reading fails.
            // scriptFile is still null if URI parsing failed.
            umountQuietly(scriptFile);
        }
    }

    /**
     * Loads all scripts from all resources in a directory.
     *
     * @param resourceDir the path to load the scripts from.
     * @return the contents of all the files concatenated into a String.
     */
    public static String loadScriptDir(String resourceDir) {
        // A null or empty name yields an empty string without a classpath lookup.
        if (resourceDir == null || resourceDir.length() == 0) {
            return "";
        }
        logger.debug("Loading scripts from [{}]", resourceDir);
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(resourceDir);
        if (resourceUrl == null) {
            throw new IllegalArgumentException("Cannot load scripts from " + resourceDir + ": script directory does not exist on classpath");
        }
        TFile scriptDir = null;
        try {
            scriptDir = new TFile(new URI(resourceUrl.toString()));

            TFile[] files = scriptDir.listFiles();
            // listFiles returns null when the resource is not a directory.
            if (files == null) {
                throw new IllegalArgumentException("Cannot load scripts from " + scriptDir + ": not a directory");
            }
            StringBuilder target = new StringBuilder();
            for (TFile file : files) {
                target.append(loadScriptFromFile(file));
            }
            return target.toString();
        } catch (URISyntaxException | IOException exc) {
            throw new RuntimeIOException("Cannot read scripts from " + resourceDir, exc);
        } finally {
            umountQuietly(scriptDir);
        }
    }

    public static String loadScriptFromFile(TFile scriptFile) throws IOException {
        try (TFileInputStream fileInputStream = new TFileInputStream(scriptFile);
             BOMInputStream inputStream = new BOMInputStream(fileInputStream, detectedBOMs);
             Reader reader = createScriptReader(scriptFile, inputStream)) {

            // Each script is prefixed with a "# <path>" line, so concatenated output records where
            // each part came from. In loadScriptDir the parts follow listFiles order, which is not
            // sorted here.
            return "# " + scriptFile + "\n" + CharStreams.toString(reader);
        } catch (IOException exc) {
            // Read failures reach callers as IllegalArgumentException, not as the
            // RuntimeIOException thrown by loadScript and loadScriptDir.
            throw new IllegalArgumentException("Cannot load script from " + scriptFile, exc);
        }
    }

    private static Reader createScriptReader(TFile scriptFile, BOMInputStream inputStream) throws IOException {
        Reader reader;
        // BOMInputStream strips a matching BOM, so the reader never sees it. Without a BOM the JVM
        // default charset is used, so the decoded text can differ between platforms.
        if (inputStream.hasBOM()) {
            String charsetName = inputStream.getBOMCharsetName();
            logger.debug("Reading script from [{}] with encoding [{}]", scriptFile, charsetName);
            Charset charset = Charset.forName(charsetName);
            reader = new InputStreamReader(inputStream, charset);
        } else {
            logger.debug("Reading script from [{}] with default platform encoding", scriptFile);
            reader = new InputStreamReader(inputStream);
        }
        return reader;
    }

    /**
     * Dump the evaluated script template to the log (only during {@literal TRACE}).
     *
     * @param scriptTemplateName        name of the script template (for display in logs)
     * @param evaluatedScriptContents   contents of the script after evaluation
     */
    public static void dumpScript(final String scriptTemplateName, final String evaluatedScriptContents, final Logger logger) {
        // Formatting and splitting are skipped entirely unless TRACE is enabled.
        if (logger.isTraceEnabled()) {
            // A new SimpleDateFormat is created per call because the class is not thread-safe.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            logger.trace(":::: " + df.format(new Date()) + " :::: " + scriptTemplateName + " ::::");
            // This accepts both LF and CRLF line endings. String.split drops trailing empty lines.
            String[] lines = evaluatedScriptContents.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                // Line numbers are 1-based, so the first line is logged as "1 : ...".
                logger.trace((i + 1) + " : " + lines[i]);
            }
        }
    }

    /**
     * Uploads an evaluated script to a temp file and returns a reference to it.
     *
     * @param connection  the connection to upload the script to
     * @param scriptFileNameTemplate name of the template. The generated script will have with a name based on this.
     * @param evaluatedTemplateContents   contents of the script after evaluation
     */
    public static OverthereFile uploadScript(final OverthereConnection connection, final String scriptFileNameTemplate, final String evaluatedTemplateContents) {
        // The temp file is named after the last path component of the template name.
        OverthereFile uploadedFile = connection.getTempFile(OverthereUtils.getName(scriptFileNameTemplate));
        // The script is always written as UTF-8, whatever encoding its source used.
        OverthereUtils.write(evaluatedTemplateContents, "UTF-8", uploadedFile);
        return uploadedFile;
    }
    /**
     * Umount a top-level truezip-archive, or log but ignore exceptions.
     */
    static void umountQuietly(final TFile archiveFile) {
        if ((archiveFile == null) || (!archiveFile.isArchive()))
            return;

        // Only a top-level archive is synced. An archive nested in another archive is left alone.
        if (archiveFile.getEnclArchive() == null) {
            try {
                // This clears TrueZIP's cache for the archive without force-closing open streams.
                // Any failure is only logged, never rethrown.
                TVFS.sync(archiveFile, BitField.of(FsSyncOption.CLEAR_CACHE).set(FsSyncOption.FORCE_CLOSE_INPUT, false).set(FsSyncOption.FORCE_CLOSE_OUTPUT, false));
            } catch (Exception exc) {
                logger.error("Couldn't umount [{}], ignoring exception.", archiveFile);
                logger.debug("Exception while umounting was: ", exc);
            }
        }
    }
}
