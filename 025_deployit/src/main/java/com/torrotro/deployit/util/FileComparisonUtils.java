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

    private static final IOFileFilter ALL_FILES_FILTER = TrueFileFilter.INSTANCE;

    /**
     * Compare the contents of two Files to determine if they are equal or not.
     * <p>
     * If the two files are both directories, the contents will be compared. This compare will include all files
     * under the root of each directory provided.
     * <p>
     * A file and a directory are never considered equal.
     * <p>
     * The check will fail immediately if either of the files specified doesn't exist.
     *
     * @param fileOrDir1 the first file or directory
     * @param fileOrDir2 the second file or directory
     * @return true if the content of the files is equal, false otherwise
     * @throws IOException the <code>IOException</code> if an I/O error occurs reading the files
     * @throws FileNotFoundException if either of the files is not found
     */
    public static boolean contentEquals(File fileOrDir1, File fileOrDir2) throws IOException {
        if (!fileOrDir1.exists()) {
            throw new FileNotFoundException(fileOrDir1.getPath());
        }
        if (!fileOrDir2.exists()) {
            throw new FileNotFoundException(fileOrDir2.getPath());
        }

        if (fileOrDir1.isFile()) {
            if (fileOrDir2.isFile()) {
                return FileUtils.contentEquals(fileOrDir1, fileOrDir2);
            }
            return false;
        } else if (!fileOrDir2.isFile()) {
            return directoryContentEquals(fileOrDir1, fileOrDir2);
        } else {
            return false;
        }
    }

    /**
     * Compare the contents of two Files of type directory to determine if they are equal or not, by comparing an MD5
     * checksum over the names and contents of all files under each directory.
     *
     * @param dir1 the first directory
     * @param dir2 the second directory
     * @return true if the directories have the same contents, false otherwise.
     */
    private static boolean directoryContentEquals(File dir1, File dir2) {
        return Arrays.equals(getDirectoryChecksum(dir1), getDirectoryChecksum(dir2));
    }

    private static byte[] getDirectoryChecksum(File dir) {
        long startTime = 0;
        if (LOG.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
            LOG.debug(String.format("Starting to calculate directory checksum for '%s'", dir, startTime));
        }
        MessageDigest digest = getMd5Digest();

        List<File> sortedFiles = new ArrayList<File>(FileUtils.listFiles(dir, ALL_FILES_FILTER, ALL_FILES_FILTER));
        Collections.sort(sortedFiles);
        Iterator<File> files = sortedFiles.iterator();
        while (files.hasNext()) {
            File file = files.next();
            try {
                updateChecksumFromContent(digest, file);
            } catch (IOException e) {
                throw new RuntimeIOException(String.format("Unable to update message digest for file '%s'", file), e);
            }
            digest.update(file.getPath().substring(dir.getPath().length()).getBytes());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Calculated directory checksum for '%s' in %dms", dir, System.currentTimeMillis() - startTime));
        }
        return digest.digest();
    }

    private static MessageDigest getMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to create MD5 digest", e);
        }
    }

    private static void updateChecksumFromContent(MessageDigest digest, File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int numRead = 0;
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

    private final static Logger LOG = LoggerFactory.getLogger(FileComparisonUtils.class);
}
