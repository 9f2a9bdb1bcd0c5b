/*
 * Search parameters for archived tasks, extended with migration-status filtering and child-task
 * lookup. The copy constructor carries these fields over along with the inherited ones, and the
 * fluent setters return the same instance so calls can be chained.
 */
package com.torrotro.deployit.task.archive.jcr;

import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.MigrationStatus;

import java.util.List;

public class JcrArchivedTaskSearchParameters extends ArchivedTaskSearchParameters {

    /**
     * Null or empty makes the query builder match only tasks whose migrationStatus equals none of
     * the MigrationStatus names.
     */
    protected List<MigrationStatus> migrationStatuses = null;

    protected String parentTaskUuid;
    protected boolean includeDependencies;

    public JcrArchivedTaskSearchParameters() {

    }

    public JcrArchivedTaskSearchParameters(JcrArchivedTaskSearchParameters parameters) {
        super(parameters);

        this.migrationStatuses = parameters.migrationStatuses;
        this.parentTaskUuid = parameters.parentTaskUuid;
        this.includeDependencies = parameters.includeDependencies;
    }

    public JcrArchivedTaskSearchParameters forMigrationStatuses(List<MigrationStatus> migrationStatuses) {
        this.migrationStatuses = migrationStatuses;
        return this;
    }

    /**
     * Also turns on includeDependencies, because child tasks carry a parent id and would otherwise
     * be excluded from the search.
     */
    public ArchivedTaskSearchParameters childTasksFor(String uuid) {
        this.parentTaskUuid = uuid;
        this.includeDependencies = true;
        return this;
    }

}
