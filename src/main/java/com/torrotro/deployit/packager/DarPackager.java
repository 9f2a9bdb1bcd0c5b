/*
 * Builds a DAR file for a Version. buildPackage creates a TrueZIP TFile named after the
 * application and version, and has ManifestWriterDriver write the manifest into it. It then copies
 * the files of every artifact reached through containment properties, and finally unmounts the
 * archive so TrueZIP writes it out. The CiNameCache is shared with the driver, which scans the
 * version while writing the manifest; the artifact paths built here use lookups from that cache,
 * so the manifest step must come first. IO failures surface as RuntimeIOException.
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
 * Utility that writes DAR packages.
 * <p/>
 * This class uses the TrueZIP filesystem abstraction. Creating DAR packages is the same as copying files to a TFile.mkdirs()
 * hierarchy and then calling {@code TFile.umount()} on the root directory.
 */
public class DarPackager {
    public DarPackager(ManifestWriter writer) {
        // The cache field initializer runs before this body, so the driver receives the same
        // non-null cache this class uses for artifact paths.
        manifestDriver = new ManifestWriterDriver(cache, writer);
    }

    public TFile buildPackage(Version version, String targetDir) {
        return buildPackage(version, targetDir, false);
    }

    public TFile buildPackage(Version version, String targetDir, boolean writeFullPaths) {
        String darName = darName(version);
        TFile darPackage = new TFile(targetDir, darName);
        try {
            // Writing the manifest scans the version into the shared cache, which the lookups in
            // writeArtifactsToPackage depend on.
            manifestDriver.writeToPackage(version, darPackage, writeFullPaths);
            writeArtifactsToPackage(version, darPackage);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            try {
                // Unmounting in finally flushes the archive even after a failure; an unmount error
                // is only logged and the package is still returned.
                TFile.umount(darPackage);
            } catch (FsSyncException e) {
                logger.warn("Couldn't cleanly umount the dar package {}", darPackage);
            }
        }
        return darPackage;
    }

    private void writeArtifactsToPackage(ConfigurationItem ci, TFile darPackage) {
        // Folder artifacts are checked before plain artifacts: they get a directory, and a source
        // that is a single file is placed inside it under its own name.
        if (ci instanceof FolderArtifact) {
            OverthereFile sourceFile = ((Artifact) ci).getFile();
            logger.debug("Writing {} to package {}", sourceFile, darPackage);
            // The path comes from CiNameCache.id with the cached name and file name, the same call
            // ManifestWriterDriver uses for artifact entries.
            TFile targetFolder = new TFile(darPackage, CiNameCache.id(cache.lookup(ci), sourceFile.getName()));
            targetFolder.mkdirs();
            if (sourceFile.isFile()) {
                copyFile(sourceFile, new TFile(targetFolder, sourceFile.getName(), TArchiveDetector.NULL));
            } else {
                copyFolder(sourceFile, targetFolder);
            }
        } else if (ci instanceof Artifact) {
            OverthereFile sourceFile = ((Artifact) ci).getFile();
            logger.debug("Writing {} to package {}", sourceFile, darPackage);
            // The NULL detector stores archives such as a .jar as opaque files.
            TFile targetFile = new TFile(darPackage, CiNameCache.id(cache.lookup(ci), sourceFile.getName()), TArchiveDetector.NULL);
            copyFile(sourceFile, targetFile);
        }
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Only as-containment CI collections are walked, so CIs that are merely referenced are
            // not copied again; a null collection is logged and skipped.
            if (pd.isAsContainment() && EnumSet.of(PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI).contains(pd.getKind())) {
                Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) pd.get(ci);
                if (cis == null) {
                    logger.warn("{}: {}.{} (as-containment, kind {}) should not be null", new Object[]{ci.getId(), ci.getType(), pd.getName(), pd.getKind()});
                } else {
                    for (ConfigurationItem c : cis) {
                        writeArtifactsToPackage(c, darPackage);
                    }
                }
            }
        }
    }

    private void copyFolder(OverthereFile sourceFile, TFile targetFolder) {
        // Recurses depth-first; entries that are neither file nor directory are skipped.
        for (OverthereFile overthereFile : sourceFile.listFiles()) {
            if (overthereFile.isFile()) {
                copyFile(overthereFile, new TFile(targetFolder, overthereFile.getName(), TArchiveDetector.NULL));
            }
            else if (overthereFile.isDirectory()) {
                TFile targetFolder1 = new TFile(targetFolder, overthereFile.getName());
                targetFolder1.mkdirs();
                copyFolder(overthereFile, targetFolder1);
            }
        }
    }

    private void copyFile(OverthereFile sourceFile, TFile targetFile) {
        InputStream inputStream = sourceFile.getInputStream();
        try {
            // ByteStreams.copy opens and closes the output from the supplier but leaves the input
            // open, hence the close in finally.
            ByteStreams.copy(inputStream, TFiles.newOutputSupplier(targetFile));
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }

    private String darName(Version version) {
        // Uses the same naming rule as DeployitDarContents: application name, dash, version, .dar.
        return String.format("%s-%s.dar", version.getApplication().getName(), version.getVersion());
    }

    private final CiNameCache cache = new CiNameCache();
    private ManifestWriterDriver manifestDriver;

    private static final Logger logger = LoggerFactory.getLogger(DarPackager.class);

}
