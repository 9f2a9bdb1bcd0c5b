/*
 * Before deployment planning, assigns version identifiers to versioned deployed artifacts in a
 * delta specification. setVersionIdentifiers maps each delta to its deployed artifact and keeps
 * only versioned ExtensibleDeployedArtifact instances from non-NOOP deltas. It passes each one
 * that has no identifier, or uses automatic versioning, to VersionSetter. VersionSetter copies the
 * artifact file to a temporary archive and reads META-INF/MANIFEST.MF from it with TrueZIP. It
 * then sets either a default "<application>-<version>" identifier or one computed by a template
 * over the manifest's main attributes. Temporary files and TrueZIP mounts are released in a
 * finally block through ignoreException.
 */
package com.torrotro.deployit.plugin.wls.preplanprocessor;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.plugin.api.deployment.planning.PrePlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact;
import com.torrotro.deployit.plugin.wls.freemarker.TemplateEvaluator;
import com.torrotro.deployit.plugin.wls.utils.Closeables;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WlsArtifactProcessor {
    private static final Logger logger = LoggerFactory.getLogger(WlsArtifactProcessor.class);


    /**
     * Yields null for deltas that are NOOP or whose deployed is not an ExtensibleDeployedArtifact,
     * so IS_VERSIONED can drop them in the same filter pass.
     */
    private static final Function<Delta, ExtensibleDeployedArtifact<?>> TO_DEPLOYED = new Function<Delta, ExtensibleDeployedArtifact<?>>() {
        @Override
        public ExtensibleDeployedArtifact<?> apply(Delta input) {
            Deployed<?,?> deployed = input.getDeployed();
            return (deployed instanceof ExtensibleDeployedArtifact) && (input.getOperation() != Operation.NOOP) ? (ExtensibleDeployedArtifact)deployed : null;
        }
    };

    /**
     * Rejects the nulls produced by TO_DEPLOYED before isVersioned is called on them, which would
     * otherwise throw a NullPointerException.
     */
    private static final Predicate<ExtensibleDeployedArtifact<?>> IS_VERSIONED = new Predicate<ExtensibleDeployedArtifact<?>>() {
        @Override
        public boolean apply(ExtensibleDeployedArtifact<?> input) {
            return Predicates.notNull().apply(input) && input.isVersioned();
        }
    };


    /**
     * Returns null instead of a Step; its only effect is the identifiers it sets on the deployeds
     * in place.
     */
    @PrePlanProcessor
    public static Step setVersionIdentifiers(DeltaSpecification spec) {

        String appVersion = spec.getDeployedApplication().getVersion().getVersion();
        String appName = spec.getDeployedApplication().getVersion().getApplication().getName();
        // Example: application "shop" at version "1.2" gives "shop-1.2", used when the manifest
        // lacks the configured attribute.
        String defaultVersion = appName+ "-" + appVersion;
        VersionSetter version = new VersionSetter(defaultVersion);

        // Iterables.transform and filter are lazy views, so each delta is mapped and tested only
        // as the loop advances.
        for (ExtensibleDeployedArtifact<?> artifact : Iterables.filter(Iterables.transform(spec.getDeltas(),TO_DEPLOYED), IS_VERSIONED)) {
            // An explicit identifier is kept unless automatic versioning is on; a null or empty
            // identifier is always recomputed.
            if (!Strings.isNullOrEmpty(artifact.getVersionIdentifier()) && !artifact.isAutomaticVersioning())
                continue;

            version.apply(artifact);
        }

        return null;
    }

    private static class VersionSetter implements Function<ExtensibleDeployedArtifact<?>, Void> {
        private final String defaultVersion;

        public VersionSetter(String defaultVersion) {
            this.defaultVersion = defaultVersion;
        }

        @Override
        public Void apply(ExtensibleDeployedArtifact<?> deployed) {
            // The cast assumes the deployable is an Artifact; any other deployable fails here with
            // ClassCastException.
            Artifact artifact = (Artifact)deployed.getDeployable();
            Manifest manifest = readManifest(artifact);
            if (manifest == null) {
                logger.debug("Unable to read manifest for {}", artifact.getFile().getName());
                return null;
            }

            Attributes mainAttributes = manifest.getMainAttributes();
            // The deployed's manifestVersionProperty names the attribute to look up; its value
            // only chooses the branch below and is not itself used as the identifier.
            String extName = mainAttributes.getValue((String)deployed.getProperty("manifestVersionProperty"));
            // Set in both branches once a manifest has been read.
            deployed.setVersioned(true);
            if (Strings.isNullOrEmpty(extName)) {
                logger.debug("Setting version identifier to default value '{}'", defaultVersion);
                deployed.setVersionIdentifier(defaultVersion);
            } else {
                // Every main attribute is copied under its name, so the template sees the whole
                // manifest and not just the selected attribute.
                Map<String,Object> attributesAsMap = new HashMap<>();
                for (Object key : mainAttributes.keySet())
                    attributesAsMap.put(key.toString(), mainAttributes.getValue(key.toString()));

                ImmutableMap<String, Object> vars = ImmutableMap.of("manifestAttributes", (Object)attributesAsMap);
                // The expression comes from the deployed's versionExpression property and reaches
                // attributes through the manifestAttributes variable.
                String versionIdentifier = TemplateEvaluator.evaluateExpression((String)deployed.getProperty("versionExpression"), vars);
                // CRLF is replaced first so it becomes one space rather than two; remaining LF
                // then become spaces and outer whitespace is trimmed, e.g. "1.0\r\nbuild 7\n"
                // becomes "1.0 build 7".
                versionIdentifier = versionIdentifier.replace("\r\n"," ").replace('\n', ' ').trim();
                logger.debug("Setting version identifier to manifest-derived values '{}'", versionIdentifier);
                deployed.setVersionIdentifier(versionIdentifier);
            }
            return null;
        }

        /**
         * TFile works on local paths, so the OverthereFile contents are first copied to a local
         * temp file; its name ends with the original file name, which keeps the extension TrueZIP
         * uses to treat the file as an archive.
         */
        private Manifest readManifest(Artifact artifact) {
            InputStream is = null;
            OverthereFile file = artifact.getFile();
            String fileName = file.getName();

            Path tmpPath = null;
            TFile mainTFile = null;
            TFile manifestTFile = null;

            try {
                // Example: for "app.ear" the temp file is named like "manifest<random>app.ear".
                tmpPath = Files.createTempFile("manifest", fileName);
                try (InputStream in = file.getInputStream()) {
                    Files.copy(in, tmpPath, new StandardCopyOption[] {StandardCopyOption.REPLACE_EXISTING});
                }
                mainTFile = new TFile(tmpPath.toFile());
                manifestTFile = new TFile(mainTFile, "META-INF/MANIFEST.MF");

                // checkArgument throws IllegalArgumentException, which neither catch clause
                // handles, so a missing manifest surfaces as that exception and not as
                // RuntimeIOException.
                Preconditions.checkArgument(manifestTFile.exists(), "The archive [%s] does not contain a MANIFEST.MF file.", fileName);

                is = new TFileInputStream(manifestTFile);
                return new Manifest(is);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its supertype IOException so it gets the
                // missing-manifest message.
                throw new RuntimeIOException(String.format("The archive [%s] does not contain a MANIFEST.MF file.", fileName), fnfe );
            } catch (IOException e) {
                throw new RuntimeIOException(String.format("Error reading the MANIFEST.MF in archive [%s].", fileName), e);
            } finally {
                // Runs on every exit; each cleanup step goes through ignoreException, so a failing
                // step neither stops the later ones nor replaces the returned manifest or the
                // thrown exception.
                Closeables.closeQuietly(is);
                ignoreException(mainTFile, tfile -> tfile.rm_r());
                ignoreException(manifestTFile, TVFS::umount);
                ignoreException(mainTFile, TVFS::umount);
                // The temp file is deleted last, after the TrueZIP handles on it have been
                // released.
                ignoreException(tmpPath, Files::deleteIfExists);
            }
        }
    }

    /**
     * Unlike java.util.function.Consumer, consume may throw checked exceptions, which lets method
     * references such as TVFS::umount and Files::deleteIfExists be passed directly.
     */
    interface ConsumerWithException<T> {
        void consume(T consumable) throws Exception;
    }
    /**
     * Skips null values, which covers resources never created because an earlier step failed, and
     * swallows any Exception the consumer throws.
     */
    private static <T> void ignoreException(T value, ConsumerWithException<T> consumer) {
        try {
            if(value != null) {
                consumer.consume(value);
            }
        } catch (Exception e) {
            //NOP
        }
    }
}
