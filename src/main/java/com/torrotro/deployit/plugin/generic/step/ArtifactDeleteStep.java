/*
 * Deletes a deployed artifact, a single target file or a directory on the container's remote host,
 * then removes any extra paths listed in deleteAdditionalTargetFiles. doExecute picks one of three
 * routes: the artifact's mapped file, a mirror of the artifact folder's local listing, or, for a
 * shared target directory with strip or member filters, a path list read from a local tar of the
 * folder. On the tar route the listed paths drive remote deletes, either whole root entries or
 * files first and then directories. Every tar-driven route ends in processedPathShouldNotBeEmpty,
 * which fails the step when nothing was deleted. Flags set through setters before execution choose
 * among these routes.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.torrotro.deployit.io.SourceArtifactFile;
import com.torrotro.deployit.io.copy.CopyUtil;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete an Artifact on a remote host.
 */
@SuppressWarnings("serial")
public class ArtifactDeleteStep extends BaseFolderDeploymentStepSupport {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactDeleteStep.class);

    /**
     * Remote directory that all artifact and target-file deletes resolve against; the argument
     * constructors reject null, but the no-arg constructor leaves it unset.
     */
    private String targetDirectory;
    /**
     * When null, doExecute deletes targetDirectory or targetFile instead of an artifact-derived
     * path.
     */
    private DeployableArtifact artifact;
    /**
     * Optional file name under targetDirectory; a null or blank value means "use the artifact
     * name" in deleteArtifact and "delete the whole directory" in deleteTargetFile.
     */
    private String targetFile;
    /**
     * When true and the artifact is a folder, only the folder's own contents are removed instead
     * of the whole remote directory.
     */
    private boolean targetDirectoryShared;
    /**
     * When true, subdirectories are treated as possibly holding other content, so directories are
     * only removed once empty and, on the tar route, only if the archive lists them.
     */
    private boolean targetPathSharedSubDirectories;
    /**
     * Absolute or connection-relative remote paths that are deleted after the main delete;
     * doExecute iterates it, so it must not be set to null.
     */
    private Set<String> deleteAdditionalTargetFiles = Sets.newHashSet();


    /**
     * Leaves every field at its default, so targetDirectory must be set some other way before
     * doExecute can resolve a remote path.
     */
    public ArtifactDeleteStep() {

    }

    /**
     * Artifact may be null, which sends execution to deleteTargetFile; targetDirectory is checked
     * here and throws NullPointerException when null.
     */
    public ArtifactDeleteStep(int order, HostContainer container, DeployableArtifact artifact, String targetDirectory) {
        super(order, container);
        this.artifact = artifact;
        this.targetDirectory = Objects.requireNonNull(targetDirectory);
    }

    public ArtifactDeleteStep(int order, HostContainer container, String targetDirectory) {
        this(order, container, null, targetDirectory);
    }

    /**
     * Any exception from the delete helpers propagates and fails the step; SUCCESS is returned
     * only after both the main delete and the additional-file deletes finish.
     */
    @Override
    protected StepExitCode doExecute() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("[ArtifactDeleteStep] Starting doExecute. artifact: {}, targetDirectory: {}, targetFile: {}",
                    artifact != null ? artifact.getName() : null, targetDirectory, targetFile);
        }
        if (artifact != null) {
            deleteArtifact();
        } else {
            deleteTargetFile();
        }
        // Runs on both branches, so additional files are removed whether an artifact or a plain
        // target was deleted.
        deleteAdditionalFiles(getDeleteAdditionalTargetFiles());
        return StepExitCode.SUCCESS;
    }

    protected void deleteArtifact() {
        if (logger.isDebugEnabled()) {
            logger.debug("[ArtifactDeleteStep] deleteArtifact called. artifact: {}, targetDirectory: {}",
                    artifact != null ? artifact.getName() : null, targetDirectory);
        }
        // The artifact's file decides the route: a directory is handled as a folder artifact,
        // anything else as a single file named under targetDirectory.
        OverthereFile localFile = artifact.getFile();
        OverthereFile remoteDir = getRemoteConnection().getFile(targetDirectory);
        if (localFile.isDirectory()) {
            if (targetDirectoryShared) {
                deleteFilesAndFoldersForTargetShared(remoteDir, localFile);
            } else {
                logger.debug("[ArtifactDeleteStep] targetDirectoryShared is false, deleting remoteDir. remoteDir: {}",remoteDir.getPath());
                // Without sharing, the whole remote target directory is removed recursively,
                // including content that did not come from this artifact.
                deleteFile(remoteDir);
            }
        } else {
            // A blank targetFile falls back to the artifact name; for example targetFile "  " with
            // artifact "app.war" deletes targetDirectory/app.war.
            String name = Strings.nullToEmpty(targetFile).trim().isEmpty() ? artifact.getName() : targetFile;
            logger.debug("[ArtifactDeleteStep] Artifact is not a directory, deleting file: {}", name);
            deleteFile(remoteDir.getFile(name));
        }
    }

    /**
     * Chooses how much of a shared remote directory to remove; the tar route is taken only for
     * file-folder artifacts without one-by-one copying and with a positive stripComponents or a
     * non-empty members set.
     */
    protected void deleteFilesAndFoldersForTargetShared(OverthereFile remoteDir, OverthereFile localFile) {
        BaseDeployableFolderArtifact baseDeployableFolderArtifact = getBaseDeployableFolderArtifact();
        if(isTypeIsFileFolder(baseDeployableFolderArtifact) && !isOneByOneCopyStrategy()) {
            logger.debug("[ArtifactDeleteStep] Artifact is a directory shared. isDeployableFolderArtifact: {}, isOneByOneCopyStrategy: {}",
                    isDeployableFolderArtifact(), isOneByOneCopyStrategy());
            // The property value is converted through toString and parsed, so a non-numeric value
            // throws NumberFormatException; a missing property means no stripping.
            int stripComponents = artifact.hasProperty("stripComponents") ? Integer.parseInt(artifact.getProperty("stripComponents").toString()) : 0;
            // The property is cast unchecked to a set of strings; a missing property is treated as
            // no member filter.
            Set<String> members = artifact.hasProperty("members") ? (Set<String>) artifact.getProperty("members") : null;
            logger.debug("[ArtifactDeleteStep] targetDirectoryShared is true. stripComponents: {}, members: {}", stripComponents, members);
            // With no strip and no member filter the remote layout mirrors the local folder, so
            // the local listing alone tells what to delete.
            if (stripComponents <= 0 && (members == null || members.isEmpty())) {
                logger.debug("[ArtifactDeleteStep] deleteRemoteDir called for isDeployableFolderArtifact: {}, isOneByOneCopyStrategy: {} isFileFolder {} " +
                                "WITH OUT with stripComponents {} / members size {}",
                        isDeployableFolderArtifact(),isOneByOneCopyStrategy(),isTypeIsFileFolder(baseDeployableFolderArtifact), stripComponents, members!=null ? members.size(): 0);
                deleteRemoteDirectory(localFile, remoteDir);
            } else {
                logger.debug("[ArtifactDeleteStep] deleteFilesAndFolderOnTar called for isDeployableFolderArtifact: {}, isOneByOneCopyStrategy: {} isFileFolder {} " +
                                "with stripComponents {} / members size {}",
                        isDeployableFolderArtifact(),isOneByOneCopyStrategy(),isTypeIsFileFolder(baseDeployableFolderArtifact), stripComponents, members);
                // The faster route deletes whole top-level entries, which is acceptable only when
                // subdirectories are not shared with other content.
                if(isFolderCanBeDeletedRecursive() && !targetPathSharedSubDirectories){
                    deleteOnlyRootFilesAndFoldersRecursiveOnTar(stripComponents, members, remoteDir, localFile);
                }else{
                    logger.debug("[ArtifactDeleteStep] deleteFilesAndFolderOnTar recursive delete slower for isDeployableFolderArtifact: {}, isOneByOneCopyStrategy: {} isFileFolder {} " +
                            "targetPathSharedSubDirectories {}",
                            isDeployableFolderArtifact(),isOneByOneCopyStrategy(),isTypeIsFileFolder(baseDeployableFolderArtifact), targetPathSharedSubDirectories);
                    // The slower route deletes files one by one and then only the directories it
                    // can justify, protecting shared subdirectories.
                    deleteFilesAndFolderOnTar(stripComponents, members, remoteDir, localFile);
                }
            }
        } else {
            logger.debug("[ArtifactDeleteStep] deleteRemoteDir for isDeployableFolderArtifact: {}, isOneByOneCopyStrategy: {} isFileFolder {}",
                    isDeployableFolderArtifact(),isOneByOneCopyStrategy(),isTypeIsFileFolder(baseDeployableFolderArtifact));
            // Artifacts outside the tar conditions are removed by walking the local folder's
            // children.
            deleteRemoteDirectory(localFile, remoteDir);
        }
    }

    /**
     * Unless the folder is forced into an archive, the tar listing is assumed to include the
     * folder's own name as a first path component, so one extra component is stripped and each
     * member gets that prefix; for example strip 1, members {"bin"} and folder "app" become strip
     * 2 and {"app/bin"}.
     */
    protected void deleteFilesAndFolderOnTar(int stripComponents, Set<String> members, OverthereFile remoteDir, OverthereFile localFile) {
        int stripComponentsDerived = stripComponents;
        Set<String> membersDerived = members;
        if (!isForceArchivedForFolder()) {
            stripComponentsDerived = stripComponents + 1;
            membersDerived = getMembersPathWithRootFolder(members, localFile.getName());
        }
        // With nothing left to filter, the local-listing deletion is used instead of running tar.
        if (stripComponentsDerived <= 0 && (membersDerived == null || membersDerived.isEmpty())) {
            deleteRemoteDirectory(localFile, remoteDir);
        } else {
            Set<String> archivePaths = extractPathsUsingTarCommand(stripComponentsDerived, membersDerived);
            deleteFilesAndFolders(archivePaths,remoteDir);
        }
    }

    /**
     * Same strip and member adjustment as deleteFilesAndFolderOnTar, but the resulting paths are
     * removed by whole top-level entry.
     */
    protected void deleteOnlyRootFilesAndFoldersRecursiveOnTar(int stripComponents, Set<String> members, OverthereFile remoteDir, OverthereFile localFile) {
        int stripComponentsDerived = stripComponents;
        Set<String> membersDerived = members;
        if (!isForceArchivedForFolder()) {
            stripComponentsDerived = stripComponents + 1;
            membersDerived = getMembersPathWithRootFolder(members, localFile.getName());
        }
        if (stripComponentsDerived <= 0 && (membersDerived == null || membersDerived.isEmpty())) {
            deleteRemoteDirectory(localFile, remoteDir);
        } else {
            Set<String> archivePaths = extractPathsUsingTarCommand(stripComponentsDerived, membersDerived);
            deleteOnlyRootFilesAndFoldersRecursive(archivePaths, remoteDir);
        }
    }

    protected boolean isTypeIsFileFolder(BaseDeployableFolderArtifact baseDeployableFolderArtifact) {
        return CopyUtil.isDeployableFileFolder(baseDeployableFolderArtifact);
    }

    /**
     * Blank members are dropped and the rest prefixed with the folder name, for example "conf"
     * under "app" becomes "app/conf"; a null or empty input is returned as is, and the result is
     * an unordered set.
     */
    protected Set<String> getMembersPathWithRootFolder(Set<String> members, String srcFileName) {

        if (members != null && !members.isEmpty()) {
            return members.stream()
                    .filter(member -> !member.trim().isEmpty())
                    .map(member -> String.join("/", srcFileName, member))
                    .collect(Collectors.toSet());
        } else {
            return members;
        }
    }

    /**
     * Deletes each top-level directory of the listed paths recursively in one call, then deletes
     * top-level regular files; nested paths need no separate handling because their root is
     * removed whole.
     */
    protected void deleteOnlyRootFilesAndFoldersRecursive(Set<String> archivePaths, OverthereFile remoteDir) {
        logger.debug("[ArtifactDeleteStep] deleteOnlyRootFilesAndFoldersRecursive called. archivePaths: {}, remoteDir: {}",
                archivePaths, remoteDir.getPath());
        // Blank lines from the tar output are removed here so they cannot resolve to remoteDir
        // itself.
        Set<String> archivePathsWithoutRoot = archivePaths.stream()
                .filter(path -> path != null && !path.trim().isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> processedPaths = new LinkedHashSet<>();
        // A non-empty filtered set always yields at least one root, so the else branch below is
        // reached only when no usable path is left.
        Set<String> archivePathsOnlyRoots= getRootFoldersAndFiles(archivePathsWithoutRoot);
        if(!archivePathsOnlyRoots.isEmpty()){
            archivePathsOnlyRoots.forEach(path -> {
                OverthereFile remoteDirToDel = remoteDir.getFile(path);
                // Roots that are missing or are plain files are skipped here; plain files are
                // handled in the second pass.
                boolean isFolderCanBeDeleted = remoteDirToDel.exists() && remoteDirToDel.isDirectory();
                if (isFolderCanBeDeleted) {
                    deleteFile(remoteDirToDel);
                    processedPaths.add(remoteDirToDel.getPath());
                    getCtx().logOutput("Deleted directory: " + remoteDirToDel.getPath());
                }
            });
            // Only paths without a slash are top-level files; entries under a deleted root no
            // longer exist and are skipped by the isFile check below.
            Set<String> filesAndDirectoriesPathNotProcessedOnlyRoot =
                    archivePathsWithoutRoot.stream()
                            .filter(path -> !processedPaths.contains(path))
                            .filter(path -> path != null && !path.trim().isEmpty() && !path.contains("/"))
                            .collect(Collectors.toCollection(LinkedHashSet::new));

            filesAndDirectoriesPathNotProcessedOnlyRoot.forEach(path -> {
                OverthereFile remoteDirFileToDelete = remoteDir.getFile(path);
                boolean isFileCanBeDeleted = remoteDirFileToDelete!= null && remoteDirFileToDelete.exists() && remoteDirFileToDelete.isFile();
                if (isFileCanBeDeleted) {
                    deleteFile(remoteDirFileToDelete);
                    processedPaths.add(remoteDirFileToDelete.getPath());
                }
            });
            // Throws when neither pass deleted anything, for example when tar listed no paths or
            // none of them exist remotely.
            processedPathShouldNotBeEmpty(remoteDir, processedPaths);
        }else{
            logger.debug("[ArtifactDeleteStep] No root files or folders found in archivePathsWithoutRoot: {}", archivePathsWithoutRoot);
            // The filtered set is empty here, so this call deletes nothing and its final check
            // fails the step with a RuntimeIOException.
            deleteFilesAndFolders(archivePathsWithoutRoot, remoteDir);
        }
    }

    /**
     * Keeps the first path segment and deduplicates in encounter order; for example "conf/a.xml",
     * "conf/b.xml" and "run.sh" give "conf" and "run.sh".
     */
    protected final Set<String> getRootFoldersAndFiles(Set<String> archivePathsWithoutRoot) {
        return archivePathsWithoutRoot.stream()
                .map(path -> path.contains("/") ? path.substring(0, path.indexOf("/")) : path)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Removes listed regular files first, then handles the top-level directories of entries not
     * deleted as files, deleting them outright or, when subdirectories are shared, only if empty
     * and listed.
     */
    protected void deleteFilesAndFolders(Set<String> archivePaths, OverthereFile remoteDir) {
        logger.debug("[ArtifactDeleteStep]  deleteFilesAndFolders called. archivePaths: {}, remoteDir: {}", archivePaths, remoteDir.getPath());
        Set<String> archivePathsWithoutRoot = archivePaths.stream()
                .filter(path -> path != null && ! path.trim().isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Delete files first
        Set<String> processedPaths = new LinkedHashSet<>();
        archivePathsWithoutRoot.forEach(path -> {
            OverthereFile remoteDirFileToDelete = remoteDir.getFile(path);
            boolean isFileCanBeDeleted = remoteDirFileToDelete!= null && remoteDirFileToDelete.exists() && remoteDirFileToDelete.isFile();
            if (isFileCanBeDeleted) {
                deleteFile(remoteDirFileToDelete);
                processedPaths.add(remoteDirFileToDelete.getPath());
            }
        });
        // paths from deleted files (relative paths so they can be compared with archivePaths)
        Set<String>  processedRelativePaths = processedPaths.stream().map(absPath -> {
            String base = remoteDir .getPath();
            if (absPath.startsWith(base)) {
                String rel = absPath.substring(base.length());
                if (rel.startsWith("/")) rel = rel.substring(1);
                return rel;
            }
            return absPath;
        }).collect(Collectors.toSet());

        Set<String> filesAndDirectoriesPathNotProcessed =
                archivePathsWithoutRoot.stream()
                        .filter(path -> !processedRelativePaths.contains(path))
                        .filter(path -> path != null && ! path.trim().isEmpty())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
        // Only top-level names are kept, so a leftover entry such as "conf/sub" makes "conf" a
        // deletion candidate.
        Set<String> rootDirectoriesPathNotProcessed = getRootFoldersAndFiles(filesAndDirectoriesPathNotProcessed);
        Set<String> allowedDirsAbs = null;
        if(targetPathSharedSubDirectories && !rootDirectoriesPathNotProcessed.isEmpty()) {
            // Computed after the file deletes, when only directories remain at the listed paths,
            // and only when a shared-directory check will actually run.
            allowedDirsAbs =  getAllowedDirsToDelete(remoteDir, archivePaths);
            logger.debug("[ArtifactDeleteStep] deleteFolderIfEmpty called for allPaths {}, allowedDirsAbs: {}", archivePaths, allowedDirsAbs);
        }
        for (String path : rootDirectoriesPathNotProcessed) {
            OverthereFile remoteDirToDel = remoteDir.getFile(path);
            boolean isFolderCanBeDeleted = remoteDirToDel.exists() && remoteDirToDel.isDirectory();
            if (isFolderCanBeDeleted) {
                if(targetPathSharedSubDirectories) {
                    // Bottom-up removal keeps any directory that still holds files not from the
                    // archive, or that the archive does not list.
                    deleteFolderIfEmpty(remoteDirToDel, processedPaths, allowedDirsAbs);
                }else {
                    deleteFile(remoteDirToDel);
                    processedPaths.add(remoteDirToDel.getPath());
                    getCtx().logOutput("Deleted directory: " + remoteDirToDel.getPath());
                }
            }
        }
        processedPathShouldNotBeEmpty(remoteDir, processedPaths);
    }

    /**
     * Collects absolute paths of listed entries that exist remotely as directories;
     * deleteFolderIfEmpty removes a directory only if its path string is in this set.
     */
    protected Set<String> getAllowedDirsToDelete(OverthereFile remoteDir, Set<String> archivePaths) {
        Set<String> allowedDirsAbs = new LinkedHashSet<>();
        for (String path : archivePaths) {
            if (path == null || path.trim().isEmpty()) {
                logger.debug("[ArtifactDeleteStep] Skipping empty path in archivePaths: {}", path);
                continue;
            }
            OverthereFile remoteDirToDelete = remoteDir.getFile(path);
            boolean  isFolderExist = remoteDirToDelete != null && remoteDirToDelete.exists() && remoteDirToDelete.isDirectory();
            if(isFolderExist){
                allowedDirsAbs.add(remoteDirToDelete.getPath());
            }
        }
        return allowedDirsAbs;
    }

    /**
     * Turns "nothing deleted" into a step failure: the error is logged to the context and a
     * RuntimeIOException is thrown.
     */
    private void processedPathShouldNotBeEmpty(OverthereFile remoteDir, Set<String> processedPaths) {
        if (processedPaths.isEmpty()) {
            getCtx().logError("No files or directories were deleted from " + remoteDir.getPath() + " on host " + getContainer().getHost());
            throw new RuntimeIOException("No files or directories were deleted from " + remoteDir.getPath() + " on host " + getContainer().getHost());
        } else {
            getCtx().logOutput("Deleted files and directories: " + String.join(", ", processedPaths) + " on host " + getContainer().getHost());
        }
    }

    /**
     * Mirrors the local folder: each local child is mapped by name to remoteDir, so remote entries
     * with no local counterpart are left alone and remoteDir itself is never removed.
     */
    private void deleteRemoteDirectory(OverthereFile localFile, OverthereFile remoteDir) {
        for (OverthereFile file : localFile.listFiles()) {
            OverthereFile remoteFile = remoteDir.getFile(file.getName());
            // With shared subdirectories, directories are emptied recursively and removed only
            // when nothing else remains in them; otherwise each matching entry is deleted
            // recursively.
            if (targetPathSharedSubDirectories && file.isDirectory()) {
                if (remoteFile.exists()) {
                    deleteRemoteDirectory(file, remoteFile);
                    // The directory is listed again after the recursive pass, so content the
                    // recursion left behind keeps it in place.
                    if (remoteFile.listFiles().isEmpty()) {
                        deleteFile(remoteFile);
                    }
                } else {
                    getCtx().logOutput(remoteFile.getPath() + " does not exist on host " + getContainer().getHost() + ". Will not perform delete.");
                }
            } else {
                deleteFile(remoteFile);
            }
        }
    }

    /**
     * With a blank targetFile the whole targetDirectory is deleted recursively; otherwise only
     * targetDirectory/targetFile is deleted.
     */
    protected void deleteTargetFile() {
        OverthereFile remoteFile = getRemoteConnection().getFile(targetDirectory);
        if (!Strings.nullToEmpty(targetFile).trim().isEmpty()) {
            remoteFile = remoteFile.getFile(targetFile);
        }
        deleteFile(remoteFile);
    }

    protected void deleteAdditionalFiles(Set<String> files) {
        for (String file : files) {
            // Each path is resolved directly on the connection, not under targetDirectory.
            OverthereFile remoteFile = getRemoteConnection().getFile(file);
            if (remoteFile.exists()) {
                getCtx().logOutput("Deleting " + remoteFile.getPath() + " on host " + getContainer().getHost());
                remoteFile.deleteRecursively();
            } else {
                getCtx().logOutput(remoteFile.getPath() + " does not exist on host " + getContainer().getHost() + ". Will not perform delete.");
            }
        }
    }

    /**
     * A missing path is only logged, so deleting something already gone does not fail the step;
     * the "Deleting" line is logged even in that case.
     */
    protected void deleteFile(OverthereFile file) {
        getCtx().logOutput("Deleting " + file.getPath() + " on host " + getContainer().getHost());
        if (file.exists()) {
            file.deleteRecursively();
        } else {
            getCtx().logOutput(file.getPath() + " does not exist on host " + getContainer().getHost() + ". Will not perform delete.");
        }
    }

    /**
     * Deletes the given folder if it is empty.
     * This method checks if the folder exists, and then iterates through its children.
     * If a child is a directory, it recursively calls itself to delete the child folder if it is also empty.
     * If the folder is empty after deleting its empty sub-folders, it is allowed to be deleted if it was originally
     * part of the archive (i.e., its path is in allowedDirsAbs).
     *
     * @param folder          The folder to check And Delete.
     * @param processedPaths  A set to keep track of processed paths.
     * @param allowedDirsAbs  A set of absolute paths that are allowed to be deleted.
     */

    protected void deleteFolderIfEmpty(OverthereFile folder, Set<String> processedPaths,  Set<String> allowedDirsAbs) {
        getCtx().logOutput("Deleting " + folder.getPath() + " on host " + getContainer().getHost());

        if (!folder.exists()) {
            getCtx().logOutput(folder.getPath() + " does not exist on host " + getContainer().getHost() + ". Will not perform delete.");
            return;
        }
        // 1) First delete empty subfolders
        List<OverthereFile> children = folder.listFiles();
        // Children are handled depth-first so that emptied subfolders are gone before this
        // folder's own emptiness is checked.
        for (OverthereFile child : children) {
            if (child.exists() && child.isDirectory()) {
                deleteFolderIfEmpty(child, processedPaths,  allowedDirsAbs);
            }
        }
        // 2) Re-check now - if still empty, we can delete it
        List<OverthereFile> remaining = folder.listFiles();
        if (remaining.isEmpty()) {
            // A null allowedDirsAbs means no folder is ever removed here; only empty folders whose
            // path exactly matches a collected archive directory are deleted.
            if(allowedDirsAbs != null && allowedDirsAbs.contains(folder.getPath())) {
                folder.deleteRecursively();
                getCtx().logOutput("Deleted directory: " + folder.getPath() + " on host " + getContainer().getHost());
                processedPaths.add(folder.getPath());
            }else {
                logger.debug("Skip deleting {} as it is not present in archive paths", folder.getPath());
            }
        } else {
            // Not empty -> skip (no need to delete non-empty folder)
            logger.debug("Skip deleting {} because it is not empty after deletion of subfolders", folder.getPath());
        }
    }

    /**
     * Builds "tar -tf <archive> [--strip-components=N] [members...]" and runs it on the artifact's
     * connection to list archive paths without extracting them.
     */
    protected Set<String> extractPathsUsingTarCommand(Integer stripComponents, Set<String> members) {
        // The artifact's file must be a SourceArtifactFile, or this cast throws
        // ClassCastException.
        LocalFile sourceArtifactLocalFolder = (LocalFile) LocalFile.valueOf(((SourceArtifactFile) artifact.getFile()).getLocalFile());
        LocalFile sourceArtifactLocalFolderAsTar = folderAsTar(sourceArtifactLocalFolder);
        // create a tar command with the stripComponents and members
        CmdLine cmdLine = new CmdLine();
        cmdLine.addArgument("tar");
        cmdLine.addArgument("-tf");
        cmdLine.addArgument(sourceArtifactLocalFolderAsTar.getPath());
        // A null, zero or negative strip count adds no option; members that are blank are skipped
        // so they do not become empty tar arguments.
        if (stripComponents != null && stripComponents > 0) {
            cmdLine.addArgument("--strip-components=" + stripComponents);
        }
        if (members != null && !members.isEmpty()) {
            for (String member : members) {
                if (member.trim().isEmpty()) continue; // Skip empty members
                cmdLine.addArgument(member);
            }
        }
        Set<String> paths = executeTarCommandAndExtractPath(stripComponents, cmdLine, sourceArtifactLocalFolderAsTar);
        logger.debug("[ArtifactDeleteStep] extractPathsUsingTarCommand called. stripComponents: {}, members: {}, paths: {}",
                stripComponents, members, paths);
        return paths;
    }


    /**
     * Executes the tar command to extract file paths and processes the output.
     * This method handles the execution of the tar command and extracts the file paths
     * based on the provided strip components and members. It captures the standard output
     * and standard error from the command execution.
     *
     * @param stripComponents The number of leading components to strip from the path.
     * @param cmdLine The command line to execute.
     * @param sourceArtifactLocalFolderAsTar The local folder as a tar file.
     * @return A set of extracted file paths.
     */
    protected Set<String> executeTarCommandAndExtractPath(Integer stripComponents, CmdLine cmdLine, LocalFile sourceArtifactLocalFolderAsTar) {
        // Any failure, including a non-zero exit code, is caught and logged, and an empty set is
        // returned; callers then fail through processedPathShouldNotBeEmpty instead of here.
        Set<String> paths = new LinkedHashSet<>();
        try {
            StringBuilder stdout = new StringBuilder();
            StringBuilder stderr = new StringBuilder();
            OverthereExecutionOutputHandler stdoutHandler = createOutputHandler(stdout);
            OverthereExecutionOutputHandler stderrHandler = createOutputHandler(stderr);
            int exitCode = artifact.getFile().getConnection().execute(stdoutHandler, stderrHandler, cmdLine);
            // process the output
            if (exitCode == 0) {
                paths = getStrippedPaths(stripComponents, stdout);
            } else {
                // The exit-code exception is thrown only to reach the catch below, which logs it
                // together with the captured stderr.
                throw new RuntimeException("Error executing tar command. Exit code: " + exitCode + ". Error: " + stderr);
            }
        } catch (Exception e) {
            getCtx().logError("Error executing while fetch using tar command: " + e.getMessage());
        }
        if (paths.isEmpty()) {
            getCtx().logOutput("No files found in the tar archive to delete:" + sourceArtifactLocalFolderAsTar.getPath() + " on host " + getContainer().getHost());
        }
        return paths;
    }

    /**
     * Strips components from the paths based on the provided number of components.
     * This method processes the output from the tar command and applies the strip components logic.
     * @param stripComponents The number of leading components to strip from the path.
     * @param stdout The StringBuilder containing the output from the tar command.
     * @return A set of stripped paths.
     */
    protected Set<String> getStrippedPaths(Integer stripComponents, StringBuilder stdout) {
        Set<String> paths = new LinkedHashSet<>();
        Arrays.stream(stdout.toString().split("\n")).forEach(path -> addPathByStripComponents(stripComponents, path, paths));
        return paths;
    }

    // This method processes a single path and adds it to the set of paths if it meets the criteria.
    // It strips components based on the provided number of components to delete.
    private void addPathByStripComponents(Integer stripComponents, String path, Set<String> paths) {
        // String.split drops trailing empty strings, so a directory entry "app/conf/" splits into
        // "app" and "conf".
        String[] components = path.split("/");
        // A null or negative count keeps the raw line; zero keeps the line rejoined without its
        // trailing slash.
        if (stripComponents != null && stripComponents >=0) {
            addStrippedPath(stripComponents, components, paths);
        } else {
            paths.add(path);
        }
    }

    // This method extracts the stripped path based on the number of components to delete.
    // It checks if the number of components is less than the length of the components array
    // and adds the stripped path to the set if valid.
    private void addStrippedPath(Integer stripComponents, String[] components, Set<String> paths) {
        // Lines with no component left after stripping are dropped; for example strip 2 turns
        // "app/conf/a.xml" into "a.xml" and drops "app/conf/".
        if (stripComponents < components.length) {
            paths.add(String.join("/", Arrays.copyOfRange(components, stripComponents, components.length)));
        }
    }

    // This method creates a handler that appends output lines to a StringBuilder.
    private OverthereExecutionOutputHandler createOutputHandler(StringBuilder output) {
        // Lines are appended with a newline so getStrippedPaths can split them again;
        // per-character output is ignored.
        return new OverthereExecutionOutputHandler() {
            @Override
            public void handleLine(String line) {
                output.append(line).append("\n");
            }

            @Override
            public void handleChar(char c) {
                //Nothing to do here, we are not interested in individual characters.
            }
        };
    }

    @Override
    public String getDescription() {
        // A description from the base class takes precedence; the generated one is used only when
        // it is null.
        String description = super.getDescription();
        if (description == null) {
            return generateDescription();
        }
        return description;
    }

    @Override
    BaseDeployableFolderArtifact getBaseDeployableFolderArtifact() {
       return artifact instanceof BaseDeployableFolderArtifact ? (BaseDeployableFolderArtifact) artifact : null;
    }

    /**
     * Matches the route doExecute takes: the artifact name when an artifact is set, else the
     * target file, else the whole target directory.
     */
    protected String generateDescription() {
        if (artifact != null) {
            return "Delete " + artifact.getName() + " from " + getContainer().getHost();
        } else if (!Strings.nullToEmpty(targetFile).trim().isEmpty()) {
            return "Delete file " + targetFile + " from directory " + targetDirectory + " on host " + getContainer().getHost();
        } else {
            return "Delete directory " + targetDirectory + " from  " + getContainer().getHost();
        }
    }

    public String getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public boolean isTargetDirectoryShared() {
        return targetDirectoryShared;
    }

    public void setTargetDirectoryShared(boolean targetDirectoryShared) {
        this.targetDirectoryShared = targetDirectoryShared;
    }

    public Set<String> getDeleteAdditionalTargetFiles() {
        return deleteAdditionalTargetFiles;
    }

    public void setDeleteAdditionalTargetFiles(Set<String> deleteAdditionalTargetFiles) {
        this.deleteAdditionalTargetFiles = deleteAdditionalTargetFiles;
    }
    // This method is used to set the targetPathSharedSubDirectories flag
    public void setTargetPathSharedSubDirectories(boolean targetPathSharedSubDirectories) {
        this.targetPathSharedSubDirectories = targetPathSharedSubDirectories;
    }
}
