/*
 * Turns an added SQL script mapping into exactly one step that runs that script on the target
 * database; removing the mapping produces no steps.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.ci.artifact.mapping.SqlMapping;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.RunSqlScriptOnDatabaseStep;

import java.util.List;

public class SqlScriptToDatabaseMapper extends StepGeneratingMapper<SqlScript, SqlMapping, Database> {
    public SqlScriptToDatabaseMapper(Change<Deployment> source) {
        super(source);
    }

    /**
     * Takes no mapping argument and adds the same single step as the four-argument method below.
     */
    public void generateAdditionStepsForAddedMapping(SqlScript newSource, Database newTarget, List<Step> steps) {
        steps.add(new RunSqlScriptOnDatabaseStep(newTarget, newSource));
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(SqlScript newSource, SqlMapping newMapping,
            Database newTarget, List<Step> steps) {
        // The mapping is not consulted; only the script and database shape the step.
        steps.add(new RunSqlScriptOnDatabaseStep(newTarget, newSource));
    }

    /**
     * Empty on purpose, so a deleted mapping contributes no step.
     */
    @Override
    protected void generateDeletionStepsForDeletedMapping(SqlScript oldMappingSource,
            SqlMapping oldVersionOfModifiedMapping, Database oldMappingTarget, List<Step> steps) {
        // do nothing
    }

}
