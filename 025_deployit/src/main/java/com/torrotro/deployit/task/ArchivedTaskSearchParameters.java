/*
 * Collects the filters for a search over archived tasks through chained calls that each set a
 * field and return the same object. Date filters record a range mode plus start and end dates.
 * Application, environment and cloud environment template filters are kept in sets that exclude
 * each other, and this is checked as each one is added. Status, task types, uuids, ordering and
 * dependency flags are plain fields. The copy constructor gives a separate starting point for
 * building a variant of an existing query.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.checks.Checks.checkTrue;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.DateRange.AFTER;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.DateRange.BEFORE;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.DateRange.BETWEEN;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.DateRange.NONE;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.Status.ANY;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.Status.CANCELLED;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.Status.COMPLETED;
import static com.torrotro.deployit.task.ArchivedTaskSearchParameters.Status.COMPLETED_AFTER_RETRY;

public class ArchivedTaskSearchParameters {

    public enum DateRange {
        AFTER, BEFORE, BETWEEN, NONE
    }

    public enum Status {
        COMPLETED, CANCELLED, COMPLETED_AFTER_RETRY, ANY
    }

    /**
     * Lower bound, set for AFTER and BETWEEN. Whether it applies is decided by dateRangeSearch,
     * not by being non-null, because switching to BEFORE keeps a value stored earlier.
     */
    protected DateTime startDate;

    protected DateTime endDate;

    protected String executedBy;

    protected Set<Application> applications = newHashSet();

    protected Set<String> environments = newHashSet();

    protected Set<String> cloudEnvironmentTemplates = newHashSet();

    /**
     * Set only by forAllCloudEnvironmentTemplates, which first requires all three filter sets to
     * be empty.
     */
    protected boolean allCloudEnvironmentTemplates;

    protected String taskUuid;

    protected String parentTaskUuid;

    /**
     * Stays NONE until one of the created methods runs; the last one called decides the mode.
     */
    protected DateRange dateRangeSearch = NONE;

    /**
     * ANY unless one of the that methods is called; the last such call wins.
     */
    protected Status status = ANY;

    protected EnumSet<TaskType> taskTypes = EnumSet.noneOf(TaskType.class);

    protected String orderBy;

    protected boolean includeMainIfDependencyMatches;

    protected boolean includeDependencies;

    public ArchivedTaskSearchParameters() {
    }

    public ArchivedTaskSearchParameters(ArchivedTaskSearchParameters p) {
        this.startDate = p.startDate;
        this.endDate = p.endDate;
        this.executedBy = p.executedBy;
        // Fresh sets, so adding applications, environments or templates to the copy leaves the
        // source object unchanged.
        this.applications = newHashSet(p.applications);
        this.environments = newHashSet(p.environments);
        this.cloudEnvironmentTemplates = newHashSet(p.cloudEnvironmentTemplates);
        this.allCloudEnvironmentTemplates = p.allCloudEnvironmentTemplates;
        this.dateRangeSearch = p.dateRangeSearch;
        this.status = p.status;
        this.taskUuid = p.taskUuid;
        this.parentTaskUuid = p.parentTaskUuid;
        this.taskTypes = p.taskTypes;
        this.orderBy = p.orderBy;
        this.includeDependencies = p.includeDependencies;
        this.includeMainIfDependencyMatches = p.includeMainIfDependencyMatches;
    }

    public ArchivedTaskSearchParameters orderBy(String property) {
        this.orderBy = property;
        return this;
    }

    public ArchivedTaskSearchParameters executedByUser(String user) {
        this.executedBy = user;
        return this;
    }

    public ArchivedTaskSearchParameters createdBetween(DateTime startDate, DateTime endDate) {
        checkNotNull(startDate, "Start date cannot be null");
        checkNotNull(endDate, "End date cannot be null");
        this.dateRangeSearch = BETWEEN;

        // Bounds given in the wrong order are swapped: a start of T2 and an end of T1, with T1
        // earlier, store T1 as startDate and T2 as endDate.
        if (startDate.isAfter(endDate)) {
            this.startDate = endDate;
            this.endDate = startDate;
        } else {
            this.startDate = startDate;
            this.endDate = endDate;
        }
        return this;
    }

    public ArchivedTaskSearchParameters createdOnOrBefore(DateTime endDate) {
        checkNotNull(endDate, "End date cannot be null");
        this.dateRangeSearch = BEFORE;
        // Only endDate changes; a startDate from an earlier call stays in place, but the BEFORE
        // mode marks it as not used.
        this.endDate = endDate;
        return this;
    }

    public ArchivedTaskSearchParameters createdOnOrAfter(DateTime startDate) {
        checkNotNull(startDate, "Start date cannot be null");
        this.dateRangeSearch = AFTER;
        this.startDate = startDate;
        return this;
    }

    public ArchivedTaskSearchParameters inDateTimeRange(DateTime startDate, DateTime endDate) {
        // Picks a method from the bounds that are non-null: only an end gives BEFORE, only a start
        // gives AFTER, and both give BETWEEN with its swap. When both are null nothing changes, so
        // an earlier range survives.
        if ((startDate == null) & (endDate != null)) {
            return createdOnOrBefore(endDate);
        } else if ((startDate != null) & (endDate == null)) {
            return createdOnOrAfter(startDate);
        } else if ((startDate != null) & (endDate != null)) {
            return createdBetween(startDate, endDate);
        }
        return this;
    }

    public ArchivedTaskSearchParameters forApplicationAndVersion(String application, String version) {
        // Applications, environments and cloud templates exclude each other. Whichever kind is
        // added first, the checks in the other two methods then block the rest, while adding more
        // of the same kind is allowed.
        checkTrue(environments.isEmpty(), "Can't query for both environments and applications.");
        checkTrue(cloudEnvironmentTemplates.isEmpty(), "Can't query for both applications and cloudEnvironmentTemplates.");
        applications.add(new Application(application, version));
        return this;
    }

    public ArchivedTaskSearchParameters forApplication(String application) {
        // Stores the application with a null version.
        return forApplicationAndVersion(application, null);
    }

    public ArchivedTaskSearchParameters thatAreOfType(EnumSet<TaskType> types) {
        // Keeps the caller's set itself; the default is an empty set.
        this.taskTypes = types;
        return this;
    }

    public ArchivedTaskSearchParameters forEnvironment(String environment) {
        checkTrue(applications.isEmpty(), "Can't query for both environments and applications.");
        checkTrue(cloudEnvironmentTemplates.isEmpty(), "Can't query for both environments and cloudEnvironmentTemplates.");
        environments.add(environment);
        return this;
    }

    public ArchivedTaskSearchParameters forCloudEnvironmentTemplate(String cloudEnvironmentTemplate) {
        checkTrue(applications.isEmpty(), "Can't query for both cloudEnvironmentTemplates and applications.");
        checkTrue(environments.isEmpty(), "Can't query for both cloudEnvironmentTemplates and environments.");
        cloudEnvironmentTemplates.add(cloudEnvironmentTemplate);
        return this;
    }

    public ArchivedTaskSearchParameters forAllCloudEnvironmentTemplates() {
        checkTrue(applications.isEmpty(), "Can't query for all cloudEnvironmentTemplates and applications.");
        checkTrue(environments.isEmpty(), "Can't query for all cloudEnvironmentTemplates and environments.");
        // All three sets must be empty, so this call has to come before any application,
        // environment or template is added.
        checkTrue(cloudEnvironmentTemplates.isEmpty(), "Can't query for all cloudEnvironmentTemplates and specific cloudEnvironmentTemplate(s).");
        allCloudEnvironmentTemplates = true;
        return this;
    }

    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, List<ConfigurationItemId> cis) {
        // Routes each id through the single-item overload, so the exclusivity checks apply per
        // item; an empty list changes nothing.
        for (ConfigurationItemId appOrEnvName : cis) {
            forFilterType(filterType, appOrEnvName);
        }
        return this;
    }

    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, ConfigurationItemId appOrEnvName) {
        // Only the item's id is used; filter types other than the three listed are ignored.
        switch (filterType) {
            case APPLICATION:
                forApplication(appOrEnvName.getId());
                break;
            case ENVIRONMENT:
                forEnvironment(appOrEnvName.getId());
                break;
            case CLOUD_ENVIRONMENT_TEMPLATE:
                forCloudEnvironmentTemplate(appOrEnvName.getId());
                break;
            default:
                //NoOp
        }
        return this;
    }

    public ArchivedTaskSearchParameters thatWasCancelled() {
        status = CANCELLED;
        return this;
    }

    public ArchivedTaskSearchParameters thatCompleted() {
        status = COMPLETED;
        return this;
    }

    public ArchivedTaskSearchParameters thatCompletedAfterRetry() {
        status = COMPLETED_AFTER_RETRY;
        return this;
    }

    public ArchivedTaskSearchParameters withUniqueId(String uuid) {
        this.taskUuid = uuid;
        return this;
    }

    public ArchivedTaskSearchParameters includeDependencies() {
        this.includeDependencies = true;
        return this;
    }

    public ArchivedTaskSearchParameters includeMainIfDependencyMatches() {
        this.includeMainIfDependencyMatches = true;
        return this;
    }

    public ArchivedTaskSearchParameters childTasksFor(String uuid) {
        // Also sets both dependency flags: includeDependencies on and
        // includeMainIfDependencyMatches off, overriding earlier calls. Calling
        // includeMainIfDependencyMatches afterwards turns it back on.
        this.parentTaskUuid = uuid;
        this.includeDependencies = true;
        this.includeMainIfDependencyMatches = false;
        return this;
    }

    /**
     * Pairs a name with a version, which is null when added through forApplication.
     */
    protected static class Application {
        public final String name;
        public final String version;

        Application(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }
}
