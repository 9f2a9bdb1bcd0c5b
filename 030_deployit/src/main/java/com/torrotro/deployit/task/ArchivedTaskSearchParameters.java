package com.torrotro.deployit.task;

import com.torrotro.deployit.checks.Checks;

import java.util.Calendar;

/**
 * This is a helper to build up parameters that will be used to search the {@link TaskArchive}. The following method calls can be chained to provide a
 * filter:
 *
 * <ul>
 * <li>{@link #executedByUser(String)}, to select tasks that were started by a user</li>
 * <li>{@link #createdBetween(java.util.Calendar, java.util.Calendar)}, {@link #createdOnOrBefore(java.util.Calendar)} and
 * {@link #createdOnOrAfter(java.util.Calendar)} to select tasks created between certain dates</li>
 * <li>{@link #forApplicationAndVersion(String, String)} and {@link #forApplication(String)} to select tasks applicable to an application, with or without
 * version</li>
 * <li>{@link #toEnvironment(String)} to select tasks that deployed to an environment</li>
 * <li>{@link #thatWasCancelled()} to select tasks that were cancelled</li>
 * <li>{@link #thatCompleted()} to select tasks that completed</li>
 * </ul>
 */
public class ArchivedTaskSearchParameters {
    /**
     * The Enum DateRange.
     */
    public enum DateRange {

        /** The after. */
        AFTER,

        /** The before. */
        BEFORE,

        /** The between. */
        BETWEEN,

        /** The none. */
        NONE
    }

    /**
     * ANY is the default and applies no status filter.
     */
    public enum Status {
        COMPLETED, CANCELLED, COMPLETED_AFTER_RETRY, ANY;
    }

    /** The start date. */
    protected Calendar startDate;

    /** The end date. */
    protected Calendar endDate;

    /** The executed by user. */
    protected String executedBy;

    /** The application. */
    protected String application;

    /** The version. */
    protected String version;

    /** The environment. */
    protected String environment;

    /** The task uuid. */
    protected String taskUuid;

    /**
     * The date range search. This depends on whether the start and/or end date was set
     */
    protected DateRange dateRangeSearch = DateRange.NONE;

    /**
     * The status the search is filtered for.
     */
    protected Status status = Status.ANY;

    /**
     * Creates new {@link ArchivedTaskSearchParameters}.
     */
    public ArchivedTaskSearchParameters() {
        // noop constructor
    }

    /**
     * Shallow copy: the Calendar instances are shared with the source parameters.
     */
    protected ArchivedTaskSearchParameters(ArchivedTaskSearchParameters parameters) {
        this.startDate = parameters.startDate;
        this.endDate = parameters.endDate;
        this.executedBy = parameters.executedBy;
        this.application = parameters.application;
        this.version = parameters.version;
        this.environment = parameters.environment;
        this.dateRangeSearch = parameters.dateRangeSearch;
        this.status = parameters.status;
        this.taskUuid = parameters.taskUuid;
    }

    /**
     * Finds tasks that were executed by a specified user.
     *
     * @param executedBy the user who executed the task
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters executedByUser(String executedBy) {
        this.executedBy = executedBy;
        return this;
    }

    /**
     * Finds tasks that were created between two dates.
     *
     * @param startDate Start date.
     * @param endDate End date.
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters createdBetween(Calendar startDate, Calendar endDate) {
        // Both bounds must be non-null.
        Checks.checkNotNull(startDate, "Start date cannot be null");
        Checks.checkNotNull(endDate, "End date cannot be null");
        this.dateRangeSearch = DateRange.BETWEEN;
        // Reversed bounds are swapped, so a start later than the end still gives a valid range
        // with the earlier date as start.
        if (startDate.after(endDate)) {
            this.startDate = endDate;
            this.endDate = startDate;
        } else {
            this.startDate = startDate;
            this.endDate = endDate;
        }
        return this;
    }

    /**
     * Find tasks that were created on or before a date.
     *
     * @param date Upper limit on the date to find tasks.
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters createdOnOrBefore(Calendar date) {
        Checks.checkNotNull(date, "End date cannot be null");

        // Only the mode and end date change. A start date from an earlier createdOnOrAfter stays
        // stored, but the mode now says BEFORE, so the last date call decides the range.
        this.dateRangeSearch = DateRange.BEFORE;
        this.endDate = date;
        return this;
    }

    /**
     * Find tasks that were created on or after a date.
     *
     * @param date Lower limit on the date to find tasks.
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters createdOnOrAfter(Calendar date) {
        Checks.checkNotNull(date, "Start date cannot be null");
        // Only the mode and start date change; an end date set earlier stays stored but is outside
        // the AFTER mode.
        this.dateRangeSearch = DateRange.AFTER;
        this.startDate = date;
        return this;
    }

    /**
     * Find tasks tasks that deployed the ID of a specific application.
     *
     * @param application The application's ID
     * @param version The version of the application
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters forApplicationAndVersion(String application, String version) {
        this.application = application;
        this.version = version;
        return this;
    }

    /**
     * Find tasks tasks that deployed the ID of a specific application.
     *
     * @param application The application's ID
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters forApplication(String application) {
        // Clears any version set by an earlier forApplicationAndVersion call.
        return forApplicationAndVersion(application, null);
    }

    /**
     * Find tasks that were deployed to an environment.
     *
     * @param environment The environment's ID
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters toEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    /**
     * Find tasks that were cancelled.
     *
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters thatWasCancelled() {
        // Status holds one value; the last status method called wins.
        this.status = Status.CANCELLED;
        return this;
    }

    /**
     * Find tasks that completed.
     *
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters thatCompleted() {
        this.status = Status.COMPLETED;
        return this;
    }

    /**
     * Find tasks that completed after retry.
     *
     * @return an updated search instance.
     */
    public ArchivedTaskSearchParameters thatCompletedAfterRetry() {
        this.status = Status.COMPLETED_AFTER_RETRY;
        return this;
    }

    /**
     * Search for a task with the specified uniqueId.
     *
     * @param uniqueId the unique id to search for
     * @return the update ArchivedTaskSearchParameters
     */
    public ArchivedTaskSearchParameters withUniqueId(String uniqueId) {
        this.taskUuid = uniqueId;

        return this;
    }
}
