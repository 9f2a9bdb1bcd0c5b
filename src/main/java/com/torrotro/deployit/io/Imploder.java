/*
 * Zips the contents of a directory into an in-memory byte array. implode adds each child of the
 * root, and writeEntry and writeDirectoryContents recurse into each other, prefixing entry names
 * with the parent path. Names are therefore relative to the root, which gets no entry of its own.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.overthere.OverthereFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Imploder {

    public static byte[] implode(OverthereFile rootDirectory) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        try {
            for (OverthereFile file : rootDirectory.listFiles()) {
                writeEntry(zos, file, "");
            }

        }
        finally {
            // Closing the stream writes the archive's central directory, which is why the bytes
            // are read only after close.
            zos.close();
        }
        return baos.toByteArray();
    }

    private static void writeEntry(ZipOutputStream zos, OverthereFile file, String name) throws IOException {
        if (file.isDirectory()) {
            // Directory entries end in "/" and carry no data; the next putNextEntry or close
            // finishes them. For root/a/b.txt the entries are "a/" and then "a/b.txt".
            zos.putNextEntry(new ZipEntry(name + file.getName() + "/"));
            writeDirectoryContents(zos, file, name);
        } else {
            zos.putNextEntry(new ZipEntry(name + file.getName()));
            InputStream in = file.getInputStream();
            try {
                ByteStreams.copy(in, zos);
            }
            finally {
                Closeables.closeQuietly(in);
            }
            zos.closeEntry();
        }
    }

    private static void writeDirectoryContents(ZipOutputStream zos, OverthereFile file, String name) throws IOException {
        for (OverthereFile f : file.listFiles()) {
            writeEntry(zos, f, name + file.getName() + "/");
        }
    }
}
