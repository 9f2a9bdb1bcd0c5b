/*
 * Turns the search fields inherited from ArchivedTaskSearchParameters into a JCR query object
 * model over nodes of type deployit:task. buildQuery calls a fixed sequence of append methods,
 * each adding zero or more constraints to one shared list. Within a criterion, several values are
 * OR-ed together, and the resulting criteria are then AND-ed. Every leaf comparison goes through
 * addConstraint, which compares a property of the "task" selector with a literal. Results are
 * sorted ascending on orderBy when it is set.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState2;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.joda.time.DateTime;

/**
 * Responsible for building the various JCR queries to look up archived tasks.
 */
public class JcrArchivedTaskSearchQueryBuilder extends ArchivedTaskSearchParameters {
    /**
     * Creates the typed JCR Values used as comparison literals.
     */
    private final ValueFactory values;
    /**
     * Builds every selector, constraint and ordering object, all of which must refer to the same
     * selector name.
     */
    private final QueryObjectModelFactory queries;


    /**
     * Every propertyValue and descendantNode call uses this name, so it must match the selector
     * created in buildQuery.
     */
    static final String TASK_SELECTOR_NAME = "task";

    /**
     * The superclass receives parameters, and its fields (taskUuid, taskTypes, environments,
     * status and so on) are what the append methods read.
     */
    public JcrArchivedTaskSearchQueryBuilder(QueryManager queryManager, ValueFactory valueFactory, ArchivedTaskSearchParameters parameters) {
        super(parameters);
        this.values = valueFactory;
        this.queries = queryManager.getQOMFactory();
    }

    /**
     * Criteria join in call order. For example, two task types A and B with executedBy "bob" give
     * ((deploymentType=A OR deploymentType=B) AND descendant of /tasks) AND ownerUser=bob.
     */
    public QueryObjectModel buildQuery() throws RepositoryException {
        List<Constraint> constraints = Lists.newArrayList();

        appendTaskUuidCriteria(constraints);
        appendTaskTypeCriteria(constraints);
        appendEnvironmentCriteria(constraints);
        appendApplicationCriteria(constraints);
        appendCloudEnvironmentTemplateCriteria(constraints);
        appendAllCloudEnvironmentTemplatesCriteria(constraints);
        appendExecutedByCriteria(constraints);
        appendStatusCriteria(constraints);
        appendDateRangeCriteria(constraints);

        // A null result here reaches createQuery as "no orderings".
        final Ordering[] ordering = createOrderBy();
        final Selector selector = queries.selector("deployit:task", TASK_SELECTOR_NAME);
        if (constraints.isEmpty()) {
            return this.queries.createQuery(selector, null, ordering, null);
        } else {
            return this.queries.createQuery(selector, and(constraints), ordering, null);
        }
    }

    private Ordering[] createOrderBy() throws RepositoryException {
        if (orderBy != null) {
            // Only one ascending ordering is built, on the property named by orderBy.
            final Ordering[] ordering = {this.queries.ascending(this.queries.propertyValue(TASK_SELECTOR_NAME, orderBy))};
            return ordering;
        }
        return null;
    }

