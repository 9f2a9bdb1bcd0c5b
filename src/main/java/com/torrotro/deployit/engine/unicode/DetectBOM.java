/*
 * Identifies a file's byte order mark (UTF-8, UTF-16 big-endian or little-endian) from its first
 * two or three bytes, returning NONE when none matches.
 */
package com.torrotro.deployit.engine.unicode;

import com.google.common.base.Charsets;
import com.google.common.io.Closeables;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileReader;

import java.io.IOException;
import java.io.InputStreamReader;

public class DetectBOM {

    private DetectBOM() {
    }

    /**
     * Detects the BOM of the given file.
     */
    public static BOM detect(TFile file) throws IOException {
        InputStreamReader reader = null;
        try {
            // ISO-8859-1 maps each byte to the char of equal value, so read() results compare
            // directly with byte constants.
            reader = new TFileReader(file, Charsets.ISO_8859_1.newDecoder());
            int nextChar = reader.read();
            if (nextChar == 0xef) {
                // A partial match such as EF BB 00 falls through to NONE; an empty file reads -1
                // and also gives NONE.
                if (reader.read() == 0xbb && reader.read() == 0xbf) {
                    return BOM.UTF8;
                }
            } else if (nextChar == 0xfe) {
                if (reader.read() == 0xff) {
                    return BOM.UTF16BE;
                }
            } else if (nextChar == 0xff) {
                if (reader.read() == 0xfe) {
                    return BOM.UTF16LE;
                }
            }
            return BOM.NONE;
        } finally {
            // Runs on every return path; closeQuietly accepts the null reader left if construction
            // threw.
            Closeables.closeQuietly(reader);
        }
    }
}
