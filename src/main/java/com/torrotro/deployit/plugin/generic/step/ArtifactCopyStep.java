/*
 * Copies one file or directory into a target directory on the container's host as a plan step. If
 * a source artifact is set, requestStaging has it staged for that host and doExecute copies the
 * staged file; otherwise it copies the file from resolveSourceFile. doCopy checks or creates the
 * target directory. copyArtifact then either copies the file directly or, for a CopiedArtifact
 * whose deployable is a folder artifact with forced archiving, extracts an archive on the target.
 * setSourceArtifact must run before requestStaging, and targetFileName must be set before
 * execution.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.io.copy.CopyUtil;
import com.torrotro.deployit.plugin.api.Deprecations;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;
import com.torrotro.deployit.plugin.generic.deployed.CopiedArtifact;
import com.torrotro.deployit.plugin.overthere.CopyStrategyName;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereFile;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An execution step that copies an artifact or any file to a specified path on the target host
 */
public class ArtifactCopyStep extends BaseFolderDeploymentStepSupport implements StageableStep {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactCopyStep.class);

    /**
     * The custom property name for copy strategy.
     */
    public static final String COPYSTRATEGY_PROPERTY = "copyStrategy";

    /**
     * One of the two components used to specify the file to be copied to the target system.
     */
    private OverthereFile sourceFile;

    /**
     * Description of the source file, used in the default step description.
     */
    private String sourceFileDescription;

    /**
     * One of the two components used to specify the file to be copied to the target system.
     **/
    private Artifact sourceArtifact;

    /**
     * The path of the target folder
     */
    private String targetPath;

    /**
     * Whether the target path should be created if it doesn't exist
     */
    private boolean createTargetPath;

    /**
     * The name of the target file.
     */
    private String targetFileName;

    private boolean preserveExistingFiles;

    /**
     * Set only by requestStaging, and only when sourceArtifact is non-null; when it is non-null,
     * doExecute copies from the staged file and ignores sourceFile.
     */
    private StagedFile stagedSourceArtifact;

    /**
     * Constructs a new artifact copy step with the order, file to copy, the remote host and the target path.
     *
     * @param order      the order of this step in a plan
     * @param sourceFile the file to copy
     * @param container  the remote host
     * @param targetPath the target directory
     */
    public ArtifactCopyStep(int order, OverthereFile sourceFile, HostContainer container, String targetPath) {
        super(order, container);
        this.sourceFile = sourceFile;
        this.targetPath = targetPath;

        // Only targetPath is checked here; a null sourceFile passes until resolveSourceFile runs,
        // so a step that copies a staged artifact can be built without one.
        Objects.requireNonNull(targetPath);
    }

    @Override
    public void requestStaging(StagingContext ctx) {
        if (sourceArtifact != null) {
            logger.debug("[{}] is requesting staging of [{}]", this, sourceArtifact);
            // The returned handle is only read in doExecute, so staging must be requested before
            // execution for the staged branch to be taken.
            stagedSourceArtifact = ctx.stageArtifact(sourceArtifact, container.getHost());
        } else {
            logger.debug("[{}] is not requesting artifact staging.", this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StepExitCode doExecute() throws Exception {
        final Map<String, String> metadata = getCtx().getTask().getMetadata();

        try {
            if (stagedSourceArtifact != null) {
                // Runs before the staged file is fetched through the remote connection, so the
                // host's copy strategy is already in that connection's options when get uses it.
                setRemoteCopyOptions();
                return doCopy(stagedSourceArtifact.get(getRemoteConnection(), getCtx()));
            } else {
                return doCopy(resolveSourceFile());
            }
        } catch (Exception e) {
            // Any exception, from fetching the staged file or from copying, becomes RETRY only if
            // the metadata value parses as true; an absent key yields null, which parses as false,
            // so the exception is rethrown. A FAIL returned by doCopy is never turned into RETRY.
            if (Boolean.parseBoolean(metadata.get("enableCopyArtifactRetry"))) {
                getCtx().logErrorRaw(e.getMessage() + "\n");
                return StepExitCode.RETRY;
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns null unless the source artifact is a CopiedArtifact whose deployable is a
     * BaseDeployableFolderArtifact; a null result makes copyArtifact take the plain-copy branch.
     */
    @Override
    BaseDeployableFolderArtifact getBaseDeployableFolderArtifact() {
        BaseDeployableFolderArtifact deployableFolderArtifact = null;
        if(getSourceArtifact() != null) {
            if (getSourceArtifact() instanceof CopiedArtifact<?> ca) {
                if (ca.getDeployable() != null && ca.getDeployable() instanceof BaseDeployableFolderArtifact deployable) {
                    deployableFolderArtifact = deployable;
                } else {
                    logger.debug("Source artifact {} is not a CopiedArtifact or does not have a deployable of type BaseDeployableFolderArtifact", getSourceArtifact().getId());
                }
            } else {
                logger.debug("Source artifact {} is not a CopiedArtifact or does not have a deployable of type BaseDeployableFolderArtifact", getSourceArtifact().getId());
            }
        } else {
            logger.debug("Source artifact is null, cannot resolve BaseDeployableFolderArtifact");
        }
        return deployableFolderArtifact;
    }

    private void setRemoteCopyOptions() {
        ConnectionOptions connOptions = getRemoteConnection().getOptions();
        Host host = container.getHost();
        // An existing connection option takes precedence over the host's property, and nothing is
        // set when the host lacks the property.
        if (connOptions.getOptional("ARTIFACTFILE_COPYSTRATEGY") == null
                && host.hasProperty(COPYSTRATEGY_PROPERTY)) {
            CopyStrategyName strategy = host.getProperty(COPYSTRATEGY_PROPERTY);
            logger.debug("Setting artifact file copy strategy to {} for host {}", strategy, host.getId());
            connOptions.set("ARTIFACTFILE_COPYSTRATEGY", strategy);
        }
    }

    private StepExitCode doCopy(OverthereFile sourceFile) {
        // Required for every copy, including a directory source, even though getRemoteFile does
        // not use the name for directories.
        Objects.requireNonNull(targetFileName);
        OverthereFile remoteDir = getRemoteConnection().getFile(targetPath);
        // A missing target directory is created when createTargetPath is set; otherwise only a
        // plain-file source fails. For example, with a missing "/opt/app", createTargetPath false
        // and a directory source, no FAIL is returned and the copy targets that directory path
        // itself.
        if (!remoteDir.exists()) {
            if (createTargetPath) {
                getCtx().logOutput("Creating path " + targetPath + " on host " + getContainer().getHost());
                remoteDir.mkdirs();
            } else if (sourceFile.isFile()) {
                getCtx().logError("Path " + targetPath + " on host " + getContainer().getHost() + " does not exist.");
                return StepExitCode.FAIL;
            }
        }
        copyArtifact(sourceFile, remoteDir);
        return StepExitCode.SUCCESS;
    }

    private void copyArtifact(OverthereFile sourceFile, OverthereFile remoteDir) {
        BaseDeployableFolderArtifact baseDeployableFolderArtifact = getBaseDeployableFolderArtifact();

        if (baseDeployableFolderArtifact != null ) {
            Artifact sa = getSourceArtifact();
            // Extraction needs all three conditions: forced archiving for folders, a source
            // artifact, and a deployable that CopyUtil recognises as a file folder. If any is
            // false, the source is copied as is.
            if (isForceArchivedForFolder() && sa != null && CopyUtil.isDeployableFileFolder(baseDeployableFolderArtifact)) {
                // With the one-by-one strategy, the archive path is skipped and the source is
                // copied entry by entry through copyTo.
                if (isOneByOneCopyStrategy()) {
                    logger.debug("Artifact:Copy:Source artifact {} is a Folder artifact, proceeding with copy one by one", sa.getId());
                    getCtx().logOutput("Target directory:" + remoteDir.getPath() + " proceeding with copy from tmp likely " +
                            "one by one strategy will be very slow");
                    sourceFile.copyTo(getRemoteFile(sourceFile, remoteDir));
                } else {
                    logger.debug("Artifact:Copy:Source artifact {} is a Folder artifact, force archive copied", sa.getId());
                    CopyStrategyName copyStrategyNameDerived = getCopyStrategyName(sourceFile);
                    getCtx().logOutput("Target directory:" + remoteDir.getPath()
                            + " proceeding with extraction folder from tmp by copy Strategy:" + copyStrategyNameDerived);
                    // The strategy is derived from the source file name. Archive options come from
                    // the folder deployable and the target path, and the destination zip is
                    // resolved by CopyUtil from the source file and its strategy.
                    CopyUtil.extractFolder(copyStrategyNameDerived, sourceFile.getName(), remoteDir, CopyUtil.newArchiveOptionsForFolder(baseDeployableFolderArtifact, remoteDir.getPath()),
                            CopyUtil.getDestZippedFile(sourceFile, getCopyStrategyName(sourceFile.getName()), sourceFile.getName()));
                }
            } else {
                logger.debug("Artifact:Copy:Source artifact {} is not a Folder artifact, proceeding with copy", sa != null ? sa.getId() : "null");
                getCtx().logOutput("Target directory:" + remoteDir.getPath() + " proceeding with copy from tmp");
                sourceFile.copyTo(getRemoteFile(sourceFile, remoteDir));
            }
        } else {
            logger.debug("Artifact:Copy:Source file {} is not a Folder artifact, proceeding with copy", sourceFile.getPath());
            getCtx().logOutput("Target directory:" + remoteDir.getPath() + " proceeding with copy from tmp");
            sourceFile.copyTo(getRemoteFile(sourceFile, remoteDir));
        }
    }

    /**
     * Delegates to the name-based overload, so the strategy depends only on the source file's
     * name.
     */
    private CopyStrategyName getCopyStrategyName(OverthereFile sourceFile) {
        return getCopyStrategyName(sourceFile.getName());
    }

    private OverthereFile getRemoteFile(OverthereFile sourceFile, OverthereFile remoteDir) {
        OverthereFile remoteFile;
        // A directory source is copied onto remoteDir itself. A file source goes to
        // remoteDir/targetFileName; for example, "/opt/app" with "app.war" becomes
        // "/opt/app/app.war", and any existing file there is deleted first.
        if (sourceFile.isDirectory()) {
            // don't alter the DestDirectory if this is a folder Artifact.
            remoteFile = remoteDir;
        } else {
            remoteFile = remoteDir.getFile(getTargetFileName());
            if (remoteFile.exists()) {
                getCtx().logOutput(remoteFile.getPath() + " already exists on host " + getContainer().getHost() + ". Will replace.");
                remoteFile.delete();
            }
        }
        return remoteFile;
    }

    /**
     * Returns the configuration property {@link #sourceFile}, which must not be <code>null</code>.
     * Subclasses may override this to supply the file to copy.
     *
     * @return the file to copy
     */
    protected OverthereFile resolveSourceFile() {
        // Fails fast when neither a staged artifact nor a sourceFile is available to copy.
        Objects.requireNonNull(sourceFile);
        return sourceFile;
    }

    @Override
    public String getDescription() {
        String description = super.getDescription();
        // A description from the base class wins; only when it is null is one built from
        // sourceFileDescription and the host.
        if (description == null) {
            return "Copy " + getSourceFileDescription() + " to " + getContainer().getHost();
        } else {
            return description;
        }
    }

    public String getSourceFileDescription() {
        return sourceFileDescription;
    }

    public void setSourceFileDescription(String sourceFileDescription) {
        this.sourceFileDescription = sourceFileDescription;
    }

    public Artifact getSourceArtifact() {
        return sourceArtifact;
    }

    public void setSourceArtifact(Artifact sourceArtifact) {
        this.sourceArtifact = sourceArtifact;
    }

    public boolean isCreateTargetPath() {
        return createTargetPath;
    }

    public void setCreateTargetPath(boolean createTargetPath) {
        this.createTargetPath = createTargetPath;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public boolean isPreserveExistingFiles() {
        return preserveExistingFiles;
    }

    @Deprecated
    public void setPreserveExistingFiles(boolean preserveExistingFiles) {
        // The warning is reported, yet the value is still stored and returned by
        // isPreserveExistingFiles; the copy logic shown never reads it.
        Deprecations.deprecated("**Deprecated** Setting property 'preserveExistingFiles' on ArtifactCopyStep is deprecated and will be ignored.");
        this.preserveExistingFiles = preserveExistingFiles;
    }

}
