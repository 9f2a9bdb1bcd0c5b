/*
 * Collects the filters, sort order, paging and security roles for a search over archived tasks.
 * Each setter changes this object and returns it, so calls can be chained. The date setters keep a
 * DateRange tag that says which of startDate and endDate apply. The filter-type setters send each
 * configuration item into either the application set or the environment set. The copy constructor
 * builds a new object from another, and the getters and security checks read the gathered values
 * back for whatever runs the query.
 */
package com.torrotro.deployit.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.util.CiUtils;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.RolesPermissionsPair;
import com.torrotro.deployit.util.Tuple;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Parameters for searching archived tasks.
 */

public class ArchivedTaskSearchParameters {

    /**
     * Tells which dates a search uses: AFTER uses only startDate, BEFORE only endDate, BETWEEN
     * both and NONE neither. The date setters switch this tag, so a date left by an earlier call
     * can stay in its field after the tag changes.
     */
    public static enum DateRange {
        AFTER,
        BEFORE,
        BETWEEN,
        NONE
    }

    /**
     * Outcome filter that thatCompleted, thatWasCancelled and thatCompletedAfterRetry overwrite,
     * so the last of those calls wins; ANY is the default.
     */
    public static enum Status {
        COMPLETED,
        CANCELLED,
        COMPLETED_AFTER_RETRY,
        ANY
    }

    protected DateTime startDate;
    protected DateTime endDate;
    protected String executedBy;
    /**
     * The users, application and environment sets and the order list start empty rather than null,
     * so the adding setters can append at once. fetchMode, targets, taskName, workerName and the
     * security pair stay null until set.
     */
    protected Set<String> users = Sets.newHashSet();
    protected Set<Application> applications = Sets.newHashSet();
    protected Set<String> environments = Sets.newHashSet();
    protected String taskUuid;
    protected ArchivedTaskSearchParameters.DateRange dateRangeSearch = DateRange.NONE;
    protected ArchivedTaskSearchParameters.Status status = Status.ANY;
    /**
     * EnumSet.noneOf gives an empty, mutable set that withTaskStates adds to.
     */
    protected Set<TaskExecutionState> taskExecutionStates = EnumSet.noneOf(TaskExecutionState.class);
    protected Set<TaskType> taskTypes = EnumSet.noneOf(TaskType.class);
    /**
     * Each entry pairs a property name with true for ascending, kept in the order of the orderBy
     * calls.
     */
    protected List<Tuple<String, Boolean>> orderBy = new ArrayList<Tuple<String, Boolean>>();
    protected int page;
    protected int resultsPerPage;
    protected boolean onlySuccessful;
    protected FetchMode fetchMode;
    protected Set<String> targets;
    protected String taskName;
    protected String workerName;
    protected RolesPermissionsPair rolesPermissionsPair;

    public ArchivedTaskSearchParameters() {
    }

    /**
     * applications, environments and orderBy get fresh collections, so adding to them on the copy
     * leaves other alone. users, taskExecutionStates, taskTypes and targets are the same set
     * objects as in other, so withTaskStates on either object changes both.
     */
    public ArchivedTaskSearchParameters(ArchivedTaskSearchParameters other) {
        this.startDate = other.startDate;
        this.endDate = other.endDate;
        this.executedBy = other.executedBy;
        this.applications = Sets.newHashSet(other.applications);
        this.environments = Sets.newHashSet(other.environments);
        this.dateRangeSearch = other.dateRangeSearch;
        this.status = other.status;
        this.taskExecutionStates = other.taskExecutionStates;
        this.taskUuid = other.taskUuid;
        this.taskTypes = other.taskTypes;
        this.orderBy.addAll(other.orderBy);
        this.page = other.page;
        this.resultsPerPage = other.resultsPerPage;
        this.users = other.users;
        this.onlySuccessful = other.onlySuccessful;
        this.fetchMode = other.fetchMode;
        this.targets = other.targets;
        this.taskName = other.taskName;
        this.workerName = other.workerName;
        this.rolesPermissionsPair = other.rolesPermissionsPair;
    }

    // Mutators

    public ArchivedTaskSearchParameters orderBy(String property, boolean ascending) {
        orderBy.add(new Tuple<String, Boolean>(property, ascending));
        return this;
    }

    public ArchivedTaskSearchParameters executedByUser(String user) {
        this.executedBy = user;
        return this;
    }

