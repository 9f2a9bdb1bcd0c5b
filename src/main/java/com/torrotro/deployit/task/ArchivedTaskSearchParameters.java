/*
 * Collects the filter, sort and paging criteria for searching archived tasks. It uses a fluent
 * builder where each method changes this instance and returns it, so calls can be chained.
 * Applications and environments exclude each other: whichever is added first blocks the other.
 * Date methods set dateRangeSearch together with the start and end fields, so the two must be read
 * together. The copy constructor makes a new collection for some fields and shares the same
 * instance for others.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.CiUtils;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.util.Tuple;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class ArchivedTaskSearchParameters {

    /**
     * Replaced as a whole by forUsers rather than added to.
     */
    protected Set<String> users = Sets.newHashSet();
    protected String executedBy;

    public enum Status {
        COMPLETED, CANCELLED, COMPLETED_AFTER_RETRY, ANY;
    }

    public enum DateRange {
        AFTER, BEFORE, BETWEEN, NONE;
    }

    /**
     * Applications and environments are never both non-empty, because forApplicationAndVersion and
     * forEnvironment each check the other set first.
     */
    protected Set<Application> applications = Sets.newHashSet();

    protected Set<String> environments = Sets.newHashSet();

    /**
     * Which of these is meaningful depends on dateRangeSearch. Each date method writes only the
     * fields it needs, so a value from an earlier call can remain in the other field.
     */
    protected DateTime startDate;
    protected DateTime endDate;

    protected String taskUuid;

    protected DateRange dateRangeSearch = DateRange.NONE;

    /**
     * ANY until one of the that... methods picks a single status; the last call wins.
     */
    protected Status status = Status.ANY;

    protected EnumSet<TaskExecutionState> taskExecutionStates = EnumSet.noneOf(TaskExecutionState.class);

    protected EnumSet<TaskType> taskTypes = EnumSet.noneOf(TaskType.class);

    /**
     * Sort keys as (property, ascending) pairs, kept in the order they were added.
     */
    protected List<Tuple<String, Boolean>> orderBy = new ArrayList<>();

    /**
     * Both stay 0 unless showPage is called.
     */
    protected int page;
    protected int resultsPerPage;

    public ArchivedTaskSearchParameters() {
        // empty constructor
    }

    /**
     * New sets and a new list are made for applications, environments and orderBy.
     * taskExecutionStates, taskTypes and users are the same instances as in other, so
     * withTaskStates on the copy also adds to the original's set.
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
    }

    /**
     * Appends a sort key; adding the same property twice gives two entries.
     */
    public ArchivedTaskSearchParameters orderBy(String property, boolean ascending) {
        orderBy.add(new Tuple<>(property, ascending));
        return this;
    }

    public ArchivedTaskSearchParameters executedByUser(String user) {
        executedBy = user;
        return this;
    }

    /**
     * Swaps the bounds when they are reversed. For example, a start of T2 and an end of T1, with
     * T1 before T2, is stored as start T1 and end T2.
     */
    public ArchivedTaskSearchParameters createdBetween(DateTime startDate, DateTime endDate) {
        Checks.checkNotNull(startDate, "Start date cannot be null");
        Checks.checkNotNull(endDate, "End date cannot be null");
        dateRangeSearch = DateRange.BETWEEN;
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
     * Sets only endDate, so a startDate from an earlier call is kept but marked unused by BEFORE.
     */
    public ArchivedTaskSearchParameters createdOnOrBefore(DateTime endDate) {
        Checks.checkNotNull(endDate, "End date cannot be null");
        dateRangeSearch = DateRange.BEFORE;
        this.endDate = endDate;
        return this;
    }

    public ArchivedTaskSearchParameters createdOnOrAfter(DateTime startDate) {
        Checks.checkNotNull(startDate, "Start date cannot be null");
        dateRangeSearch = DateRange.AFTER;
        this.startDate = startDate;
        return this;
    }

    /**
     * Picks the date mode from which bounds are non-null. Start null with an end goes to BEFORE, a
     * start with end null goes to AFTER, and both set goes to BETWEEN. With both null the instance
     * is returned unchanged.
     */
    public ArchivedTaskSearchParameters inDateTimeRange(DateTime startDate, DateTime endDate) {
        if (startDate == null && endDate != null) {
            return createdOnOrBefore(endDate);
        } else if (startDate != null && endDate == null) {
            return createdOnOrAfter(startDate);
        } else if (startDate != null & endDate != null) {
            return createdBetween(startDate, endDate);
        } else {
            return this;
        }
    }

    /**
     * The same application may be added more than once with different versions; forApplication
     * stores a null version.
     */
    public ArchivedTaskSearchParameters forApplicationAndVersion(String application, String version) {
        Checks.checkTrue(environments.isEmpty(), "Can't query for both environments and applications.");
        applications.add(new Application(application, version));
        return this;
    }

    public ArchivedTaskSearchParameters forApplication(String application) {
        return forApplicationAndVersion(application, null);
    }

    /**
     * Holds the caller's set itself, replacing the current one, in the same way as forTaskTypes.
     */
    public ArchivedTaskSearchParameters thatAreOfType(EnumSet<TaskType> types) {
        taskTypes = types;
        return this;
    }

    public ArchivedTaskSearchParameters forEnvironment(String environment) {
        Checks.checkTrue(applications.isEmpty(), "Can't query for both environments and applications.");
        environments.add(environment);
        return this;
    }

    /**
     * Items are applied one at a time. If a later item fails the application/environment check,
     * the earlier items have already been added.
     */
    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, List<ConfigurationItemId> cis) {
        for (ConfigurationItemId appOrEnvName : cis) {
            this.forFilterType(filterType, appOrEnvName);
        }
        return this;
    }

    /**
     * Applications are matched by CiUtils.getName of the id, while environments keep the full id.
     * Other filter types add nothing.
     */
    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, ConfigurationItemId appOrEnvName){
        switch (filterType) {
            case APPLICATION:
                this.forApplication(CiUtils.getName(appOrEnvName.getId()));
                break;
            case ENVIRONMENT:
                this.forEnvironment(appOrEnvName.getId());
                break;
			default:
				break;
        }
        return this;
    }

    /**
     * Each name is upper-cased before the enum lookup, so "executing" is looked up as "EXECUTING".
     * A name with no matching constant throws IllegalArgumentException after the earlier names
     * were already added.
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

    public ArchivedTaskSearchParameters showPage(int page, int resultsPerPage) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    public ArchivedTaskSearchParameters forTaskTypes(EnumSet<TaskType> taskTypes) {
        this.taskTypes = taskTypes;
        return this;
    }

    public ArchivedTaskSearchParameters forUsers(Set<String> users) {
        this.users = users;
        return this;
    }

    /**
     * Application name with an optional version. The version is null when added through
     * forApplication.
     */
    public static class Application {
        public final String name;
        public final String version;

        Application(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

}
