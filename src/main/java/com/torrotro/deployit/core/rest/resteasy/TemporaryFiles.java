/*
 * Tracks temporary files per thread so they can be deleted together. Each TempFileStorage adds
 * itself to the current thread's set when built. It hands out buffered streams over its file and
 * remembers them, then closes them before deleting the file. clear, run on that same thread,
 * deletes each registered storage and unregisters only those whose file was really removed, so
 * failed deletions are retried on a later call.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.james.mime4j.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemporaryFiles {

    private static final ThreadLocal<Set<TempFileStorage>> tempFiles =
            new ThreadLocal<Set<TempFileStorage>>() {
                @Override
                protected Set<TempFileStorage> initialValue() {
                    return Sets.newHashSet();
                }
            };

    public static void clear() {
        // Iterates over a copy because entries are removed from the live set inside the loop.
        for (TempFileStorage t : Sets.newHashSet(tempFiles.get())) {
            if (t.deleteWithResponse()) tempFiles.get().remove(t);
        }
    }

    public static final class TempFileStorage implements Storage {
        private File file;
        private Set<InputStream> streamsOpened = Sets.newHashSet();

        public TempFileStorage(final File pFile) {
            file = pFile;
            tempFiles.get().add(this);
            logger.debug("Registered temporary file: {}", file);
        }

        @Override
        public void delete() {
            if (file == null) {
                return;
            }
            logger.debug("Deleting temporary file: {}", file);

            for (InputStream i : streamsOpened) Closeables.closeQuietly(i);
            streamsOpened.clear();
            // file is nulled only when deletion succeeds, so deleteWithResponse returns false and
            // the storage stays registered otherwise.
            if (file != null && file.delete()) file = null;
        }

        private boolean deleteWithResponse() {
            delete();
            return file == null;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (file == null) throw new IllegalStateException("storage has been deleted");
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            streamsOpened.add(bufferedInputStream);
            return bufferedInputStream;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(TemporaryFiles.class);
}
