// Stand-in for the overthere library, written for this build: file and stream helpers.
package com.torrotro.overthere.util;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class OverthereUtils {
    private OverthereUtils() {
    }

    /** The last element of a path with '/' or '\' separators. */
    public static String getName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** Copies all bytes; closes neither stream. */
    public static void write(InputStream from, OutputStream to) {
        try {
            from.transferTo(to);
            to.flush();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot copy stream", e);
        }
    }

    /** Writes the stream's bytes to the file, replacing its contents; the input is not closed. */
    public static void write(InputStream from, OverthereFile to) {
        try (OutputStream out = to.getOutputStream()) {
            from.transferTo(out);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + to, e);
        }
    }

    public static void write(byte[] bytes, OverthereFile to) {
        write(new ByteArrayInputStream(bytes), to);
    }

    public static void write(String contents, String charsetName, OverthereFile to) {
        write(contents.getBytes(Charset.forName(charsetName)), to);
    }

    /** Makes and returns a new directory parent/name, or parent/name-N when that exists. */
    public static OverthereFile getUniqueFolder(OverthereFile parent, String name) {
        if (!parent.exists()) {
            parent.mkdirs();
        }
        for (int i = 0; ; i++) {
            OverthereFile folder = parent.getFile(i == 0 ? name : name + "-" + i);
            if (!folder.exists()) {
                try {
                    folder.mkdir();
                    return folder;
                } catch (RuntimeIOException e) {
                    if (!folder.exists()) {
                        throw e;
                    }
                }
            }
        }
    }

    public static void checkState(boolean state, String message, Object... args) {
        if (!state) {
            throw new IllegalStateException(String.format(message, args));
        }
    }
}
