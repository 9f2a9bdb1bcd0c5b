/*
 * Decides how a step copies a folder artifact to its target host, and packs folders into tar
 * archives when asked. Subclasses supply the folder artifact, and a null artifact makes every
 * check fall back to plain defaults. A copy strategy is resolved in this order: the host's
 * copyStrategy property, then detection from the source file name and host OS when the autodetect
 * setting is on, then the artifact's defaultCopyStrategy mapped against the host OS. The same
 * autodetect setting and artifact default feed isOneByOneCopyStrategy, so that method and
 * getCopyStrategyName agree on the non-detecting path.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.typesafe.config.Config;
import com.torrotro.deployit.io.copy.CopyUtil;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;
import com.torrotro.deployit.plugin.overthere.CopyStrategyName;
import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.deployit.util.StreamFactoryUtil;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.ssh.SshConnectionType;
import com.torrotro.xlplatform.config.ConfigurationHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFolderDeploymentStepSupport extends BaseDeploymentStep {

    private static final Logger logger = LoggerFactory.getLogger(BaseFolderDeploymentStepSupport.class);

    /**
     * Host property key that overrides every other source of the copy strategy when it holds a
     * non-null value.
     */
    private static final String COPY_STRATEGY_PROPERTY = "copyStrategy";

    private static final List<String> TAR_ARCHIVE_TYPES = Arrays.asList("tar", "tar.gz", "tar.bz2");

    protected BaseFolderDeploymentStepSupport() {
    }

    protected BaseFolderDeploymentStepSupport(int order, String description, HostContainer container) {
        super(order, description, container);
    }

    protected BaseFolderDeploymentStepSupport(int order, HostContainer container) {
        // The step is built with a null description, which is passed on to the base step.
        super(order, null, container);
    }

    /**
     * Returning null marks the step as not deploying a folder: force-archive then reads false and
     * the default strategy falls back to OneByOne.
     */
    abstract BaseDeployableFolderArtifact getBaseDeployableFolderArtifact();

    protected final boolean isDeployableFolderArtifact() {
        return getBaseDeployableFolderArtifact() != null;
    }

    protected final boolean isForceArchivedForFolder() {
        BaseDeployableFolderArtifact baseDeployableFolderArtifact = getBaseDeployableFolderArtifact();

        boolean isForceArchive = false;
        if (baseDeployableFolderArtifact != null) {
            isForceArchive = baseDeployableFolderArtifact.isForceArchive();
            logger.debug("baseDeployableFolderArtifact is not NULL, forceArchive: {}", isForceArchive);
        } else {
            logger.debug("baseDeployableFolderArtifact is NULL, skipping force archive check.");
        }

        return isForceArchive;
    }

    /**
     * Answers without running detection: true when the host names OneByOne, or when the host gives
     * no strategy, autodetect is off and the artifact default resolves to OneByOne. With
     * autodetect on and no host strategy this returns false even if detection would later fall
     * back to OneByOne.
     */
    protected final boolean isOneByOneCopyStrategy() {
        Host host = container.getHost();
        boolean hasCopyStrategyProps = host.hasProperty(COPY_STRATEGY_PROPERTY);
        CopyStrategyName strategy = hasCopyStrategyProps ? (CopyStrategyName) host.getProperty(COPY_STRATEGY_PROPERTY) : null;
        boolean isOneByOneFromHost = hasCopyStrategyProps && CopyStrategyName.OneByOne.equals(strategy);
        // A null strategy covers both a missing property and a property set to null. For example,
        // with no host property, autodetect off and no folder artifact, the default resolves to
        // OneByOne and this yields true.
        boolean isOneByOneDerived = isOneByOneFromHost || (strategy == null && !isAutoDetect() && isDefaultStrategyFallBackToOneByOne());
        logger.debug("[isOneByOneCopyStrategy] hasCopyStrategyProps: {}, strategy: {}, isOneByOneFromHost: {}, isOneByOneDerived: {}", hasCopyStrategyProps, strategy, isOneByOneFromHost, isOneByOneDerived);
        return isOneByOneDerived;
    }

    /**
     * Only hosts with a known, non-Windows OS qualify, and then only for the four SSH connection
     * types listed below.
     */
    protected final boolean isFolderCanBeDeletedRecursive() {
        Host host = container.getHost();
        if (host.getOs() == null || OperatingSystemFamily.WINDOWS.equals(host.getOs())) {
            logger.debug("[isSshHostAndNotSftp] Host OS is Windows or not set, skipping SSH/SFTP check.");
            return false;
        }

        // A missing or null connectionType gives false, because each comparison calls equals on
        // the constant rather than on the property value.
        SshConnectionType connectionType = (SshConnectionType) host.getProperty("connectionType");
        return SshConnectionType.SCP.equals(connectionType)
                || SshConnectionType.SU.equals(connectionType)
                || SshConnectionType.SUDO.equals(connectionType)
                || SshConnectionType.INTERACTIVE_SUDO.equals(connectionType);
    }

    /**
     * The srcFileName is only consulted when the host sets no strategy and autodetect is on. For
     * example, with no host property, autodetect on and "app.tar.gz", the result is Tar. With
     * autodetect off, the artifact default is used, and a missing default gives OneByOne.
     */
    protected final CopyStrategyName getCopyStrategyName(String srcFileName) {
        Host host = container.getHost();
        boolean hasCopyStrategyProps = host.hasProperty(COPY_STRATEGY_PROPERTY);
        CopyStrategyName strategy = null;
        if (hasCopyStrategyProps) {
            strategy = (CopyStrategyName) host.getProperty(COPY_STRATEGY_PROPERTY);
        }
        if (strategy == null) {
            if (isAutoDetect()) {
                strategy = getAutoDetectCopyStrategyName(srcFileName);
                logger.debug("[getCopyStrategyName] Auto-detected strategy: {}", strategy);
            } else {
                strategy = mapDefaultToCopyStrategyName(getDefaultCopyStrategyNameFromArtifact(), container.getHost());
                logger.debug("[getCopyStrategyName] copy strategy found, using default strategy: {}", strategy);
            }
        }

        logger.debug("[getCopyStrategyName] srcFileName: {}, hasCopyStrategy: {}, strategy: {}", srcFileName, hasCopyStrategyProps, strategy);
        return strategy;
    }

    private CopyStrategyName getAutoDetectCopyStrategyName(String srcFileName) {
        try {
            // If the lookup returns null, switching on it throws a NullPointerException, which the
            // catch below turns into the default strategy.
            String archiveType = StreamFactoryUtil.fetchStreamFactory().getArchiveType(srcFileName);
            switch (archiveType) {
                case "tar":
                case "tar.gz":
                case "tar.bz2":
                    return CopyStrategyName.Tar;
                case "zip":
                case "jar":
                    // Zip and jar archives need an unpack method that matches the host OS, and
                    // z/OS is handled like Unix. An unset or other OS falls back to the artifact
                    // default rather than guessing.
                    OperatingSystemFamily os = container.getHost().getOs();
                    if (OperatingSystemFamily.WINDOWS.equals(os)) {
                        return CopyStrategyName.ZipWindows;
                    } else if (OperatingSystemFamily.UNIX.equals(os) || OperatingSystemFamily.ZOS.equals(os)) {
                        return CopyStrategyName.ZipUnix;
                    } else {
                        logger.warn("folder:deploy:archiveType not recognized for file {}. Falling back to default strategy.", srcFileName);
                        return mapDefaultToCopyStrategyName(getDefaultCopyStrategyNameFromArtifact(), container.getHost());

                    }
                // Any other archive type, including an unrecognised one, uses the artifact default
                // mapped through the host OS.
                default:
                    return mapDefaultToCopyStrategyName(getDefaultCopyStrategyNameFromArtifact(), container.getHost());
            }
        } catch (Exception ex) {
            // Detection never propagates a failure; any exception from the stream factory lookup
            // degrades to the default strategy.
            logger.warn("Exception occurred while detecting copy strategy for file: {}. Falling back to default strategy.", srcFileName, ex);
            return mapDefaultToCopyStrategyName(getDefaultCopyStrategyNameFromArtifact(), container.getHost());
        }
    }

    /**
     * The check is never null, because getDefaultCopyStrategyNameFromArtifact always returns a
     * value.
     */
    private Boolean isDefaultStrategyFallBackToOneByOne() {
        DefaultCopyStrategyName defaultCopyStrategyName = getDefaultCopyStrategyNameFromArtifact();
        return DefaultCopyStrategyName.OneByOne.equals(defaultCopyStrategyName);
    }


    private CopyStrategyName getDefaultCopyStrategyName(CopyStrategyName detectedCopyStrategyName) {
        if(isAutoDetect()){
            return detectedCopyStrategyName;
        }else{
            return mapDefaultToCopyStrategyName(getDefaultCopyStrategyNameFromArtifact(), container.getHost());
        }
    }

    /**
     * Starts from OneByOne and replaces it only when a folder artifact exists, its
     * getDefaultCopyStrategy() is non-null, the deployable reports a defaultCopyStrategy property,
     * and the value read from getDefaultCopyStrategy() is itself non-null.
     */
    private DefaultCopyStrategyName getDefaultCopyStrategyNameFromArtifact(){
        Artifact artifact = getBaseDeployableFolderArtifact();
        logger.debug("[getDefaultCopyStrategyNameFromArtifact] Called for artifact: {}", artifact != null ? artifact.getId() : null);
        BaseDeployableFolderArtifact deployable = getBaseDeployableFolderArtifact();
        DefaultCopyStrategyName configuredDefaultCopyStrategyName = DefaultCopyStrategyName.OneByOne;
        if (deployable != null) {
            if (deployable.getDefaultCopyStrategy() != null && deployable.hasProperty("defaultCopyStrategy")) {
                // The value is read from the object returned by getDefaultCopyStrategy(), while
                // the presence check above is made on the deployable.
                DefaultCopyStrategyName defaultCpyStrategyName = (DefaultCopyStrategyName) deployable.getDefaultCopyStrategy().getProperty("defaultCopyStrategy");
                if (defaultCpyStrategyName != null) {
                    configuredDefaultCopyStrategyName = defaultCpyStrategyName;
                    logger.debug("[getDefaultCopyStrategyNameFromArtifact] Found defaultCopyStrategy property: {} on deployable: {}", defaultCpyStrategyName, deployable.getId());
                } else {
                    logger.debug("[getDefaultCopyStrategyNameFromArtifact] defaultCopyStrategy property is NULL on deployable: {} going for onebyone", deployable.getId());
                }
            } else {
                logger.debug("[getDefaultCopyStrategyNameFromArtifact] No defaultCopyStrategy property found on deployable: {}", deployable.getId());
            }
        } else {
            logger.debug("[getDefaultCopyStrategyNameFromArtifact] Deployable is not BaseDeployableFolderArtifact");
        }
        logger.debug("[getDefaultCopyStrategyNameFromArtifact] Returning result: {}", configuredDefaultCopyStrategyName);
        return configuredDefaultCopyStrategyName;
    }

    /**
     * The setting from ConfigurationHolder wins when that holder has a config, and a missing path
     * there means false. The "config" map in the step context is read only when the holder returns
     * null.
     */
    private Boolean isAutoDetect() {
        Map<String, String> backupConfig = (Map<String, String>) getCtx().getAttribute("config");
        String autodetectSetting = "deploy.task.artifact-copy-strategy.autodetect";
        com.typesafe.config.Config config = ConfigurationHolder.get();
        boolean allowDetect = false;
        if (config == null) {
            logger.debug("[isAutoDetect] config is null, using backupConfig for autodetect setting");
            // Boolean.parseBoolean yields true only for "true", ignoring case, so any other value
            // or an absent key disables detection.
            allowDetect = Boolean.parseBoolean(backupConfig.getOrDefault(autodetectSetting, "false"));
            logger.debug("[isAutoDetect] autodetect from backupConfig: {}", allowDetect);
        } else {
            if (config.hasPath(autodetectSetting)) {
                allowDetect = config.getBoolean(autodetectSetting);
            }
            logger.debug("[isAutoDetect] autodetect from config: {}", allowDetect);
        }
        logger.debug("[isAutoDetect] Returning: {}", allowDetect);
        return allowDetect;
    }

    /**
     * Converts the artifact-level default into a concrete strategy. Null and unknown values become
     * OneByOne, and Tar maps straight across. Zip becomes ZipWindows only for a Windows host, so a
     * null host or unset OS yields ZipUnix here, unlike detection, which falls back instead.
     */
    private CopyStrategyName mapDefaultToCopyStrategyName(DefaultCopyStrategyName defaultName, Host host) {
        CopyStrategyName result;
        if (defaultName == null) {
            result = CopyStrategyName.OneByOne;
        } else if (defaultName == DefaultCopyStrategyName.OneByOne) {
            result = CopyStrategyName.OneByOne;
        } else if (defaultName == DefaultCopyStrategyName.Zip) {
            if (host != null && host.getOs() != null && OperatingSystemFamily.WINDOWS.equals(host.getOs())) {
                result = CopyStrategyName.ZipWindows;
            } else {
                result = CopyStrategyName.ZipUnix;
            }
        } else if (defaultName == DefaultCopyStrategyName.Tar) {
            result = CopyStrategyName.Tar;
        } else {
            result = CopyStrategyName.OneByOne;
        }
        logger.debug("[mapDefaultToCopyStrategyName] Mapping DefaultCopyStrategyName '{}' with host OS '{}' to CopyStrategyName '{}'", defaultName, host != null ? host.getOs() : null, result);
        return result;
    }

    protected LocalFile folderAsTar(LocalFile localFile) {
        // With forceArchive on, the root directory is left out of the archive. Otherwise the
        // folder itself is kept as the top-level entry. Both branches use the Tar strategy and
        // return the file that CopyUtil produces.
        if (isForceArchivedForFolder()) {
            return CopyUtil.zipWithDirectoryAndExcludeRootDir(CopyStrategyName.Tar, localFile);
        } else {
            return CopyUtil.zipWithDirectoryAndRootDir(CopyStrategyName.Tar, localFile);
        }
    }


}
