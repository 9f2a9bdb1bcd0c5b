/*
 * Turns a HostFile into a readable stream paired with a length. A plain FilterInputStream carries
 * no size, so callers read the length through length().
 */
package com.torrotro.deployit.hostsession;

import java.io.FilterInputStream;
import java.io.InputStream;

public interface HostFileInputStreamTransformer {
    TransformedInputStream transform(HostFile hostFile);

    public static final class TransformedInputStream extends FilterInputStream {
        private long length;

        public TransformedInputStream(final InputStream in, long length) {
            super(in);

            this.length = length;
        }

        public long length() {
            return length;
        }
    }
}
