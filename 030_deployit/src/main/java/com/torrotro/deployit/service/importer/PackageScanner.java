package com.torrotro.deployit.service.importer;

import com.google.common.collect.Sets;
import com.torrotro.deployit.server.api.importer.ImportSource;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Used by {@link ImporterService} to gather the importable packages from the local file system.
 */
class PackageScanner {
    /**
     * Scans a directory for importable packages: sub directories containing a manifest or DAR-files.
     *
     * @param directory
     * the directory to scan.
     * @return the set of importable package paths relative to the directory.
     */
    static Set<String> scan(final File directory) {
        // A missing path or a plain file is rejected rather than treated as empty.
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException(
                    "Directory " + directory.getAbsolutePath() + " does not exist or is not a directory");
        }

        final Set<String> scanImportableDeploymentPackages = Sets.newHashSet();
        logger.debug("Listing importable packages in {}", directory.getAbsolutePath());
        // find all possible packages and add to the list
        scanDirectory(directory, scanImportableDeploymentPackages, "");

        logger.debug("Returning the following packages: {}", scanImportableDeploymentPackages);
        return scanImportableDeploymentPackages;
    }

    /**
     * Paths are relative to the scanned root and joined with "/", for example "sub/app.dar". A
     * directory that is itself an exploded package is added whole and not descended into.
     */
    private static void scanDirectory(File directory, Set<String> packages, String prefix) {
        final File[] files = directory.listFiles();
        if (files == null) {
            logger.debug("Skipping unreadable directory {}", directory.getAbsolutePath());
            return;
        }
        logger.debug("Found {} possible packages.", files.length);
        for (File child : files) {
            if (isExplodedPackage(child)) {
                packages.add(prefix + child.getName());
            } else if (isDarPackage(child)) {
                packages.add(prefix + child.getName());
            } else if (child.isDirectory()) {
                scanDirectory(child, packages, prefix + child.getName() + "/");
            }
        }
    }

    /**
     * Checks is the file is a Deployment Application Archive File, or DAR-file
     *
     * @param file
     * The file to be check
     * @return Returns <code>true</code> for Deployment Application Archive File, or DAR-file.
     */
    static boolean isDarPackage(File file) {
        // Must be a regular file. The suffix match ignores case, so "APP.DAR" also matches.
        return file.isFile() && StringUtils.endsWithIgnoreCase(file.getName(), ".dar");
    }

    /**
     * Determines if the file is an exploded package, by checking it's a directory and has a manifest inside
     */
    static boolean isExplodedPackage(File file) {
        if (file.isDirectory()) {
            return getManifestFileForUnpackedPackage(file).exists();
        }
        return false;
    }

    /**
     * A manifest file is expected to be inside META-INF of an exploded package
     */
    static File getManifestFileForUnpackedPackage(File importSource) {
        return new File(new File(importSource, "META-INF"), "MANIFEST.MF");
    }

    /**
     * TFile is used so the same META-INF/MANIFEST.MF path can address the manifest inside an
     * archive as well as in a directory.
     */
    public static TFile getManifestFileFromImportSource(ImportSource importSource) {
        final File file = importSource.getFile();
        return new TFile(new TFile(file, "META-INF"), "MANIFEST.MF");
    }

    private static final Logger logger = LoggerFactory.getLogger(PackageScanner.class);
}
