/*
 * Deployable artifact whose content is a folder, with two advanced options for copying it: forcing
 * it across as a single archive, and the copy strategy to use when it is archived.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.file.FileCopyStrategy;
import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName;

/** Base of the deployable artifacts whose content is a folder. */
@Metadata(virtual = true, description = "A deployable folder.")
public class BaseDeployableFolderArtifact extends BaseDeployableArtifact implements FolderArtifact {
    /**
     * Has no defaultValue, so it is false unless set.
     */
    @Property(required = false, category = "Advanced", description = "Copy the folder to the target as one archive.")
    private boolean forceArchive;

    @Property(required = false, category = "Advanced", description = "How the folder is copied when it is archived.")
    private FileCopyStrategy defaultCopyStrategy;

    public FileCopyStrategy getDefaultCopyStrategy() {
        return defaultCopyStrategy;
    }

    /**
     * Null-safe shortcut: returns null when no strategy is set, otherwise the strategy's own name.
     */
    public DefaultCopyStrategyName getDefaultCopyStrategyName() {
        return defaultCopyStrategy == null ? null : defaultCopyStrategy.getDefaultCopyStrategy();
    }

    public boolean isForceArchive() {
        return forceArchive;
    }
}
