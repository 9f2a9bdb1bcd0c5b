package com.torrotro.deployit.service.replacement;

import com.torrotro.overthere.RuntimeIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Cuts a large text into pieces that can be rendered one by one: a piece ends at a line end once it holds
 * at least CHUNK_SIZE characters and no placeholder is left open in it.
 */
class ReaderChunker {
    static final int CHUNK_SIZE = 1 << 16;

    private final BufferedReader in;
    private final String open;
    private final String close;
    private boolean done;

    ReaderChunker(Reader in, String delimiters) {
        this.in = new BufferedReader(in);
        String[] delims = delimiters.trim().split("\\s+");
        this.open = delims[0];
        this.close = delims[1];
    }

    /** The next piece, or null when the text is used up. */
    Reader next() {
        if (done) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
                if (c == '\n' && sb.length() >= CHUNK_SIZE && count(sb, open) == count(sb, close)) {
                    return new StringReader(sb.toString());
                }
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read text to replace placeholders in", e);
        }
        done = true;
        return sb.length() == 0 ? null : new StringReader(sb.toString());
    }

    private static int count(StringBuilder sb, String s) {
        int n = 0;
        for (int i = sb.indexOf(s); i >= 0; i = sb.indexOf(s, i + s.length())) {
            n++;
        }
        return n;
    }
}