    /**
     * Both dates are required, and dates given in the wrong order are swapped so startDate is
     * never after endDate. For example, start day 5 and end day 2 is stored as start day 2, end
     * day 5.
     */
    public ArchivedTaskSearchParameters createdBetween(DateTime startDate, DateTime endDate) {
        Checks.checkNotNull(startDate, "Start date cannot be null");
        Checks.checkNotNull(endDate, "End date cannot be null");

        this.dateRangeSearch = DateRange.BETWEEN;
        if (startDate.isAfter(endDate)) {
            this.startDate = endDate;
            this.endDate = startDate;
        } else {
            this.startDate = startDate;
            this.endDate = endDate;
        }
        return this;
    }

    /**
     * Sets only endDate; a startDate from an earlier call stays in its field while the tag becomes
     * BEFORE.
     */
    public ArchivedTaskSearchParameters createdOnOrBefore(DateTime endDate) {
        Checks.checkNotNull(endDate, "End date cannot be null");
        this.dateRangeSearch = DateRange.BEFORE;
        this.endDate = endDate;
        return this;
    }

    public ArchivedTaskSearchParameters createdOnOrAfter(DateTime startDate) {
        Checks.checkNotNull(startDate, "Start date cannot be null");
        this.dateRangeSearch = DateRange.AFTER;
        this.startDate = startDate;
        return this;
    }

    /**
     * Takes optional bounds. With neither date, the object is returned unchanged and keeps any
     * range set earlier. With one date it becomes a one-sided search, and with both it defers to
     * createdBetween, including its swap.
     */
    public ArchivedTaskSearchParameters inDateTimeRange(DateTime startDate, DateTime endDate) {
        if (startDate == null && endDate == null) {
            return this;
        }
        if (startDate == null) {
            return createdOnOrBefore(endDate);
        }
        if (endDate == null) {
            return createdOnOrAfter(startDate);
        }
        return createdBetween(startDate, endDate);
    }

    /**
     * Each call adds another entry, and forApplication stores a null version.
     */
    public ArchivedTaskSearchParameters forApplicationAndVersion(String application, String version) {
        applications.add(new Application(application, version));
        return this;
    }

    public ArchivedTaskSearchParameters forApplication(String application) {
        return forApplicationAndVersion(application, null);
    }

    /**
     * Replaces the default empty set with the caller's set as given; forTaskTypes does the same.
     */
    public ArchivedTaskSearchParameters thatAreOfType(Set<TaskType> types) {
        this.taskTypes = types;
        return this;
    }

    public ArchivedTaskSearchParameters forEnvironment(String environment) {
        this.environments.add(environment);
        return this;
    }

