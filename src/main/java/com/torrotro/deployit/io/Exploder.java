/*
 * Extracts a zip stream into a directory, and computes the checksum of a zipped folder by
 * extracting it to a temporary directory. explode walks the entries in stream order, creating
 * directories and files and copying each file's bytes, after checking that each target path stays
 * inside the destination. calculateCheckSum reuses explode, feeds the extracted files' names and
 * contents into the caller's digest, and deletes the temporary directory in a finally block.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.torrotro.deployit.util.GuavaFiles;

import com.torrotro.deployit.util.DevNull;
import com.torrotro.xlplatform.io.FolderChecksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class Exploder {
    public static void explode(InputSupplier<? extends InputStream> inSup, File destination) throws IOException {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(inSup.getInput());
            ZipEntry nextEntry;

            while ((nextEntry = in.getNextEntry()) != null) {

                try {
                    if (nextEntry.isDirectory()) {
                        /* Create directories */
                        File directory = new File(destination, nextEntry.getName());
                        // The check runs before mkdirs, so an entry such as "../x" fails with an
                        // IOException before anything is created.
                        checkInsideDestination(destination, directory, nextEntry.getName());
                        if (!directory.exists()) {
                            boolean created = directory.mkdirs();
                            Assert.isTrue(created, "Could not create directory: " + nextEntry.getName());
                        }
                    } else {
                        /* Create file */
                        File file = new File(destination, nextEntry.getName());
                        checkInsideDestination(destination, file, nextEntry.getName());

                        String fileDirectoryName = file.getParent();
                        if (fileDirectoryName != null) {
                            File parentDirectory = new File(fileDirectoryName);
                            if (!parentDirectory.exists()) {
                                boolean created = parentDirectory.mkdirs();
                                Assert.isTrue(created, "Could not create directory: " + nextEntry.getName());
                            }
                        }

                        // createNewFile returns false when the file already exists, as for a
                        // second entry with the same name. The Spring assertion then throws
                        // IllegalArgumentException, which the IOException handler below does not
                        // catch.
                        boolean created = file.createNewFile();
                        Assert.isTrue(created, "Could not create file: " + nextEntry.getName());

                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            // ZipInputStream reports end of stream at the end of the current
                            // entry, so this copies exactly one entry's bytes.
                            ByteStreams.copy(in, outputStream);
                        }
                        finally {
                            Closeables.closeQuietly(outputStream);
                        }
                    }
                }
                finally {
                    // Closing the entry skips any unread bytes, so the next getNextEntry starts at
                    // the following entry header.
                    in.closeEntry();
                }

            }
        }
        catch (IOException ioe) {
            // The whole destination, including anything it held before, is deleted before the
            // IOException is rethrown; a failure to delete is only logged.
            try {
                GuavaFiles.deleteRecursively(destination);
            }
            catch (Exception e) {
                logger.error("Could not delete {}", destination, e);
            }
            throw ioe;
        }
        finally {
            Closeables.closeQuietly(in);
        }
    }

    /**
     * Adds the checksum of the folder that the archive (a folder artifact's zip named filename) holds to digest, as
     * folder checksums are computed: each file's name, then its content, the files in path order.
     */
    public static void calculateCheckSum(Supplier<InputStream> archive, String filename, MessageDigest digest) throws IOException {
        File directory = Files.createTempDirectory("checksum").toFile();
        try {
            logger.debug("Exploding {} to {} for its checksum", filename, directory);
            explode(archive::get, directory);
            // Files come in the order listAllFilesSorted returns. Each name's UTF-8 bytes go into
            // the digest before that file's content, and the DigestInputStream updates the digest
            // while the content is drained into DevNull.
            for (File file : scala.jdk.javaapi.CollectionConverters.asJava(FolderChecksum.listAllFilesSorted(directory))) {
                digest.update(file.getName().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
                    ByteStreams.copy(in, new DevNull());
                }
            }
        } finally {
            GuavaFiles.deleteRecursively(directory);
        }
    }

    /* Rejects entries that would be written outside of the destination directory */
    private static void checkInsideDestination(File destination, File target, String entryName) throws IOException {
        String destinationPath = destination.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix stops sibling prefixes from passing: with destination /tmp/d, both
        // /tmp/d and /tmp/d/a are accepted, but /tmp/dx and /tmp/a (from "../a") are rejected.
        if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Exploder.class);
}
