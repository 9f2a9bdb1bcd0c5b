/*
 * Deletes a directory tree, children before parents.
 */
package com.torrotro.deployit.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** File helpers. */
public final class GuavaFiles {
    private GuavaFiles() {
    }

    /** Deletes the directory with all it holds. */
    public static void deleteRecursively(File directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory.toPath())) {
            // Reverse path order puts a/b/c before a/b before a, so each directory is already
            // empty when Files.delete reaches it.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
