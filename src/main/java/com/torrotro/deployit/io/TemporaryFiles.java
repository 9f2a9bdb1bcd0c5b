/*
 * Per-thread registry of temporary files: code registers files as it creates them, and a later
 * clear on the same thread deletes them.
 */
package com.torrotro.deployit.io;

import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemporaryFiles {

    public interface TemporaryFile {
        public void delete();

        public boolean deleteWithResponse();
    }

    /**
     * Each thread gets its own HashSet, so clear only sees files that the calling thread
     * registered.
     */
    private static final ThreadLocal<Set<TemporaryFile>> tempFiles = new ThreadLocal<Set<TemporaryFile>>() {
        protected Set<TemporaryFile> initialValue() {
            return Sets.newHashSet();
        }
    };

    public static void register(TemporaryFile tempFile) {
        tempFiles.get().add(tempFile);
    }

    /**
     * Delete all temp files registered by the current thread. Files that couldn't be deleted stay registered.
     */
    public static void clear() {
        // Iterates over a copy, because removing from the live set while iterating over it would
        // throw ConcurrentModificationException.
        for (TemporaryFile tempFile : Sets.newHashSet(tempFiles.get())) {
            logger.debug("Trying to delete {}", tempFile);
            boolean deleted = tempFile.deleteWithResponse();
            if (deleted) {
                tempFiles.get().remove(tempFile);
            } else {
                logger.warn("Couldn't delete {}", tempFile);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(TemporaryFiles.class);
}
