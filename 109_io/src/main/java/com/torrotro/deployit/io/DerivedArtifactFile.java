/*
 * Presents a derived artifact (a source artifact plus placeholder settings) as a file that can be
 * copied to a destination. The content is built lazily. With no placeholders, the source
 * artifact's local file is used as is. Otherwise a DerivedArtifactEnricher writes a copy with the
 * placeholders substituted. copyTo and copyToWithConfig build an enricher for the destination to
 * learn whether that host needs transcoding, pick the plain or the transcoded cached file, and
 * pass it to ArtifactCopier with archive options worked out from the source folder artifact's
 * properties. Both cached files are transient and guarded by the instance lock, so they are
 * rebuilt after deserialisation.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.io.copy.ArchiveOptions;
import com.torrotro.deployit.io.copy.ArtifactCopier;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;
import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName;
import com.torrotro.deployit.util.StreamFactoryUtil;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.io.StreamerFactory;
import com.torrotro.xldeploy.packager.placeholders.DerivedArtifactEnricher;
import com.torrotro.xldeploy.packager.placeholders.PlaceholdersUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.jdk.javaapi.CollectionConverters;

public class DerivedArtifactFile extends ArtifactFile implements ArtifactAwareFile, Serializable {
    private static final Logger logger = LoggerFactory.getLogger(DerivedArtifactFile.class);

    private static final String FILE_FOLDER_TYPE_PROPERTY = "file.Folder";

    private final DerivedArtifact<? extends SourceArtifact> derivedArtifact;
    /**
     * Cache filled only by getLazyFile; isResolved looks at this field alone, not at
     * resolvedZosFile.
     */
    private transient OverthereFile resolvedFile;
    /**
     * Transient cache of the file built for destinations that need EBCDIC transcoding.
     */
    private transient OverthereFile resolvedZosFile;

    public DerivedArtifactFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        this.derivedArtifact = derivedArtifact;
    }

    @Override
    public boolean isResolvable() {
        // getName depends on this check, because it reads the file name from the source artifact's
        // file.
        return derivedArtifact.getSourceArtifact() != null && derivedArtifact.getSourceArtifact().getFile() != null;
    }

    @Override
    public InputStream getRawStream() {
        throw new UnsupportedOperationException("Raw stream is not available on derived artifact. Use source artifact or use input stream");
    }

    @Override
    protected synchronized OverthereFile getLazyFile() {
        // Builds the file once and returns the cache after that; synchronized so that two
        // concurrent first calls cannot each build a file.
        if (resolvedFile == null) {

            // An empty placeholder set needs no substitution, so the source artifact's own local
            // file is wrapped instead of writing a new one.
            if (derivedArtifact.getPlaceholders().isEmpty()) {
                resolvedFile = LocalFile.valueOf(new PlaceholdersUtil.SourceArtifactUtil(derivedArtifact.getSourceArtifact()).toLocalFile());
                logger.debug("Placeholders does not exist using file {} from artifact {}", derivedArtifact, resolvedFile);
            } else {
                logger.debug("Creating derived file for {}", derivedArtifact);
                // This enricher is created without a destination, so the result is the plain,
                // non-transcoded content.
                StreamerFactory streamFactory = StreamFactoryUtil.fetchStreamFactory();
                DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(derivedArtifact, streamFactory);
                resolvedFile = dae.createDerivedFile();
                logger.debug("Derived file for {} created: {}", derivedArtifact, resolvedFile);
            }
        }
        return resolvedFile;
    }

    /**
     * Keeps its own cache, separate from the resolvedFile cache of getLazyFile, so transcoded
     * and plain content are never mixed between destinations.
     */
    protected synchronized OverthereFile getLazyFileForZos(DerivedArtifactEnricher dae ) {
        // Only the enricher passed on the first call decides the content; later calls return the
        // cached file whatever enricher they pass.
        if (resolvedZosFile == null) {
                logger.debug("Creating zos derived enrich file for {}", derivedArtifact);
                resolvedZosFile = dae.createDerivedFile();
                logger.debug("Derived zos derived enrich for {} created: {}", derivedArtifact, resolvedZosFile);
        }
        return resolvedZosFile;
    }

    @Override
    public Artifact underlyingArtifact() {
        return derivedArtifact;
    }


    @Override
    public String getName() {
        if (isResolvable()) {
            return derivedArtifact.getSourceArtifact().getFile().getName();
        } else {
            throw new RuntimeException("File name is not available because source artifact is not set");
        }
    }

    @Override
    public boolean isFile() {
        // A null source artifact is not a FolderArtifact, so such an artifact reports as a file.
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return derivedArtifact.getSourceArtifact() instanceof FolderArtifact;
    }

    @Override
    public boolean isResolved() {
        // A file built only through getLazyFileForZos leaves this false.
        return resolvedFile != null;
    }

    @Override
    public void copyTo(OverthereFile dest) {
        // The enricher gets the destination so its transcode spec describes that host; on the
        // plain branch it is used only for this check. An empty config map is passed to the
        // copier.
        DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(
                        derivedArtifact, StreamFactoryUtil.fetchStreamFactory(),dest );
        if (dae.getTranscodeSpec().isDestinationHostRequireTranscodeToEbcdic()){
            ArtifactCopier.copyWithConfig((LocalFile) getLazyFileForZos(dae), dest, new HashMap<>(), getArchiveOptions());
        }else {
            ArtifactCopier.copyWithConfig((LocalFile) getLazyFile(), dest, new HashMap<>(), getArchiveOptions());
        }
    }

    @Override
    public void copyToWithConfig(OverthereFile dest, Map<String, String> config) {
        ArchiveOptions archiveOptions = getArchiveOptions();
        // Same choice between the transcoded and plain file as in copyTo, but the caller's config
        // is passed through to ArtifactCopier.
        DerivedArtifactEnricher dae = DerivedArtifactEnricher.apply(
                derivedArtifact, StreamFactoryUtil.fetchStreamFactory(),dest );
        LocalFile lazyFile = dae.getTranscodeSpec().isDestinationHostRequireTranscodeToEbcdic()
                ? (LocalFile) getLazyFileForZos(dae)
                : (LocalFile) getLazyFile();
        ArtifactCopier.copyWithConfig(lazyFile, dest, config, archiveOptions);
    }

    public ArchiveOptions getArchiveOptions() {
        // Custom options apply only to a file.Folder deployable that forces archiving or sets tar
        // options; every other artifact gets the default instance.
        logger.debug("getArchiveOptions() - derivedArtifact: {}", derivedArtifact.getId());

        SourceArtifact sa = derivedArtifact.getSourceArtifact();

        final ArchiveOptions archiveOptions;
        // isDeployableFileFolder compares the string form of the type with "file.Folder";
        // subclasses can override it.
        if (sa instanceof BaseDeployableFolderArtifact && isDeployableFileFolder((BaseDeployableFolderArtifact) sa)) {
            BaseDeployableFolderArtifact bfa = (BaseDeployableFolderArtifact) sa;
            logger.debug("getArchiveOptions() - BaseDeployableFolderArtifact detected: {}, Type: {}", bfa.getId(), bfa.getType());
            boolean isForceArchive = bfa.isForceArchive();
            // The target path is read only when archiving is forced, so it stays null otherwise.
            String targetDestPath = getTargetPathDerived(isForceArchive);
            boolean isTargetPathDerived = isTargetPathDerived(targetDestPath);

            // getStripComponents returns a primitive int that is boxed here, so it is never null
            // and is 0 when the property is missing.
            Integer stripComponents = getStripComponents();
            Set<String> members = getMembers();
            // Example: stripComponents "2", no members and forceArchive false gives
            // tarOptionsApplied true, so custom options are built with useTargetPath false and a
            // null target path.
            boolean tarOptionsApplied = isTarOptionsApplied(stripComponents, members);
            logger.debug("getArchiveOptions() - isForceArchive: {}, stripComponents: {}, members.size: {}, tarCopyOptionsApplied: {}",
                    isForceArchive, stripComponents, members != null ? members.size() : 0, tarOptionsApplied);

            if (isForceArchive || tarOptionsApplied) {
                int stripComponentsValue = stripComponents.intValue();
                // Members are copied into a TreeSet before conversion, so the Scala set comes from
                // a sorted copy; null members become an empty set.
                scala.collection.immutable.Set membersSet = CollectionConverters.asScala(new TreeSet<String>(members != null ? members : Collections.<String>emptySet())).toSet();
                DefaultCopyStrategyName defaultCopyStrategyName = bfa.getDefaultCopyStrategyName();
                // Example: forceArchive true with targetPath "" gives isTargetPathDerived false,
                // so useTargetPath is false.
                final boolean useTargetPath = isForceArchive && isTargetPathDerived;
                archiveOptions = new ArchiveOptions(stripComponentsValue, membersSet, defaultCopyStrategyName, useTargetPath, targetDestPath);
                logger.debug("getArchiveOptions() - created custom ArchiveOptions: {}", archiveOptions);
            } else {
                archiveOptions = ArchiveOptions.defaultInstance();
                logger.debug("getArchiveOptions() - using default ArchiveOptions: {}", archiveOptions);
            }
        } else {
            archiveOptions = ArchiveOptions.defaultInstance();
            logger.debug("getArchiveOptions() - not BaseDeployableFolderArtifact, using default ArchiveOptions: {}", archiveOptions);
        }

        return archiveOptions;
    }

    protected boolean isDeployableFileFolder(BaseDeployableFolderArtifact bfa) {
        return FILE_FOLDER_TYPE_PROPERTY.equals(bfa.getType().toString());
    }

    private boolean isTarOptionsApplied(Integer stripComponents, Set<String> members) {
        // Tar options count as applied when the strip count is positive or there is at least one
        // member.
        return (stripComponents.intValue() > 0 || (members != null && !members.isEmpty()));
    }

    private Set<String> getMembers() {
        // The property value is cast to a set of strings without a check.
        return derivedArtifact.hasProperty("members")
                ? (Set<String>) derivedArtifact.getProperty("members")
                : Collections.<String>emptySet();
    }

    private int getStripComponents() {
        // The value is parsed from its string form; for example a stored 3 becomes "3" and then 3,
        // while a non-numeric value throws NumberFormatException.
        return derivedArtifact.hasProperty("stripComponents")
                ? Integer.parseInt(derivedArtifact.getProperty("stripComponents").toString())
                : 0;
    }

    private boolean isTargetPathDerived(String targetDestPath) {
        return (targetDestPath != null && !targetDestPath.isEmpty());
    }

    private String getTargetPathDerived(boolean isForceArchive) {
        String targetPath = null;
        if (isForceArchive && derivedArtifact.hasProperty("targetPath")) {
            targetPath = (String) derivedArtifact.getProperty("targetPath");
        }
        return targetPath;
    }

}
