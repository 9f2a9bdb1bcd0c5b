package com.torrotro.deployit.packager.truezip;

import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.spi.FsDriverService;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.Map;

/**
 * Makes TrueZIP treat *.dar packages as the jar archives they are (registered in META-INF/services).
 */
public final class DarDriverService extends FsDriverService {
    private static final Map<FsScheme, FsDriver> DRIVERS = newMap(new Object[][]{{"dar", new JarDriver(IOPoolLocator.SINGLETON)}});

    @Override
    public Map<FsScheme, FsDriver> get() {
        return DRIVERS;
    }
}
