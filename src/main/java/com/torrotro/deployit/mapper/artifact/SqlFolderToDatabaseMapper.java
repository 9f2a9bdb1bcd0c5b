/*
 * Turns a newly added SQL folder mapping into database steps: one script-running step per file in
 * the folder, each given the mapping's key-value pairs as a map and the mapping's placeholder
 * format. A deleted mapping yields no steps.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.SqlFolder;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.ci.artifact.mapping.SqlFolderMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.RunSqlScriptWithUploadedScriptOnDatabaseStep;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SqlFolderToDatabaseMapper extends StepGeneratingMapper<SqlFolder, SqlFolderMapping, Database> {

    public SqlFolderToDatabaseMapper(Change<Deployment> source) {
        super(source, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(SqlFolder newMappingSource, SqlFolderMapping newMapping,
            Database newMappingTarget, List<Step> steps) {
        // Converted once before the loop, so every step built below shares the same property map
        // and placeholder format.
        Map<String, String> propertyMap = KeyValuePair.toMap(newMapping.getKeyValuePairs());
        PlaceholderFormat placeholderFormat = newMapping.getPlaceholderFormat();
        // A folder with no files adds no steps, and the files are added in the order getFiles
        // returns them.
        for (File f : newMappingSource.getFiles()) {
            steps.add(new RunSqlScriptWithUploadedScriptOnDatabaseStep(newMappingTarget, newMappingSource, f,
                    propertyMap, placeholderFormat));
        }
    }

    /**
     * Deletion is deliberately empty, so removing this mapping adds no step to the plan.
     */
    @Override
    protected void generateDeletionStepsForDeletedMapping(SqlFolder oldMappingSource,
            SqlFolderMapping oldVersionOfModifiedMapping, Database oldMappingTarget, List<Step> steps) {
        // do nothing
    }

}
