package com.torrotro.deployit.service.importer.source;

import java.io.ByteArrayInputStream;

/**
 * Returns an input stream for a byte array.
 *
 */
public class ByteArraySource extends InputStreamSource {
    /**
     * The stream reads the array in place, so later edits to data show through.
     */
    public ByteArraySource(String location, byte[] data) {
        super(location, new ByteArrayInputStream(data));
    }
}
