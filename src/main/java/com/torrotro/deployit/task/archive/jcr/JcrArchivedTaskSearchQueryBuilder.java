/*
 * Turns archived-task search parameters into a JCR query object model over nodes of type
 * deployit:task. The builder copies the parameters through its superclass constructor, then
 * buildQuery calls one append method per criterion, and each adds zero or more constraints to a
 * shared list. The list is folded into one AND constraint, the first orderBy entry becomes the
 * sort, and page and resultsPerPage become offset and limit. Every constraint and ordering refers
 * to the selector by TASK_SELECTOR_NAME, so they must match the name given to the selector.
 */
package com.torrotro.deployit.task.archive.jcr;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.MigrationStatus;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.joda.time.DateTime;

import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN_OR_EQUAL_TO;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO;

public class JcrArchivedTaskSearchQueryBuilder extends JcrArchivedTaskSearchParameters {

    /**
     * Creates the typed JCR values that are wrapped as literals in comparisons.
     */
    private final ValueFactory values;
    /**
     * Obtained from the QueryManager in the constructor; builds every selector, constraint,
     * ordering and query below.
     */
    private final QueryObjectModelFactory queries;

    /**
     * Name under which the selector is registered; every property, node-name and descendant
     * reference in this class uses it.
     */
    static final String TASK_SELECTOR_NAME = "task";

    public JcrArchivedTaskSearchQueryBuilder(QueryManager queryManager, ValueFactory valueFactory, JcrArchivedTaskSearchParameters parameters) {
        super(parameters);
        this.values = valueFactory;
        this.queries = queryManager.getQOMFactory();
    }

    /**
     * Criteria are appended in a fixed order, which only changes the nesting of the final AND, not
     * which tasks match.
     */
    public QueryObjectModel buildQuery() throws RepositoryException {
        final List<Constraint> constraints = Lists.newArrayList();

        appendTaskUuidCriteria(constraints);

        appendMigrationStatusCriteria(constraints);

        appendTaskTypeCriteria(constraints);

        appendEnvironmentCriteria(constraints);

        appendApplicationCriteria(constraints);

        appendExecutedByCriteria(constraints);

        appendStatusCriteria(constraints);

        appendDateRangeCriteria(constraints);

        appendTaskDependenciesCriteria(constraints);

        appendChildTaskByUuidCriteria(constraints);

        final Ordering[] ordering = createOrderBy();

        final Selector selector = queries.selector("deployit:task", TASK_SELECTOR_NAME);

        QueryObjectModel q = null;
        // With no constraints the query has a null constraint and selects every deployit:task
        // node; otherwise the list goes through and, which rejects an empty list.
        if (constraints.isEmpty()) {
            q = queries.createQuery(selector, null, ordering, null);
        } else {
            q = queries.createQuery(selector, and(constraints), ordering, null);
        }

        // Paging applies only when resultsPerPage is positive; for page 3 with 20 per page the
        // offset is (3 - 1) * 20 = 40 and the limit 20, while page 1 or lower sets no offset.
        if (resultsPerPage > 0) {
            if (page > 1) {
                q.setOffset((page - 1) * resultsPerPage);
            }
            q.setLimit(resultsPerPage);
        }
        return q;
    }

    /**
     * Only the first orderBy entry is used; a null or empty list yields a null ordering array, so
     * the query has no ordering.
     */
    private Ordering[] createOrderBy() throws RepositoryException {
        if (orderBy != null && !orderBy.isEmpty()) {
            return new Ordering[]{ createOrdering(orderBy.get(0)) };
        } else {
            return null;
        }
    }

    /**
     * Tuple field a names the task property, and b selects ascending when true and descending when
     * false.
     */
    private Ordering createOrdering(Tuple<String, Boolean> order) throws RepositoryException {
        final PropertyValue property = queries.propertyValue(TASK_SELECTOR_NAME, order.a);
        if (order.b) {
            return queries.ascending(property);
        } else {
            return queries.descending(property);
        }
    }

