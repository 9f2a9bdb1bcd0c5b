/*
 * Maps a SqlFolder to a Database. It adds nothing to DeployableArtifactMapping beyond fixing those
 * two type parameters and forwarding both to the superclass.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlFolder;

@ConfigurationItem
public class SqlFolderMapping extends DeployableArtifactMapping<SqlFolder, Database> {
    public SqlFolderMapping() {
    }

    public SqlFolderMapping(final SqlFolder source, final Database target) {
        super(source, target);
    }
}
