/*
 * Turns changes to shared-library-to-scope mappings into WebSphere shared library create, destroy
 * and update steps. Each create or update step carries a classpath string built from the library's
 * own classpath plus entries derived from the deployment's configuration-file and library mappings
 * whose sources belong to that shared library. Additions use the new revision and deletions need
 * no classpath. Modifications build the classpath from both revisions and emit an update only when
 * the two strings differ. The three overrides are hooks of the inherited mapper, and each appends
 * to the step list it is passed.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SharedLibraryToWasScopeTargetMapper extends ModificationSupportingStepGeneratingMapper<WasSharedLibrary, WasSharedLibraryToWasScopeTargetMapping, WasScope> {

    public SharedLibraryToWasScopeTargetMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasSharedLibrary sharedLibrary, WasSharedLibraryToWasScopeTargetMapping newMapping, WasScope scopeTarget, List<Step> steps) {
        // The cell host's separator is used, not the local machine's, so the generated paths match
        // the remote file system.
        String remoteHostFileSeparator = scopeTarget.getCell().getCellHost().getFileSeparator();
        // Additions resolve configuration and library locations from the new revision's mappings.
        final Deployment deployment = (Deployment) change.getNewRevision();
        String completeClassPath = prepareCompleteClassPath(sharedLibrary, deployment, remoteHostFileSeparator);
        steps.add(new CreateWasSharedLibraryStep(sharedLibrary, scopeTarget, completeClassPath));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasSharedLibrary sharedLibrary, WasSharedLibraryToWasScopeTargetMapping oldVersionOfModifiedMapping, WasScope scopeTarget, List<Step> steps) {
        steps.add(new DestroyWasSharedLibraryStep(sharedLibrary, scopeTarget));
    }

    @Override
    protected void generateModificationStepsForModifiedMapping(WasSharedLibrary oldSharedLibrary, WasSharedLibraryToWasScopeTargetMapping oldMapping, WasScope oldMappingTarget, WasSharedLibrary newSharedLibrary, WasSharedLibraryToWasScopeTargetMapping newMapping, WasScope newMappingTarget, List<Step> steps) {
        // Each side is built against its own revision and its own target's separator, so a change
        // in a target directory, a folder's file list or the host separator also shows up as a
        // classpath difference.
        String oldClasspath = prepareCompleteClassPath(oldSharedLibrary, (Deployment) change.getOldRevision(), oldMappingTarget.getCell().getCellHost().getFileSeparator());
        String newClasspath = prepareCompleteClassPath(newSharedLibrary, (Deployment) change.getNewRevision(), newMappingTarget.getCell().getCellHost().getFileSeparator());

        // Equal strings produce no step at all; a differing classpath yields a single update
        // carrying only the new library, target and classpath.
        if (!oldClasspath.equals(newClasspath)) {
            steps.add(new UpdateWasSharedLibraryStep(newSharedLibrary, newMappingTarget, newClasspath));
        }
    }

    /**
     * Builds the full classpath from the library's explicit classpath, then configuration-file
     * directories, then library entries, joined with semicolons. The pathSeparator argument is the
     * remote file separator used inside each path, not the ';' placed between entries.
     */
    private String prepareCompleteClassPath(WasSharedLibrary sharedLibrary, Deployment deployment, String pathSeparator) {
        List<String> strings = Lists.newArrayList();
        // A null explicit classpath is skipped rather than joined as text.
        CollectionUtils.addIgnoreNull(strings, sharedLibrary.getClassPath());
        if (CollectionUtils.isNotEmpty(sharedLibrary.getConfigurationFiles())) {
            CollectionUtils.addIgnoreNull(strings, getClassPathEntriesForConfigFiles(deployment, sharedLibrary.getConfigurationFiles(), pathSeparator));
        }
        if (CollectionUtils.isNotEmpty(sharedLibrary.getLibraries())) {
            CollectionUtils.addIgnoreNull(strings, getClassPathEntriesForLibraries(deployment, sharedLibrary.getLibraries(), pathSeparator));
        }
        return StringUtils.join(strings, ";");
    }

    /**
     * Collects the target directory of every configuration-file mapping in the deployment whose
     * source is one of the given configuration files. The directory itself goes on the classpath,
     * not the files in it. The set removes duplicate directories, so the joined order follows hash
     * order rather than mapping order.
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
     * Collects classpath entries for every library mapping in the deployment whose source is among
     * the given libraries.
     */
    private String getClassPathEntriesForLibraries(Deployment deployment, Set<Libraries> libraries, String remoteHostFileSeparator) {
        Set<String> classPathEntries = Sets.newHashSet();
        List<LibrariesMapping> mappingsForSource = deployment.getMappingsOfType(LibrariesMapping.class);
        for (LibrariesMapping eachMapping : mappingsForSource) {
            if (libraries.contains(eachMapping.getSource())) {
                String targetDirectory = eachMapping.getTargetDirectory();
                // The cast assumes every matched library source is a Folder.
                Folder library = (Folder) eachMapping.getSource();
                // With no file list, the folder itself is named under the target directory: target
                // /opt/app, separator / and name libs give /opt/app/libs.
                if (CollectionUtils.isEmpty(library.getFiles())) {
                    classPathEntries.add(targetDirectory + remoteHostFileSeparator + library.getName());
                } else {
                    // if library is a folder with items then we need to add each file name to the classPath
                    Set<File> folderFiles = Sets.newHashSet(library.getFiles());
                    addFileNamesToClassPathEntries(classPathEntries, folderFiles, targetDirectory, remoteHostFileSeparator);
                }
            }
        }
        return StringUtils.join(classPathEntries, ";");
    }

    /**
     * Walks the given files recursively, adding one entry per plain file and descending into
     * directories with the directory name appended to the target path. For example, a.jar and a
     * directory conf holding x.xml under /opt/app give /opt/app/a.jar and /opt/app/conf/x.xml.
     * isDirectory and listFiles inspect the local file system, while the paths produced use the
     * remote separator.
     */
    private void addFileNamesToClassPathEntries(Set<String> classPathEntries, Set<File> files, String targetDirectory, String pathSeparator) {
        for (Iterator<File> fileIter = files.iterator(); fileIter.hasNext();) {
            File eachFile = fileIter.next();
            if (eachFile.isDirectory()) {
                String modifiedTargetDirectory = targetDirectory + pathSeparator + eachFile.getName();
                addFileNamesToClassPathEntries(classPathEntries, Sets.newHashSet(eachFile.listFiles()), modifiedTargetDirectory, pathSeparator);
            } else {
                classPathEntries.add(targetDirectory + pathSeparator + eachFile.getName());
            }
        }
    }

    private Logger logger = Logger.getLogger(getClass());
}
