/*
 * Maps a GenericFolder to a Host and adds a target directory, which goes to FolderMapping together
 * with the source and target.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.GenericFolder;

@ConfigurationItem(description = "A mapping of a GenericFolder CI to a Host")
public class GenericFolderMapping extends FolderMapping<GenericFolder, Host> {

    /**
     * The no-argument constructor leaves every value at its FolderMapping default.
     */
    public GenericFolderMapping() {
    }

    public GenericFolderMapping(final GenericFolder source, final Host target, final String targetDirectory) {
        super(source, target, targetDirectory);
    }
}