    /**
     * Items are handled one by one in list order. If a check rejects an item part way through, the
     * items before it have already been added.
     */
    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, List<ConfigurationItemId> cis) {
        for (ConfigurationItemId appOrEnvName : cis) {
            forFilterType(filterType, appOrEnvName);
        }
        return this;
    }

    /**
     * APPLICATION refuses to run once environments are present, and ENVIRONMENT once applications
     * are, so only BOTH can fill both sets. Applications are stored by the name CiUtils.getName
     * takes from the id, environments by their full id. NONE matches no case and adds nothing.
     */
    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, ConfigurationItemId appOrEnvName) {
        switch (filterType) {
            case APPLICATION:
                Checks.checkTrue(environments.isEmpty(), "Can't query for both environments and applications without FilterType.BOTH.");
                forApplication(CiUtils.getName(appOrEnvName.getId()));
                break;
            case ENVIRONMENT:
                Checks.checkTrue(applications.isEmpty(), "Can't query for both environments and applications without FilterType.BOTH.");
                forEnvironment(appOrEnvName.getId());
                break;
            case BOTH:
                // Under BOTH the CI's type decides: udm.Application or any subtype of it goes to
                // applications, anything else to environments.
                Type application = Type.valueOf("udm.Application");
                if (appOrEnvName.getType().equals(application) || appOrEnvName.getType().isSubTypeOf(application)) {
                   forApplication(CiUtils.getName(appOrEnvName.getId()));
                } else {
                   forEnvironment(appOrEnvName.getId());
                }
                break;
        }
        return this;
    }

    /**
     * Each name is upper-cased before Enum.valueOf, so lower-case or mixed-case names match. A
     * name with no matching constant makes valueOf throw IllegalArgumentException, after the
     * earlier names in the list have already been added.
     */
    public ArchivedTaskSearchParameters withTaskStates(List<String> states) {
        for (String state : states) {
            taskExecutionStates.add(TaskExecutionState.valueOf(state.toUpperCase()));
        }
        return this;
    }

    public ArchivedTaskSearchParameters thatWasCancelled() {
        this.status = Status.CANCELLED;
        return this;
    }

    public ArchivedTaskSearchParameters thatCompleted() {
        this.status = Status.COMPLETED;
        return this;
    }

    public ArchivedTaskSearchParameters thatCompletedAfterRetry() {
        this.status = Status.COMPLETED_AFTER_RETRY;
        return this;
    }

    public ArchivedTaskSearchParameters withUniqueId(String uuid) {
        this.taskUuid = uuid;
        return this;
    }

    /**
     * Both values are stored as given, without range checks.
     */
    public ArchivedTaskSearchParameters showPage(int page, int resultsPerPage) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    public ArchivedTaskSearchParameters forTaskTypes(Set<TaskType> taskTypes) {
        this.taskTypes = taskTypes;
        return this;
    }

    /**
     * Replaces the users set with the caller's own set rather than adding to it.
     */
    public ArchivedTaskSearchParameters forUsers(Set<String> users) {
        this.users = users;
        return this;
    }

    public ArchivedTaskSearchParameters forSuccessfulOnly(boolean onlySuccessful) {
        this.onlySuccessful = onlySuccessful;
        return this;
    }

    public ArchivedTaskSearchParameters withFetchMode(FetchMode fetchMode) {
        this.fetchMode = fetchMode;
        return this;
    }

    /**
     * Replaces targets with the caller's set; before this call targets is null.
     */
    public ArchivedTaskSearchParameters withTargets(Set<String> targets) {
        this.targets = targets;
        return this;
    }

    public ArchivedTaskSearchParameters withTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public ArchivedTaskSearchParameters withWorkerName(String workerName) {
        this.workerName = workerName;
        return this;
    }

    /**
     * Stores the pair as is; hasSecurityParameters later decides whether it holds usable roles and
     * permissions.
     */
    public ArchivedTaskSearchParameters applySecurityParameters(RolesPermissionsPair rolesPermissionsPair) {
        this.rolesPermissionsPair = rolesPermissionsPair;
        return this;
    }

    // Value object

    public static class Application {
        public final String name;
        public final String version;

        /**
         * Package-private, so code outside this package gets instances only through
         * forApplicationAndVersion and forApplication.
         */
        Application(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    // Getters

    public FetchMode getFetchMode() {
        return fetchMode;
    }

    @VisibleForTesting
    public Set<TaskType> getTaskTypes() {
        return taskTypes;
    }

    @VisibleForTesting
    public DateTime getStartDate() {
        return startDate;
    }

    @VisibleForTesting
    public DateTime getEndDate() {
        return endDate;
    }

    @VisibleForTesting
    public List<Tuple<String, Boolean>> getOrderBy() {
        return orderBy;
    }

    @VisibleForTesting
    public int getPage() {
        return page;
    }

    @VisibleForTesting
    public int getResultsPerPage() {
        return resultsPerPage;
    }

    @VisibleForTesting
    public String getTaskUuid() {
        return taskUuid;
    }

    @VisibleForTesting
    public boolean isOnlySuccessful() {
        return onlySuccessful;
    }

    @VisibleForTesting
    public Set<String> getUsers() {
        return users;
    }

    @VisibleForTesting
    public Set<Application> getApplications() {
        return applications;
    }

    @VisibleForTesting
    public Set<String> getEnvironments() {
        return environments;
    }

    @VisibleForTesting
    public Set<TaskExecutionState> getTaskExecutionStates() {
        return taskExecutionStates;
    }

    @VisibleForTesting
    public Set<String> getTargets() {
        return targets;
    }

    @VisibleForTesting
    public String getTaskName() {
        return taskName;
    }

    /**
     * True only when a pair was given and both its roles and its permissions are non-null and
     * non-empty. A pair with roles but no permissions counts as absent.
     */
    public boolean hasSecurityParameters() {
        return rolesPermissionsPair != null
                && rolesPermissionsPair.getRoles() != null
                && !rolesPermissionsPair.getRoles().isEmpty()
                && rolesPermissionsPair.getPermissions() != null
                && !rolesPermissionsPair.getPermissions().isEmpty();
    }

    /**
     * Returns null when no pair was given, otherwise the pair's own list, which may itself be null
     * or empty; hasSecurityParameters tells whether both lists are usable.
     */
    public List<String> getRoles() {
        return rolesPermissionsPair == null ? null : rolesPermissionsPair.getRoles();
    }
    public List<String> getPermissions() {
        return rolesPermissionsPair == null ? null : rolesPermissionsPair.getPermissions();
    }
}
