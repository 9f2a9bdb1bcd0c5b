/*
 * Packages a Version into a DAR archive named after its application and version, using TrueZIP so
 * the archive can be written as if it were a directory. The manifest is written first through
 * ManifestWriterDriver, whose write step scans the version into the CiNameCache shared with this
 * class. The artifact walk then uses that same cache to name each file entry, so the entries match
 * the names written in the manifest. The walk starts at the version and follows as-containment CI
 * collections recursively, copying only the files of local artifacts. The archive is unmounted at
 * the end whatever the outcome.
 */
package com.torrotro.deployit.packager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.deployit.packager.truezip.TFiles;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a DAR archive from a given version.
 */
public class DarPackager {

    /**
     * Shared with the manifest driver, whose scan fills it before the artifact walk here looks
     * names up.
     */
    private final CiNameCache cache = new CiNameCache();
    private ManifestWriterDriver manifestDriver;

    public DarPackager(ManifestWriter writer) {
        manifestDriver = new ManifestWriterDriver(cache, writer);
    }

    public TFile buildPackage(Version version, String targetDir) {
        return buildPackage(version, targetDir, false);
    }

    /**
     * Creates and writes the dar from <code>version</code>.
     * 
     * @param version the version to use for the contents
     * @param targetDir the target directory of the dar
     * @param writeFullPaths whether the application name is written with its directory path
     * @return the built dar package as {@link TFile}
     */
	public TFile buildPackage(Version version, String targetDir, boolean writeFullPaths) {
		String darName = darName(version);

		// This is a TrueZIP handle into the archive, not yet a finished file on disk; the umount
		// in the finally block commits it.
		TFile darPackage = new TFile(targetDir, darName);

        try {
            // Must run before the artifact walk, because it triggers cache.scan and the artifact
            // entry names below come from that cache.
            manifestDriver.writeToPackage(version, darPackage, writeFullPaths);
            writeArtifactsToPackage(version, darPackage);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            try {
                // Runs on success and on failure; a failed sync is only logged, so the caller
                // still gets the package back and no exception is raised for it.
                TFile.umount(darPackage);
            } catch (FsSyncException e) {
                logger.warn("Couldn't cleanly umount the dar package {}", darPackage);
            }
        }

        return darPackage;
    }

    /**
     * Copies this CI's file into the package if it is a local artifact, then recurses into each
     * as-containment list or set of CIs. Artifacts whose fileUri points elsewhere are not copied.
     */
    private void writeArtifactsToPackage(ConfigurationItem ci, TFile darPackage) {
        if (manifestDriver.isLocalArtifact(ci)) {
            // FolderArtifact is tested before the general Artifact branch; its file may still be a
            // single file, stored as one entry, or a directory, copied as a tree.
            if (ci instanceof FolderArtifact) {
                OverthereFile sourceFile = ((Artifact)ci).getFile();

                logger.debug("Writing {} to package {}", sourceFile, darPackage);
                if (sourceFile.isFile()) {
                    // TArchiveDetector.NULL stops TrueZIP from treating a name with an archive
                    // extension as a nested archive, so the bytes are stored as one plain entry.
                    copyFile (sourceFile, new TFile(darPackage, CiNameCache.id(cache.lookup(ci), sourceFile.getName()), TArchiveDetector.NULL));
                } else {
                    TFile targetFolder = new TFile(darPackage, CiNameCache.id(cache.lookup(ci), sourceFile.getName()));
                    targetFolder.mkdirs();
                    copyFolder(sourceFile, targetFolder);
                }

            } else if (ci instanceof Artifact) {
                OverthereFile sourceFile = ((Artifact) ci).getFile();
                logger.debug("Writing {} to package {}", sourceFile, darPackage);
                TFile targetFile = new TFile(darPackage, CiNameCache.id(cache.lookup(ci), sourceFile.getName()), TArchiveDetector.NULL);

                copyFile (sourceFile, targetFile);
            }
        }

        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Only containment collections are walked; plain CI references are not packaged from
            // here.
            if (pd.isAsContainment() && EnumSet.of(PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI).contains(pd.getKind())) {
                Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) pd.get(ci);

                // defaults should make sure a list of CI is never null
                if (cis == null) {
                    // The branch is skipped with a warning rather than failing the whole package.
                    logger.warn("{}: {}.{} (as-containment, kind {}) should not be null", ci.getId(), ci.getType(), pd.getName(), pd.getKind());
                    continue;
                }

                for (ConfigurationItem c: cis) {
                    writeArtifactsToPackage(c, darPackage);
                }
            }
        }
    }

    /**
     * Entries that are neither files nor directories are skipped, and each subfolder is created
     * before its contents are copied into it.
     */
    private void copyFolder(OverthereFile sourceFile, TFile targetFolder) {
        for (OverthereFile overthereFile : sourceFile.listFiles()) {
            if (overthereFile.isFile()) {
                copyFile(overthereFile, new TFile(targetFolder, overthereFile.getName(), TArchiveDetector.NULL));
            } else if (overthereFile.isDirectory()) {
                TFile targetSubFolder = new TFile(targetFolder, overthereFile.getName());
                targetSubFolder.mkdirs();
                copyFolder(overthereFile, targetSubFolder);
            }
        }
    }

    /**
     * Errors from closing the input are swallowed, and any copy failure is rethrown as
     * RuntimeIOException.
     */
    private void copyFile(OverthereFile sourceFile, TFile targetFile) {
        InputStream inputStream = sourceFile.getInputStream();
        try {
            try {
                ByteStreams.copy(inputStream, TFiles.newOutputSupplier(targetFile));
            } finally {
                Closeables.close(inputStream, true);
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    private String darName(Version version) {
		// For an application named PetClinic at version 1.0 this yields PetClinic-1.0.dar.
		return String.format("%s-%s.dar", version.getApplication().getName(), version.getVersion());
	}

    private static final Logger logger = LoggerFactory.getLogger(DarPackager.class);

}
