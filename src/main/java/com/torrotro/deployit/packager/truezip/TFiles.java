package com.torrotro.deployit.packager.truezip;

import com.google.common.io.OutputSupplier;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Guava stream suppliers over TrueZIP files, so content can be written into archive entries.
 */
public final class TFiles {
    private TFiles() {
    }

    public static OutputSupplier<OutputStream> newOutputSupplier(final TFile file) {
        return new OutputSupplier<OutputStream>() {
            @Override
            public OutputStream getOutput() throws IOException {
                return new TFileOutputStream(file);
            }
        };
    }
}
