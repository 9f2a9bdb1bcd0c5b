/*
 * Before the deployment plan is built, fills in the version identifier of versioned extensible
 * deployed artifacts in the specification. The pre-plan method maps each delta to its deployed and
 * keeps only versioned ExtensibleDeployedArtifacts. It passes each one that has no manual
 * identifier, or has automatic versioning on, to a VersionSetter. The setter opens the artifact's
 * archive and reads META-INF/MANIFEST.MF. It derives the identifier from the manifest's extension
 * attributes or falls back to an application-name-plus-version default.
 */
package com.torrotro.deployit.plugin.wls.preplanprocessor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.torrotro.deployit.plugin.api.deployment.planning.PrePlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.torrotro.deployit.booter.local.utils.Closeables.closeQuietly;
import static java.lang.String.format;

public class WlsArtifactProcessor {

    @PrePlanProcessor
    public static Step setVersionIdentifiers(DeltaSpecification spec ) {

        String appVersion = spec.getDeployedApplication().getVersion().getVersion();
        String appName = spec.getDeployedApplication().getVersion().getApplication().getName();
        // This is the shared fallback for every artifact; for example, application "shop" at
        // version "1.0" gives "shop-1.0".
        String defaultVersion = appName + "-" + appVersion;

        VersionSetter version = new VersionSetter(defaultVersion);

        // transform and filter are lazy views, so each delta is mapped and tested only as the loop
        // reaches it.
        for (ExtensibleDeployedArtifact<?> artifact : filter(transform(spec.getDeltas(), TO_DEPLOYED), IS_VERSIONED)) {
            if (!isNullOrEmpty(artifact.getVersionIdentifier()) && !artifact.isAutomaticVersioning()) {
                //a manually set identifier is respected unless automatic versioning is enabled
                continue;
            }
            version.apply(artifact);
        }

        return null;
    }

    /**
     * Yields null instead of failing for deployeds of other types, including a delta with no
     * deployed, and leaves IS_VERSIONED to drop them.
     */
    private final static Function<Delta, ExtensibleDeployedArtifact<?>> TO_DEPLOYED = new Function<Delta, ExtensibleDeployedArtifact<?>>() {
        @Override
        public ExtensibleDeployedArtifact<?> apply(Delta delta) {
            Deployed<?,?> deployed = delta.getDeployed();
            return deployed instanceof ExtensibleDeployedArtifact ? (ExtensibleDeployedArtifact<?>)deployed : null;
        }
    };

    /**
     * Drops the nulls produced by TO_DEPLOYED before isVersioned is called, which would otherwise
     * throw a NullPointerException.
     */
    private final static Predicate<ExtensibleDeployedArtifact<?>> IS_VERSIONED = new Predicate<ExtensibleDeployedArtifact<?>>() {
        @Override
        public boolean apply(ExtensibleDeployedArtifact<?> input) {
            return notNull().apply(input) && input.isVersioned();
        }
    };


    /**
     * Holds one default identifier for the whole specification and is used as a plain callback:
     * apply returns null and works only through its changes to the deployed.
     */
    private static class VersionSetter implements Function<ExtensibleDeployedArtifact<?>, Void> {

        private final String defaultVersion;

        public VersionSetter(final String defaultVersion) {
            this.defaultVersion = defaultVersion;
        }

        @Override
        public Void apply(final ExtensibleDeployedArtifact<?> deployed) {
            // Assumes the deployable is an Artifact whose file is a LocalFile, so the archive can
            // be opened from the local file system; other types fail these casts.
            Artifact artifact = (Artifact) deployed.getDeployable();

            File manifestFile = ((LocalFile) artifact.getFile()).getFile();
            Manifest manifest = readManifest(manifestFile);
            if (null == manifest) {
                logger.debug("Unable to read manifest for {}", manifestFile);
                return null;
            }
            Attributes mainAttributes = manifest.getMainAttributes();
            String extName = mainAttributes.getValue("Extension-Name");

            deployed.setVersioned(true);
            // Only an archive declaring Extension-Name gets a manifest-derived identifier; other
            // archives get the default.
            if (isNullOrEmpty(extName)) {
                logger.debug("Setting version identifier to default value '{}'", defaultVersion);
                deployed.setVersionIdentifier(defaultVersion);
            } else {
                String specVersion = mainAttributes.getValue("Specification-Version");
                String implVersion = mainAttributes.getValue("Implementation-Version");
                String versionIdentifier = isNullOrEmpty(implVersion) ? specVersion : specVersion + "@" + implVersion;
                logger.debug("Setting version identifier to manifest-derived value '{}'", versionIdentifier);
                deployed.setVersionIdentifier(versionIdentifier);
            }
            return null;
        }

        private Manifest readManifest(final File archiveFile) {
            // TrueZIP treats the archive as a virtual directory, so this TFile addresses the
            // manifest entry inside it.
            TFile tFile = new TFile(archiveFile, "META-INF/MANIFEST.MF");
            InputStream is = null;

            try {
                // A missing entry surfaces as an IllegalArgumentException from checkArgument,
                // which the catch blocks below do not wrap.
                checkArgument(tFile.exists(), "The archive [%s] does not contain a MANIFEST.MF file.", archiveFile);
                is = new TFileInputStream(tFile);
                return new Manifest(is);
            } catch (FileNotFoundException fnfe) {
                throw new RuntimeIOException(format("The archive [%s] does not contain a MANIFEST.MF file.", archiveFile), fnfe);
            } catch (IOException e) {
                throw new RuntimeIOException(format("Error reading the MANIFEST.MF in archive [%s].", archiveFile), e);
            } finally {
                // The stream is closed before unmounting so no entry is still open. Unmount
                // failures are swallowed so they cannot replace the returned manifest or an
                // exception already thrown.
                closeQuietly(is);
                try {
                    TFile.umount(tFile);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(WlsArtifactProcessor.class);
}
