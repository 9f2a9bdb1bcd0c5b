package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks the zipped content of a folder artifact into a directory. */
public final class Exploder {
    private Exploder() {
    }

    /** Unpacks the entries of the named archive that the filter accepts (all when it is null) into the destination. */
    public static void explode(ByteSource source, String name, File destination, Predicate<String> filter) throws IOException {
        Path root = destination.toPath().normalize();
        try (InputStream in = source.openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path target = root.resolve(e.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Entry " + e.getName() + " of " + name + " is outside the folder");
                }
                if (filter != null && !filter.test(e.getName())) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
        }
    }
}
