/*
 * Tells whether two files or directory trees have the same content. Two regular files are compared
 * byte for byte through commons-io, and a regular file never equals a directory. Two directories
 * are compared through an MD5 digest over every file's contents followed by its relative path,
 * taken in sorted order so that both trees feed the digest in the same sequence.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileComparisonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileComparisonUtils.class);

    private static final IOFileFilter ALL_FILES_FILTER = TrueFileFilter.INSTANCE;

    public static boolean contentEquals(final File file1, final File file2) throws IOException {
        // Both paths must exist; a missing one throws FileNotFoundException before any type check.
        if (!file1.exists()) {
            throw new FileNotFoundException(file1.getPath());
        }
        if (!file2.exists()) {
            throw new FileNotFoundException(file2.getPath());
        }

        // isFile is false for directories, so the else branch handles directory pairs.
        if (file1.isFile()) {
            if (file2.isFile()) {
                return FileUtils.contentEquals(file1, file2);
            } else {
                return false;
            }
        } else {
            if (file2.isFile()) {
                return false;
            } else {
                return directoryContentEquals(file1, file2);
            }
        }
    }

    private static boolean directoryContentEquals(File file1, File file2) {
        return Arrays.equals(getDirectoryChecksum(file1), getDirectoryChecksum(file2));
    }

    private static byte[] getDirectoryChecksum(File directory) {
        // Timing is only measured when debug logging is on.
        long startMethodCall = 0;
        if (LOG.isDebugEnabled()) {
            startMethodCall = System.currentTimeMillis();
            LOG.debug(String.format("Starting to calculate directory checksum for '%s'", directory, startMethodCall));
        }
        MessageDigest messageDigest = getMd5Digest();
        // With TrueFileFilter for both filters, listFiles recurses into every subdirectory and
        // returns files only, so empty directories add nothing to the checksum.
        List<File> sortedFiles = new ArrayList<File>(FileUtils.listFiles(directory, ALL_FILES_FILTER, ALL_FILES_FILTER));
        // File sorting compares pathnames, which gives a fixed order for the digest.
        Collections.sort(sortedFiles);
        Iterator<File> itr = sortedFiles.iterator();
        while (itr.hasNext()) {
            File file = itr.next();
            try {
                updateChecksumFromContent(messageDigest, file);
            } catch (IOException e) {
                throw new RuntimeIOException(String.format("Unable to update message digest for file '%s'", file), e);
            }
            // Appends the path relative to the root: /a/b/x.txt under /a adds "/b/x.txt", so
            // moving or renaming a file changes the checksum even when its bytes stay the same.
            // getBytes uses the platform default charset.
            messageDigest.update(file.getPath().substring(directory.getPath().length()).getBytes());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Calculated directory checksum for '%s' in %dms", directory, System.currentTimeMillis() - startMethodCall));
        }
        return messageDigest.digest();
    }

    private static MessageDigest getMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to create MD5 digest", e);
        }
    }

    private static void updateChecksumFromContent(MessageDigest messageDigest, File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            byte[] byteArray = new byte[1024];
            int bytesCount;
            do {
                // read returns -1 at end of file, which ends the loop; only positive counts are
                // fed to the digest.
                bytesCount = fis.read(byteArray);
                if (bytesCount > 0) {
                    messageDigest.update(byteArray, 0, bytesCount);
                }
            } while (bytesCount != -1);
        } finally {
            // Closed in finally, so the stream is released even when a read fails.
            fis.close();
        }
    }


}
