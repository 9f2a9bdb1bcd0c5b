/*
 * A character reader whose single-character read polls ready() every 10 ms. It throws an
 * IOException once the timeout passes with no input.
 */
package com.torrotro.deployit.plugin.jbossdm.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

/** Reads characters, failing a read that waits longer than the timeout in milliseconds (0: waits without end). */
public class TimedoutInputStreamReader extends InputStreamReader {
    private final int timeout;

    public TimedoutInputStreamReader(InputStream in, int timeout) {
        super(in);
        this.timeout = timeout;
    }

    @Override
    public int read() throws IOException {
        // The deadline is computed on each call, so the timeout limits each wait for a character,
        // not the whole stream.
        long end = System.currentTimeMillis() + timeout;
        // With a timeout of 0 or below, the loop is skipped and read blocks as a plain reader
        // would.
        while (timeout > 0 && !ready()) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("no output within " + timeout + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        return super.read();
    }
}
