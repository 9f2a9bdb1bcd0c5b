/*
 * Imports packages that PackageScanner recognises as having an XML manifest, delegating the
 * reading to one ManifestReaderDriver per package. preparePackage creates the driver and stores it
 * in the importing context under a fixed key. importEntities and cleanUp fetch it back from there,
 * so both need the same context and must run after preparePackage.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.reader.ManifestReaderDriver;
import com.torrotro.deployit.service.importer.reader.XmlManifestReader;

import java.io.File;
import java.util.List;

public class XmlManifestDarImporter implements ListableImporter {

    private static final String DRIVER = "driver";
    private final RepositoryService repositoryService;

    public XmlManifestDarImporter(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public List<String> list(File directory) {
        // PackageScanner's results are wrapped in a new mutable list.
        return Lists.newArrayList(PackageScanner.scan(directory, PackageScanner::isXmlManifestPackage));
    }

    @Override
    public boolean canHandle(ImportSource source) {
        File file = source.getFile();
        return PackageScanner.isXmlManifestPackage(file);
    }

    @Override
    public PackageInfo preparePackage(ImportSource source, ImportingContext context) {
        ManifestReaderDriver manifestReaderDriver = new ManifestReaderDriver(source, new XmlManifestReader(source));
        // Storing the driver in the context lets the later phases reuse the same reader and
        // source.
        context.setAttribute(DRIVER, manifestReaderDriver);
        return manifestReaderDriver.readPackageInfo(context);
    }

    @Override
    public ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext context) {
        ManifestReaderDriver driver = (ManifestReaderDriver) context.getAttribute(DRIVER);
        ImportedPackage importedPackage = driver.readDeploymentPackage(packageInfo, context);

        // References are resolved only after the whole package has been read, so that they can
        // match items from this package before falling back to the repository.
        driver.resolveReferences(repositoryService, context);

        return importedPackage;
    }

    @Override
    public void cleanUp(PackageInfo packageInfo, ImportingContext context) {
        ((ManifestReaderDriver)context.getAttribute(DRIVER)).cleanUp(packageInfo, context);
        // Clearing the attribute releases the driver, so cleanUp runs once per prepared package.
        context.setAttribute(DRIVER, null);
    }
}