    private void appendTaskUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        // A null, empty or whitespace-only taskUuid adds no constraint.
        if (isNotBlank(taskUuid)) {
            constraints.add(equalConstraint("$id", taskUuid));
        }
    }

    private static boolean isNotBlank(String s) {
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    private void appendTaskTypeCriteria(List<Constraint> constraints) throws RepositoryException {
        // taskTypes must be non-null, because isEmpty is called on it directly.
        if (taskTypes.isEmpty()) {
            return;
        }

        List<Constraint> taskTypeConstraints = Lists.newArrayList();
        for (TaskType tt : taskTypes) {
            // Each type is matched by its toString value against deploymentType.
            taskTypeConstraints.add(taskTypeConstraint(tt));
        }

        constraints.add(or(taskTypeConstraints));
    }

    private void appendEnvironmentCriteria(List<Constraint> constraints) throws RepositoryException {
        // With no environments given, the search is still limited to nodes below /tasks. Either
        // branch adds exactly one constraint.
        if (environments.isEmpty()) {
            constraints.add(this.queries.descendantNode(TASK_SELECTOR_NAME, "/tasks"));
        } else {
            List<Constraint> environmentConstraints = Lists.newArrayList();
            for (String environment : environments) {
                // Each environment becomes a path under /tasks, built with
                // JcrTaskArchive.encodeEnvironmentId, so the encoding must match how tasks are
                // stored.
                environmentConstraints.add(environmentConstraint(environment));
            }
            constraints.add(or(environmentConstraints));
        }
    }

    private void appendCloudEnvironmentTemplateCriteria(List<Constraint> constraints) throws RepositoryException {
        if (cloudEnvironmentTemplates.isEmpty()) {
            return;
        }

        List<Constraint> cloudEnvironmentTemplateConstraints = Lists.newArrayList();
        for (String cet : cloudEnvironmentTemplates) {
            // Template ids are encoded with JcrTaskArchive.encodeConfigurationId before
            // comparison, because the stored property holds the encoded form.
            cloudEnvironmentTemplateConstraints.add(cloudEnvironmentTemplateConstraint(cet));
        }

        constraints.add(or(cloudEnvironmentTemplateConstraints));
    }

    private void appendAllCloudEnvironmentTemplatesCriteria(List<Constraint> constraints) throws RepositoryException {
        if (!allCloudEnvironmentTemplates) {
            return;
        }
        // This only requires that a template id exists. If specific templates were also given,
        // both constraints apply and are AND-ed.
        constraints.add(this.queries.propertyExistence(TASK_SELECTOR_NAME, "cloudEnvironmentTemplateId"));
    }

    private void appendApplicationCriteria(List<Constraint> constraints) throws RepositoryException {
        if (applications.isEmpty()) {
            return;
        }

        List<Constraint> applicationConstraints = Lists.newArrayList();
        for (Application application : applications) {
            // Each application matches on name, and also on version when the version is non-null.
            // The per-application constraints are OR-ed.
            applicationConstraints.add(applicationConstraint(application));
        }

        constraints.add(or(applicationConstraints));
    }

    private void appendExecutedByCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(executedBy)) {
            constraints.add(equalConstraint("ownerUser", executedBy));
        }
    }

    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        // status must be non-null, since switching on a null enum throws NullPointerException. Any
        // status not listed here adds no constraint.
        switch (status) {
            case COMPLETED:
                // A plain completion means state DONE with failureCount exactly 0.
                // COMPLETED_AFTER_RETRY is the same state with failureCount above 0.
                constraints.add(this.queries.and(equalConstraint("state", TaskExecutionState2.DONE.name()), equalConstraint("failureCount", 0L)));
                break;
            case CANCELLED:
                constraints.add(equalConstraint("state", TaskExecutionState2.CANCELLED.name()));
                break;
            case COMPLETED_AFTER_RETRY:
                Constraint stateConstraint = equalConstraint("state", TaskExecutionState2.DONE.name());
                Constraint failureConstraint = greaterThanConstraint("failureCount", 0L);
                constraints.add(this.queries.and(stateConstraint, failureConstraint));
        }
    }

    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        // Dates are widened to whole days. A startDate at 14:30 becomes 00:00:00.000, and an
        // endDate becomes 23:59:59.999 of its own day. All cases compare against the task's
        // startDate property. Any other range mode adds nothing.
        switch (dateRangeSearch) {
            case AFTER:
                DateTime startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);
                constraints.add(greaterThanOrEqualConstraint("startDate", startDateAsCal));
                break;
            case BEFORE:
                DateTime endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);
                constraints.add(lessThanOrEqualConstraint("startDate", endDateAsCal));
                break;
            case BETWEEN:
                DateTime betweenStartDate = cloneAndSetTimeToStartOfDay(startDate);
                DateTime betweenEndDate = cloneAndSetTimeToEndOfDay(endDate);

                // BETWEEN adds two separate constraints, which buildQuery AND-ed together.
                constraints.add(greaterThanOrEqualConstraint("startDate", betweenStartDate));
                constraints.add(lessThanOrEqualConstraint("startDate", betweenEndDate));
        }
    }

    private Constraint notEqualConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.not.equal.to", values.createValue(value));
    }

    private Constraint equalConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    /**
     * The long overload creates a numeric value, so failureCount is compared as a number rather
     * than as text.
     */
    private Constraint equalConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    private Constraint greaterThanConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.greater.than", values.createValue(value));
    }

    private Constraint greaterThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        // The DateTime is converted to a GregorianCalendar, so the literal becomes a date value
        // that keeps the DateTime's time zone.
        return addConstraint(propName, "jcr.operator.greater.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    private Constraint lessThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.less.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    /**
     * Despite its name, this only builds a comparison and does not add it to any list. The
     * operator strings are the standard JCR query object model operator constants.
     */
    private Constraint addConstraint(String propName, String operator, Value value) throws RepositoryException {
        return this.queries.comparison(
                this.queries.propertyValue(TASK_SELECTOR_NAME, propName),
                operator,
                this.queries.literal(value));
    }

    private Constraint environmentConstraint(String environment) throws InvalidQueryException, RepositoryException {
        String path = "/tasks/" + JcrTaskArchive.encodeEnvironmentId(environment);
        // descendantNode matches nodes anywhere below the encoded environment path.
        return this.queries.descendantNode(TASK_SELECTOR_NAME, path);
    }

    private Constraint cloudEnvironmentTemplateConstraint(String cloudEnvironmentTemplate) throws RepositoryException {
        return equalConstraint("cloudEnvironmentTemplateId", JcrTaskArchive.encodeConfigurationId(cloudEnvironmentTemplate));
    }

    private Constraint applicationConstraint(Application application) throws RepositoryException {
        Constraint c = equalConstraint("application", application.name);
        // A null version matches every version of the named application.
        if (application.version != null) {
            c = this.queries.and(c, equalConstraint("version", application.version));
        }
        return c;
    }

    private Constraint taskTypeConstraint(TaskType taskType) throws RepositoryException {
        Constraint c = equalConstraint("deploymentType", taskType.toString());
        return c;
    }

    /**
     * Folds the list from the left, so [a, b, c] becomes and(and(a, b), c). A single element is
     * returned as is, and an empty list is refused through Checks.checkTrue.
     */
    private Constraint and(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into AND constraint.");
        Constraint c = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            c = this.queries.and(c, constraints.get(i));
        }
        return c;
    }

    /**
     * Uses the same left fold as and, so [a, b, c] becomes or(or(a, b), c).
     */
    private Constraint or(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into OR constraint.");
        Constraint c = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            c = this.queries.or(c, constraints.get(i));
        }
        return c;
    }

    /**
     * Joda DateTime is immutable, so each with-call returns a new instance; the argument is left
     * unchanged and keeps its time zone.
     */
    private static DateTime cloneAndSetTimeToStartOfDay(DateTime date) {
        return date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    private static DateTime cloneAndSetTimeToEndOfDay(DateTime date) {
        // Setting the end to millisecond 999 lets the inclusive less-than-or-equal comparison
        // cover the whole final day.
        return date.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
    }
}
