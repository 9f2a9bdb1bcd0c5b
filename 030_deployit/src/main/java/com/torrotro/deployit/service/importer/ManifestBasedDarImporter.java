/*
 * Imports packages given either as a .dar file or as a directory holding META-INF/MANIFEST.MF,
 * reading all package data from that manifest. preparePackage verifies the package format version,
 * copies the application name and version into the package info and stores an empty temporary-file
 * list in the importing context. importEntities reads the manifest again and turns each named
 * entry into one deployable, passing the context on to the artifact reader. cleanUp deletes
 * whatever that list holds, so it relies on preparePackage having run with the same context.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.reader.DeployableConfigurationItemReader;
import com.torrotro.deployit.service.importer.reader.ManifestReader;
import com.torrotro.deployit.util.GuavaFiles;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This importer reads a DAR package and imports it.
 * 
 */
public class ManifestBasedDarImporter implements ListableImporter {

    /**
     * Importing-context key for the list of TFiles that cleanUp deletes.
     */
    public static final String TEMPORARY_FILES = "temporaryFiles";

    /**
     * Scans a directory for importable packages: sub directories containing a manifest or DAR-files.
     * 
     * @param directory
     *            the directory to scan.
     * @return the sorted list of importable packages.
     */
    @Override
    public List<String> list(final File directory) {
        // PackageScanner returns paths relative to the directory, such as sub/app.dar for an
        // archive in a subdirectory; they are sorted here and again in
        // ImporterServiceImpl.listPackages.
        final ArrayList<String> list = Lists.newArrayList(PackageScanner.scan(directory));
        Collections.sort(list);
        return list;
    }

    @Override
    public boolean canHandle(final ImportSource importSource) {
        // Accepts a regular file whose name ends in .dar in any letter case, or a directory
        // containing META-INF/MANIFEST.MF; anything else is left to other importers.
        File file = importSource.getFile();
        return PackageScanner.isDarPackage(file) || PackageScanner.isExplodedPackage(file);
    }

    @Override
    public PackageInfo preparePackage(ImportSource importSource, ImportingContext importingContext) {
        PackageInfo info = new PackageInfo(importSource);
        updatePackageInfoWithManifestValues(info);
        // collects temporary files that are removed in cleanUp
        importingContext.setAttribute(TEMPORARY_FILES, Lists.newArrayList());
        return info;
    }

    private void updatePackageInfoWithManifestValues(final PackageInfo packageInfo) {
        Manifest manifest = getManifest(packageInfo);
        ManifestReader.verifyPackageFormatVersion(manifest);
        packageInfo.setApplicationName(ManifestReader.getApplicationName(manifest));
        packageInfo.setApplicationVersion(ManifestReader.getApplicationVersion(manifest));
    }

    @Override
    public ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext importingContext) {
        ImportedPackage importedPackage = new ImportedPackage(packageInfo);
        Map<String, Attributes> entries = getManifest(packageInfo).getEntries();
        createDeployableEntities(packageInfo, entries, importedPackage, importingContext);
        return importedPackage;
    }

    /**
     * Creates an artifact or middleware configuration item for each entry in the manifest and adds them to the package.
     * 
     * @param entries
     *            the manifest entries.
     * @param importedPackage
     *            the imported package.
     */
    private void createDeployableEntities(final PackageInfo packageInfo, Map<String, Attributes> entries,
            final ImportedPackage importedPackage, ImportingContext importingContext) {

        final DeployableConfigurationItemReader deployableReader =
                new DeployableConfigurationItemReader(entries);

        // Each manifest entry yields exactly one deployable: a middleware resource when the reader
        // recognises it as one, otherwise an artifact read from the package source.
        for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
            if (deployableReader.isMiddlewareResource(entry)) {
                importedPackage.addDeployable(
                        deployableReader.readMiddlewareConfiguration(importedPackage.getDeploymentPackage(), entry)
                        );
            } else {
                importedPackage.addDeployable(deployableReader.readArtifact(importedPackage.getDeploymentPackage(),
                        packageInfo.getSource(), entry, importingContext));
            }
        }
    }

    /**
     * Parses the manifest of the artifact package.
     * 
     * @param packageInfo
     *            the package info holding the import source.
     * @return the parsed manifest.
     */
    private Manifest getManifest(final PackageInfo packageInfo) {
        // The manifest is parsed anew on every call. TrueZIP's TFile treats archive files as
        // directories, so the same META-INF/MANIFEST.MF path works for a .dar archive and for an
        // exploded directory.
        return ManifestReader.readManifest(PackageScanner.getManifestFileFromImportSource(packageInfo.getSource()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void cleanUp(PackageInfo packageInfo, ImportingContext importingContext) {
        // Directories are removed recursively and files one by one; failures are only logged, so
        // one file that cannot be removed neither stops the others nor fails the import.
        for (TFile file : (List<TFile>) importingContext.getAttribute(TEMPORARY_FILES)) {
            logger.debug("Cleaning up temporary file {}", file);
            try {
                File realFile = file.getFile();
                if (realFile.isDirectory()) {
                    GuavaFiles.deleteRecursively(realFile);
                } else if (!realFile.delete()) {
                    logger.info("Couldn't delete file: {}", realFile);
                }
            } catch (IOException e) {
                logger.error("Couldn't clean up file {}", file, e);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ManifestBasedDarImporter.class);

}
