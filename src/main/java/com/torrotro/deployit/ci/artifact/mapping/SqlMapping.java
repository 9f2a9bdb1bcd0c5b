/*
 * Maps a SqlScript to a Database. It adds nothing to DeployableArtifactMapping beyond fixing those
 * two type parameters and forwarding both to the superclass.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlScript;

@ConfigurationItem
public class SqlMapping extends DeployableArtifactMapping<SqlScript, Database> {
	public SqlMapping() {
    }

    public SqlMapping(final SqlScript source, final Database target) {
        super(source, target);
    }
}
