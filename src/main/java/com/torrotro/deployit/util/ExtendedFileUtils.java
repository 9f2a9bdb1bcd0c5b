/*
 * Compares files or directory trees by content. contentEquals checks that both paths exist,
 * compares two regular files byte by byte through Commons IO, and compares two non-files through
 * directoryContentEquals. That method reduces each tree to an MD5 digest built by
 * getDirectoryChecksum and updateChecksumFromContent. A file paired with a directory is unequal.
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

public class ExtendedFileUtils {

    /**
     * Passed as both the file and the directory filter, so listFiles descends into every
     * subdirectory and returns every file.
     */
    private static final IOFileFilter ALL_FILES_FILTER = TrueFileFilter.INSTANCE;
    private static final Logger LOG = LoggerFactory.getLogger(ExtendedFileUtils.class);
    /**
     * Compares the contents of files and directories.
     * In case of directories, the names of the contained files must be identical and the contents of the files must be the same.
     */
    public static boolean contentEquals(File fileOrDir1, File fileOrDir2) throws IOException {

        // A missing path is an error rather than a mismatch; when both are missing, the first one
        // is reported.
        if (!fileOrDir1.exists()) {
            throw new FileNotFoundException(fileOrDir1.getPath());
        }
        if (!fileOrDir2.exists()) {
            throw new FileNotFoundException(fileOrDir2.getPath());
        }

        if (fileOrDir1.isFile()) {
            if (fileOrDir2.isFile()) {
                return FileUtils.contentEquals(fileOrDir1, fileOrDir2);
            } else {
                return false;
            }
        } else {
            // Two non-files, such as directories, are compared by digest; a directory never equals
            // a regular file.
            if (!fileOrDir2.isFile()) {
                return directoryContentEquals(fileOrDir1, fileOrDir2);
            } else {
                return false;
            }
        }
    }

    /**
     * Compares two directories by an MD5 checksum over the names and contents of all files they contain.
     *
     * @param dir1 the first directory
     * @param dir2 the second directory
     * @return true if the checksums of the directories are equal, false otherwise
     */
    private static boolean directoryContentEquals(File dir1, File dir2) {

        byte[] checksum1 = getDirectoryChecksum(dir1);
        byte[] checksum2 = getDirectoryChecksum(dir2);

        if (!Arrays.equals(checksum1, checksum2)) {
            return false;
        }

        return true;
    }

    private static byte[] getDirectoryChecksum(File dir) {
        long startTime = 0;
        if (LOG.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
            LOG.debug(String.format("Starting to calculate directory checksum for '%s'", dir, startTime));
        }
        MessageDigest digest = getMd5Digest();
        // Only files are listed, so empty subdirectories add nothing; sorting fixes the order in
        // which files enter the digest, since the digest depends on input order.
        List<File> fileList = new ArrayList<File>(FileUtils.listFiles(dir, ALL_FILES_FILTER, ALL_FILES_FILTER));
        Collections.sort(fileList);
        Iterator<File> files = fileList.iterator();
        while (files.hasNext()) {
            File file = files.next();
            // Each file adds its byte length and name byte count, then its content, then its name;
            // e.g. a 3-byte "a.txt" adds "3:5:", the 3 bytes, then "a.txt". The length prefixes
            // keep the boundaries between files distinct in the digest input.
            digest.update((file.length() + ":" + file.getName().getBytes().length + ":").getBytes());
            try {
                updateChecksumFromContent(digest, file);

            } catch (IOException e) {
                // The checked IOException is wrapped so callers get a RuntimeIOException naming
                // the file.
                throw new RuntimeIOException(String.format("Unable to update message digest for file '%s'", file), e);
            }
            digest.update(file.getName().getBytes());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Calculated directory checksum for '%s' in %dms", dir, System.currentTimeMillis() - startTime));
        }
        return digest.digest();
    }

    private static MessageDigest getMd5Digest() {
        try {
            // MD5 is an algorithm every Java platform must provide, so this exception is not
            // expected in practice.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to create MD5 digest", e);
        }
    }

    private static void updateChecksumFromContent(MessageDigest digest, File file) throws IOException {

        InputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int numRead;
            // read returns -1 only at end of stream; a zero-length read adds nothing and the loop
            // continues.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            fis.close();
        }
    }
}
