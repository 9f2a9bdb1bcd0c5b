package com.torrotro.deployit.server.api.importer;

/**
 * Reads a kind of package into configuration items: first what the package is (name, version),
 * then its contents; cleanUp runs whether the import succeeded or not.
 */
public interface Importer {

    boolean canHandle(ImportSource source);

    PackageInfo preparePackage(ImportSource source, ImportingContext context);

    ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext context);

    void cleanUp(PackageInfo packageInfo, ImportingContext context);
}