    /**
     * The uuid is compared with the task node's own name, not with a property; a blank or null
     * taskUuid adds nothing.
     */
    private void appendTaskUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(taskUuid)) {
            final Literal literal = queries.literal(values.createValue(taskUuid));
            constraints.add(queries.comparison(queries.nodeName(TASK_SELECTOR_NAME), JCR_OPERATOR_EQUAL_TO, literal));
        }
    }

    /**
     * Null becomes empty and whitespace is trimmed, so null, empty and all-space strings all count
     * as blank.
     */
    private static boolean isNotBlank(String s) {
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    /**
     * Each requested type becomes an equality on deploymentType using the type's toString, and the
     * types are ORed; an empty list adds no constraint.
     */
    private void appendTaskTypeCriteria(List<Constraint> constraints) throws RepositoryException {
        if (taskTypes.isEmpty()) {
            return;
        }

        final List<Constraint> taskTypeConstraints = Lists.newArrayList();
        for (TaskType tt : taskTypes) {
                taskTypeConstraints.add(taskTypeConstraint(tt));
        }
        constraints.add(or(taskTypeConstraints));
    }

    /** A null entry in the requested statuses also matches tasks without a migration status. */
    private void appendMigrationStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        List<Constraint> statusConstraints = new ArrayList<Constraint>();
        // With no statuses requested, a task matches only if its migrationStatus equals none of
        // the enum names, which includes tasks lacking the property, since a comparison on a
        // missing property is false.
        if (migrationStatuses == null || migrationStatuses.isEmpty()) {
            for (MigrationStatus status : MigrationStatus.values()) {
                statusConstraints.add(equalConstraint(NodeNames.MIGRATION_STATUS, status.name()));
            }
            constraints.add(queries.not(or(statusConstraints)));
        } else if (migrationStatuses.contains(null)) {
            for (MigrationStatus status : MigrationStatus.values()) {
                if (!migrationStatuses.contains(status)) {
                    statusConstraints.add(equalConstraint(NodeNames.MIGRATION_STATUS, status.name()));
                }
            }
            if (!statusConstraints.isEmpty()) {
                constraints.add(queries.not(or(statusConstraints)));
            }
        } else {
            // Without a null entry, only tasks whose migrationStatus equals one of the requested
            // enum names match.
            for (MigrationStatus status : migrationStatuses) {
                statusConstraints.add(equalConstraint(NodeNames.MIGRATION_STATUS, status.name()));
            }
            constraints.add(or(statusConstraints));
        }
    }

    /**
     * With no environments the results are limited to descendants of /tasks; otherwise each
     * environment adds a descendant check under its own path, ORed together, so this method always
     * adds exactly one constraint.
     */
    private void appendEnvironmentCriteria(List<Constraint> constraints) throws RepositoryException {
        if (environments.isEmpty()) {
            constraints.add(queries.descendantNode(TASK_SELECTOR_NAME, "/tasks"));
            return;
        }

        final List<Constraint> environmentConstraints = Lists.newArrayList();
        for (String environment : environments) {
            environmentConstraints.add(environmentConstraint(environment));
        }

        constraints.add(or(environmentConstraints));
    }

    /**
     * Applications are ORed; each one matches by name, and also by version when a version is
     * given.
     */
    private void appendApplicationCriteria(List<Constraint> constraints) throws RepositoryException {
        if (applications.isEmpty()) {
            return;
        }

        final List<Constraint> applicationConstraints = Lists.newArrayList();
        for (Application application : applications) {
            applicationConstraints.add(applicationConstraint(application));
        }

        constraints.add(or(applicationConstraints));
    }

    /**
     * Compares the ownerUser property exactly; a blank or null executedBy adds nothing.
     */
    private void appendExecutedByCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(executedBy)) {
            constraints.add(equalConstraint(NodeNames.OWNING_USER, executedBy));
        }
    }

    /**
     * COMPLETED and COMPLETED_AFTER_RETRY both need state DONE and differ only in failureCount,
     * zero versus above zero; any status value not listed in the switch adds no constraint.
     */
    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        switch (status) {
            case COMPLETED:
                constraints.add(queries.and(
                        equalConstraint(NodeNames.STATE, TaskExecutionState.DONE.name()),
                        equalConstraint(NodeNames.FAILURE_COUNT, 0L)));
                break;
            case CANCELLED:
                constraints.add(equalConstraint(NodeNames.STATE, TaskExecutionState.CANCELLED.name()));
                break;
            case COMPLETED_AFTER_RETRY:
                final Constraint stateConstraint = equalConstraint(NodeNames.STATE, TaskExecutionState.DONE.name());
                final Constraint failureConstraint = greaterThanConstraint(NodeNames.FAILURE_COUNT, 0L);
                constraints.add(queries.and(stateConstraint, failureConstraint));
                break;
        }
    }

    /**
     * Dates are widened to whole days and compared with the startDate property, inclusive at both
     * ends; for BETWEEN with a start at 14:30 on one day and an end at 09:00 on another, the range
     * runs from 00:00:00.000 of the first day to 23:59:59.999 of the second. Values not listed add
     * nothing.
     */
    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        switch (dateRangeSearch) {
            case AFTER:
                final DateTime startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);
                constraints.add(greaterThanOrEqualConstraint(NodeNames.START_DATE, startDateAsCal));
                break;
            case BEFORE:
                final DateTime endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);
                constraints.add(lessThanOrEqualConstraint(NodeNames.START_DATE, endDateAsCal));
                break;
            case BETWEEN:
                final DateTime bs = cloneAndSetTimeToStartOfDay(startDate);
                final DateTime be = cloneAndSetTimeToEndOfDay(endDate);
                final Constraint startConstraint = greaterThanOrEqualConstraint(NodeNames.START_DATE, bs);
                final Constraint endConstraint = lessThanOrEqualConstraint(NodeNames.START_DATE, be);
                constraints.add(startConstraint);
                constraints.add(endConstraint);
                break;
        }
    }

    /**
     * Unless dependencies are requested, tasks that have a parentTaskId property are excluded, so
     * only tasks without a parent remain.
     */
    private void appendTaskDependenciesCriteria(List<Constraint> constraints) throws RepositoryException {
        if (!includeDependencies) {
            constraints.add(queries.not(queries.propertyExistence(TASK_SELECTOR_NAME, NodeNames.PARENT_TASK_ID)));
        }
    }

    /**
     * Set by childTasksFor, which also turns on includeDependencies so the exclusion above is not
     * added; the existence check is ANDed with an equality on parentTaskId.
     */
    private void appendChildTaskByUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        if (parentTaskUuid != null) {
            final Constraint existence = queries.propertyExistence(TASK_SELECTOR_NAME, NodeNames.PARENT_TASK_ID);
            final Constraint parentUuid = addConstraint(NodeNames.PARENT_TASK_ID, JCR_OPERATOR_EQUAL_TO, values.createValue(this.parentTaskUuid));
            constraints.add(queries.and(existence, parentUuid));
        }
    }

    /**
     * The string and long overloads differ only in the type of value the literal holds.
     */
    private Constraint equalConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_EQUAL_TO, values.createValue(value));
    }

    private Constraint equalConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_EQUAL_TO, values.createValue(value));
    }

    private Constraint greaterThanConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_GREATER_THAN, values.createValue(value));
    }

    /**
     * The Joda DateTime is converted to a GregorianCalendar so the literal becomes a JCR date
     * value.
     */
    private Constraint greaterThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_GREATER_THAN_OR_EQUAL_TO, values.createValue(value.toGregorianCalendar()));
    }

    private Constraint lessThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO, values.createValue(value.toGregorianCalendar()));
    }

    /**
     * Builds a comparison between a task property and a literal and returns it without adding it
     * to any list; the append methods add the result themselves.
     */
    private Constraint addConstraint(String propName, String op, Value v) throws RepositoryException {
        return queries.comparison(queries.propertyValue(TASK_SELECTOR_NAME, propName), op, queries.literal(v));
    }

    /**
     * An environment's tasks are matched by path under /tasks, with the environment name encoded
     * by EnvironmentId before it is joined to the path.
     */
    private Constraint environmentConstraint(String environment) throws RepositoryException {
        final String path = "/tasks/" + EnvironmentId$.MODULE$.encode(environment);
        return queries.descendantNode(TASK_SELECTOR_NAME, path);
    }

    @SuppressWarnings("unused")
    private Constraint cloudEnvironmentTemplateConstraint(String cloudEnvironmentTemplate) throws RepositoryException {
        return equalConstraint(NodeNames.CLOUD_ENVIRONMENT_TEMPLATE_ID, ConfigurationId$.MODULE$.encode(cloudEnvironmentTemplate));
    }

    /**
     * A null version matches any version of the named application.
     */
    private Constraint applicationConstraint(Application application) throws RepositoryException {
        Constraint constraint = equalConstraint(NodeNames.APPLICATION, application.name);
        if (application.version != null) {
            constraint = queries.and(constraint, equalConstraint(NodeNames.VERSION, application.version));
        }
        return constraint;
    }

    private Constraint taskTypeConstraint(TaskType taskType) throws RepositoryException {
        return equalConstraint(NodeNames.DEPLOYMENT_TYPE, taskType.toString());
    }

    /**
     * Folds the list from the left into nested binary ANDs, so [a, b, c] becomes and(and(a, b),
     * c); a single entry is returned unchanged, and an empty list fails the Checks.checkTrue
     * precondition.
     */
    private Constraint and(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into AND constraint.");
        Constraint andConstraint = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            andConstraint = queries.and(andConstraint, constraints.get(i));
        }
        return andConstraint;
    }

    /**
     * Same left fold as and, giving or(or(a, b), c) for three entries.
     */
    private Constraint or(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into OR constraint.");
        Constraint orConstraint = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            orConstraint = queries.or(orConstraint, constraints.get(i));
        }
        return orConstraint;
    }

    /**
     * Joda DateTime is immutable, so each with call returns a new instance and the caller's date
     * is left unchanged; the time zone of the input is kept.
     */
    private static DateTime cloneAndSetTimeToStartOfDay(DateTime date) {
        return date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    /**
     * Last millisecond of the same day, so BEFORE and BETWEEN include the whole end date.
     */
    private static DateTime cloneAndSetTimeToEndOfDay(DateTime date) {
        return date.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
    }
}
