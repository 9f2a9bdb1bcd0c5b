package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public class Closeables {

    /**
     * A null argument is ignored; close failures are logged, never rethrown.
     */
    public static void closeQuietly(final Closeable c) {
        try {
            com.google.common.io.Closeables.close(c, true); // IOException never thrown when swallowIOException is true
        } catch (IOException e) {
            // can't be thrown
        }
    }
}
