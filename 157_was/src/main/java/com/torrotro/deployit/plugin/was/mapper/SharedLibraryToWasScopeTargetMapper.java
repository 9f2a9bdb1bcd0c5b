/*
 * Turns a shared library mapped onto a WAS scope into create, destroy or update steps through the
 * framework's hooks for added, deleted and modified mappings. Creation and update both need a
 * classpath string, which prepareCompleteClassPath builds from three sources: the library's own
 * class path, the target directories of the deployment's configuration-file mappings whose sources
 * belong to the library, and the deployed paths of its library folders. Folder contents are walked
 * recursively, so each file beneath a folder becomes its own entry, with path parts joined by the
 * remote host's file separator. All entries are joined with semicolons, and a modification only
 * yields an update step when the old and new strings differ.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.ci.artifact.mapping.ConfigurationFilesMapping;
import com.torrotro.deployit.ci.artifact.mapping.LibrariesMapping;
import com.torrotro.deployit.mapper.ModificationSupportingStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibrary;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibraryToWasScopeTargetMapping;
import com.torrotro.deployit.plugin.was.step.CreateWasSharedLibraryStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasSharedLibraryStep;
import com.torrotro.deployit.plugin.was.step.UpdateWasSharedLibraryStep;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SharedLibraryToWasScopeTargetMapper extends ModificationSupportingStepGeneratingMapper<WasSharedLibrary, WasSharedLibraryToWasScopeTargetMapping, WasScope> {


    public SharedLibraryToWasScopeTargetMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasSharedLibrary sharedLibrary, WasSharedLibraryToWasScopeTargetMapping newMapping,
                                                        WasScope scopeTarget, List<Step> steps) {

        // The separator comes from the scope's cell host rather than the local platform, so the
        // generated paths follow the convention of the machine the library lives on.
        String remoteHostFileSeparator = scopeTarget.getCell().getCellHost().getFileSeparator();
        // An added mapping exists only in the new revision, so its config-file and library
        // mappings are looked up there.
        Deployment deployment = (Deployment)this.change.getNewRevision();
        String completeClassPath = prepareCompleteClassPath(sharedLibrary, deployment, remoteHostFileSeparator);

        steps.add(new CreateWasSharedLibraryStep(sharedLibrary, scopeTarget, completeClassPath));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasSharedLibrary sharedLibrary,
                                                          WasSharedLibraryToWasScopeTargetMapping oldVersionOfModifiedMapping,
                                                          WasScope scopeTarget, List<Step> steps) {

        // Removal needs only the library and scope; no classpath is computed for it.
        steps.add(new DestroyWasSharedLibraryStep(sharedLibrary, scopeTarget));
    }


    @Override
    protected void generateModificationStepsForModifiedMapping(WasSharedLibrary oldSharedLibrary, WasSharedLibraryToWasScopeTargetMapping oldMapping, WasScope oldMappingTarget, WasSharedLibrary newSharedLibrary, WasSharedLibraryToWasScopeTargetMapping newMapping, WasScope newMappingTarget, List<Step> steps) {

        // Each side is computed against its own revision and its own target's separator. A change
        // in the library's class path, in the matching mappings, in a folder's file list or in the
        // separator therefore shows up as a different string.
        String oldClasspath = prepareCompleteClassPath(oldSharedLibrary, (Deployment)this.change.getOldRevision(), oldMappingTarget.getCell().getCellHost().getFileSeparator());
        String newClasspath = prepareCompleteClassPath(newSharedLibrary, (Deployment)this.change.getNewRevision(), newMappingTarget.getCell().getCellHost().getFileSeparator());

        // Only the classpath decides whether a step is emitted, so a modified mapping whose
        // classpath is unchanged adds nothing to the step list.
        if (!oldClasspath.equals(newClasspath)) {
            steps.add(new UpdateWasSharedLibraryStep(newSharedLibrary, newMappingTarget, newClasspath));
        }
    }


    /**
     * A null class path is skipped, and the helpers are only called for non-empty sets, so a
     * library with none of the three contributes an empty string. Example: class path "a.jar", a
     * config mapping to "/etc/cfg" and a folder file deployed as "/opt/lib/x.jar" give
     * "a.jar;/etc/cfg;/opt/lib/x.jar".
     */
    private String prepareCompleteClassPath(WasSharedLibrary sharedLibrary, Deployment deployment, String remoteHostFileSeparator) {
        List<String> strings = Lists.newArrayList();

        CollectionUtils.addIgnoreNull(strings, sharedLibrary.getClassPath());

        if (CollectionUtils.isNotEmpty(sharedLibrary.getConfigurationFiles())) {
            CollectionUtils.addIgnoreNull(strings, getClassPathEntriesForConfigFiles(deployment, sharedLibrary.getConfigurationFiles(), remoteHostFileSeparator));
        }

        if (CollectionUtils.isNotEmpty(sharedLibrary.getLibraries())) {
            CollectionUtils.addIgnoreNull(strings, getClassPathEntriesForLibraries(deployment, sharedLibrary.getLibraries(), remoteHostFileSeparator));
        }

        return StringUtils.join(strings, ";");
    }

    /**
     * Scans every ConfigurationFilesMapping in the deployment and keeps the target directory of
     * those whose source is one of this library's config sets. The directory itself becomes the
     * classpath entry, because config files are read from a directory rather than listed one by
     * one. The HashSet drops repeated directories but gives no fixed order.
     */
    private String getClassPathEntriesForConfigFiles(Deployment deployment, Set<ConfigurationFiles> configFiles, String remoteHostFileSeparator) {
        Set<String> classPathEntries = Sets.newHashSet();

        List<ConfigurationFilesMapping> mappingsForSource = deployment.getMappingsOfType(ConfigurationFilesMapping.class);
        for (ConfigurationFilesMapping eachMapping : mappingsForSource) {
            if (configFiles.contains(eachMapping.getSource())) {
                String targetDirectory = eachMapping.getTargetDirectory();
                classPathEntries.add(targetDirectory);
            }
        }
        return StringUtils.join(classPathEntries, ";");
    }

    /**
     * For each LibrariesMapping whose source belongs to this library, emits either one entry for
     * the folder as a whole or one entry per file found beneath it. The entries are collected in a
     * HashSet, so duplicates collapse and their order is not fixed.
     */
    private String getClassPathEntriesForLibraries(Deployment deployment, Set<Libraries> libraries, String remoteHostFileSeparator) {
        Set<String> classPathEntries = Sets.newHashSet();

        List<LibrariesMapping> mappingsForSource = deployment.getMappingsOfType(LibrariesMapping.class);
        for (LibrariesMapping eachMapping : mappingsForSource) {
            if (libraries.contains(eachMapping.getSource())) {
                String targetDirectory = eachMapping.getTargetDirectory();
                // The cast requires every matched library source to be a Folder. Any other type
                // throws ClassCastException here.
                Folder library = (Folder) eachMapping.getSource();
                // A folder with no listed files is treated as a single item at its deployed
                // location. Example: target "/opt/libs", separator "/" and name "common" give
                // "/opt/libs/common".
                if (CollectionUtils.isEmpty(library.getFiles())) {
                    classPathEntries.add(targetDirectory + remoteHostFileSeparator + library.getName());
                } else {
                    // Copying into a set means a File listed twice yields only one walk.
                    Set<File> folderFiles = Sets.newHashSet(library.getFiles());
                    addFileNamesToClassPathEntries(classPathEntries, folderFiles, targetDirectory, remoteHostFileSeparator);
                }
            }
        }

        return StringUtils.join(classPathEntries, ";");
    }

    /**
     * Recurses depth-first through directories. Each subdirectory's name is appended to the target
     * path before its children are visited, and each plain file adds its full remote path.
     * Example: target "/opt/libs", separator "/", and a directory "ext" holding "a.jar" give
     * "/opt/libs/ext/a.jar". Directory contents are read through java.io.File from the local
     * filesystem.
     */
    private void addFileNamesToClassPathEntries(Set<String> classPathEntries, Set<File> files, String targetDirectory, String pathSeparator) {

        for (File eachFile : files) {
            if (eachFile.isDirectory()) {
                String modifiedTargetDirectory = targetDirectory + pathSeparator + eachFile.getName();
                addFileNamesToClassPathEntries(classPathEntries, Sets.newHashSet(eachFile.listFiles()), modifiedTargetDirectory, pathSeparator);
            } else {
                classPathEntries.add(targetDirectory + pathSeparator + eachFile.getName());
            }
        }
    }
}
