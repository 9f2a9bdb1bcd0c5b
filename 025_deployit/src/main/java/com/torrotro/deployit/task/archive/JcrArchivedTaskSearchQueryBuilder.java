/*
 * Translates the inherited archived-task search fields into a JCR query object model over nodes of
 * type deployit:task. buildQuery runs a fixed sequence of append steps; each inspects one group of
 * search fields and adds zero or more constraints to a shared list. Multi-valued filters such as
 * task types, environments, cloud environment templates and applications are first OR-ed among
 * their own values. The collected list is then folded into a single AND constraint, and an
 * optional ascending ordering is attached. Every literal is built through the ValueFactory, and
 * every operand refers to the selector named by TASK_SELECTOR_NAME.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.joda.time.DateTime;

import static com.google.common.collect.Lists.newArrayList;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN_OR_EQUAL_TO;
import static javax.jcr.query.qom.QueryObjectModelConstants.JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO;

/**
 * Builds a JCR query from the specified search parameters.
 */
public class JcrArchivedTaskSearchQueryBuilder extends ArchivedTaskSearchParameters {

    /**
     * Turns Java strings, longs and calendars into JCR Value objects, which are then wrapped as
     * query literals.
     */
    private final ValueFactory values;
    /**
     * Obtained from the QueryManager passed to the constructor; creates all selectors,
     * constraints, orderings and the final query.
     */
    private final QueryObjectModelFactory queries;

    /**
     * Alias of the deployit:task selector; every property, node-name and descendant constraint
     * must use this same name to refer to that selector.
     */
    static final String TASK_SELECTOR_NAME = "task";

    /**
     * The search fields read by the append methods, such as taskUuid, environments and status,
     * come from the superclass constructor given the parameters object.
     */
    public JcrArchivedTaskSearchQueryBuilder(QueryManager queryManager, ValueFactory valueFactory, ArchivedTaskSearchParameters parameters) {
        super(parameters);
        this.values = valueFactory;
        this.queries = queryManager.getQOMFactory();
    }

    /**
     * Build a query from the specified search parameters.
     *
     * @return QueryObjectModel representing the query.
     * @see JcrArchivedTaskSearchQueryBuilder
     * @see ArchivedTaskSearchParameters
     */
    public QueryObjectModel buildQuery() throws RepositoryException {
        // Each append step may add to this list; since and() folds from the left, the call order
        // below only changes how the AND tree is nested, not which tasks match.
        List<Constraint> constraints = newArrayList();

        appendTaskUuidCriteria(constraints);
        appendTaskTypeCriteria(constraints);
        appendEnvironmentCriteria(constraints);
        appendApplicationCriteria(constraints);
		appendCloudEnvironmentTemplateCriteria(constraints);
        appendAllCloudEnvironmentTemplatesCriteria(constraints);
        appendExecutedByCriteria(constraints);
        appendStatusCriteria(constraints);
        appendDateRangeCriteria(constraints);
        appendTaskDependenciesCriteria(constraints);
        appendChildTaskByUuidCriteria(constraints);

        // A null array means the query is created without an ordering.
        Ordering[] ordering = createOrderBy();
        Selector selector = queries.selector("deployit:task", TASK_SELECTOR_NAME);
        if (constraints.isEmpty()) {
            // With no constraints, null is passed as the constraint, so the query is not filtered.
            return queries.createQuery(selector, null, ordering, null);
        } else {
            return queries.createQuery(selector, and(constraints), ordering, null);
        }
    }

    private Ordering[] createOrderBy() throws RepositoryException {
        // Only a single property is supported, always ascending; for example, orderBy "startDate"
        // sorts on task.startDate from oldest to newest.
        if (orderBy != null) {
            return new Ordering[]{queries.ascending(queries.propertyValue(TASK_SELECTOR_NAME, orderBy))};
        } else {
            return null;
        }
    }

    private void appendTaskUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(taskUuid)) {
            Literal literal = queries.literal(values.createValue(taskUuid));
            // The UUID is compared with the node name of the task, not with a property.
            constraints.add(queries.comparison(queries.nodeName(TASK_SELECTOR_NAME), JCR_OPERATOR_EQUAL_TO, literal));
        }
    }

    /**
     * Returns false for null, "" and whitespace such as "  ", so such values add no filter.
     */
    private static boolean isNotBlank(String s) {
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    private void appendTaskTypeCriteria(List<Constraint> constraints) throws RepositoryException {
        if (taskTypes.isEmpty()) {
            return;
        }

        List<Constraint> taskTypeConstraints = newArrayList();
        for (TaskType tt : taskTypes) {
            taskTypeConstraints.add(taskTypeConstraint(tt));
        }
        // Types are combined with OR: types A and B give deploymentType = A OR deploymentType = B.
        constraints.add(or(taskTypeConstraints));
    }

    private void appendEnvironmentCriteria(List<Constraint> constraints) throws RepositoryException {
        // With no environment filter, results are still limited to nodes below /tasks.
        if (environments.isEmpty()) {
            constraints.add(queries.descendantNode(TASK_SELECTOR_NAME, "/tasks"));
            return;
        }

        List<Constraint> environmentConstraints = newArrayList();
        for (String environment : environments) {
            // Each environment becomes a subtree test, and a task matches if it lies under any of
            // them.
            environmentConstraints.add(environmentConstraint(environment));
        }
        constraints.add(or(environmentConstraints));
    }

    private void appendCloudEnvironmentTemplateCriteria(List<Constraint> constraints) throws RepositoryException {
        if (cloudEnvironmentTemplates.isEmpty()) {
            return;
        }

        final List<Constraint> cloudEnvironmentTemplateConstraints = Lists.newArrayList();
        for (String cet : cloudEnvironmentTemplates) {
            cloudEnvironmentTemplateConstraints.add(cloudEnvironmentTemplateConstraint(cet));
        }
        constraints.add(or(cloudEnvironmentTemplateConstraints));
    }

    private void appendAllCloudEnvironmentTemplatesCriteria(List<Constraint> constraints) throws RepositoryException {
        if (!allCloudEnvironmentTemplates) {
            return;
        }

        // Keeps only tasks that have a cloudEnvironmentTemplateId property, whatever its value.
        constraints.add(queries.propertyExistence(TASK_SELECTOR_NAME, NodeNames.CLOUD_ENVIRONMENT_TEMPLATE_ID));
    }

    private void appendApplicationCriteria(List<Constraint> constraints) throws RepositoryException {
        if (applications.isEmpty()) {
            return;
        }

        List<Constraint> applicationConstraints = newArrayList();
        for (Application application : applications) {
            applicationConstraints.add(applicationConstraint(application));
        }
        constraints.add(or(applicationConstraints));
    }

    private void appendExecutedByCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(executedBy)) {
            // Exact match against the owning user property; whitespace is not trimmed from the
            // value.
            constraints.add(equalConstraint(NodeNames.OWNING_USER, executedBy));
        }
    }

    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        // COMPLETED means state DONE with failureCount 0; COMPLETED_AFTER_RETRY means state DONE
        // with failureCount above 0. Status values not listed here add no constraint.
        switch (status) {
            case COMPLETED:
                constraints.add(queries.and(
                        equalConstraint(NodeNames.STATE, TaskExecutionState.DONE.name()),
                        equalConstraint(NodeNames.FAILURE_COUNT, 0L)
                ));
                break;
            case COMPLETED_AFTER_RETRY:
                Constraint stateConstraint = equalConstraint(NodeNames.STATE, TaskExecutionState.DONE.name());
                Constraint failureConstraint = greaterThanConstraint(NodeNames.FAILURE_COUNT, 0L);
                constraints.add(queries.and(stateConstraint, failureConstraint));
                break;
            case CANCELLED:
                constraints.add(equalConstraint(NodeNames.STATE, TaskExecutionState.CANCELLED.name()));
                break;
        }
    }

    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        // Every variant filters on startDate; the completion date is not consulted. Values not
        // listed here add no constraint.
        switch (dateRangeSearch) {
            case AFTER:
                // The bound is widened to the first millisecond of its day, so the whole start day
                // is included.
                DateTime startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);

                constraints.add(greaterThanOrEqualConstraint(NodeNames.START_DATE, startDateAsCal));
                break;
            case BEFORE:
                // The bound is widened to the last millisecond of its day, 23:59:59.999, so tasks
                // started at any time on that day still match.
                DateTime endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);

                constraints.add(lessThanOrEqualConstraint(NodeNames.START_DATE, endDateAsCal));
                break;
            case BETWEEN:
                DateTime betweenStartDate = cloneAndSetTimeToStartOfDay(startDate);
                DateTime betweenEndDate = cloneAndSetTimeToEndOfDay(endDate);

                Constraint startConstraint = greaterThanOrEqualConstraint(NodeNames.START_DATE, betweenStartDate);
                Constraint endConstraint = lessThanOrEqualConstraint(NodeNames.START_DATE, betweenEndDate);

                // The two bounds are added as separate constraints; buildQuery ANDs them with the
                // rest.
                constraints.add(startConstraint);
                constraints.add(endConstraint);
                break;
        }
    }

    private void appendTaskDependenciesCriteria(List<Constraint> constraints) throws RepositoryException {
        // Unless dependencies are requested, any task carrying a parentTaskId property is
        // excluded.
        if (!includeDependencies) {
            constraints.add(queries.not(queries.propertyExistence(TASK_SELECTOR_NAME, NodeNames.PARENT_TASK_ID)));
        }
    }

    private void appendChildTaskByUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        if (parentTaskUuid != null) {
            Constraint existence = queries.propertyExistence(TASK_SELECTOR_NAME, NodeNames.PARENT_TASK_ID);
            // Matches tasks whose parentTaskId equals the given UUID string; the existence test
            // requires the property to be present.
            Constraint parentUuid = addConstraint(NodeNames.PARENT_TASK_ID, JCR_OPERATOR_EQUAL_TO, values.createValue(parentTaskUuid));
            constraints.add(queries.and(existence, parentUuid));
        }
    }

    private Constraint equalConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_EQUAL_TO, values.createValue(value));
    }

    private Constraint equalConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_EQUAL_TO, values.createValue(value));
    }

    private Constraint greaterThanConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_GREATER_THAN, values.createValue(value));
    }

    private Constraint greaterThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_GREATER_THAN_OR_EQUAL_TO, values.createValue(value.toGregorianCalendar()));
    }

    private Constraint lessThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO, values.createValue(value.toGregorianCalendar()));
    }

    /**
     * Shared by all typed comparison helpers: compares the named property of the task selector
     * with the literal using the JCR operator op.
     */
    private Constraint addConstraint(String propName, String op, Value v) throws RepositoryException {
        return queries.comparison(queries.propertyValue(TASK_SELECTOR_NAME, propName), op, queries.literal(v));
    }

    private Constraint environmentConstraint(String environment) throws RepositoryException {
        // The environment name is encoded before being used as a path segment below /tasks.
        String path = "/tasks/" + EnvironmentId$.MODULE$.encode(environment);
        return queries.descendantNode(TASK_SELECTOR_NAME, path);
    }

    private Constraint cloudEnvironmentTemplateConstraint(String cloudEnvironmentTemplate) throws RepositoryException {
        // The template name is encoded before being compared with the stored template id.
        return equalConstraint(NodeNames.CLOUD_ENVIRONMENT_TEMPLATE_ID, ConfigurationId$.MODULE$.encode(cloudEnvironmentTemplate));
    }

    private Constraint applicationConstraint(Application application) throws RepositoryException {
        // The name always has to match; the version is added only when one is given.
        Constraint constraint = equalConstraint(NodeNames.APPLICATION, application.name);

        if (application.version != null) {
            constraint = queries.and(constraint, equalConstraint(NodeNames.VERSION, application.version));
        }

        // For name "app" and version "1.0" this yields (application = app AND version = 1.0) OR
        // (packageDependencyNames = app AND packageDependencyNamesAndVersions = app/1.0).
        if (includeMainIfDependencyMatches) {
            Constraint depConstraint = equalConstraint(NodeNames.PACKAGE_DEPENDENCY_NAMES, application.name);

            if (application.version != null) {
                depConstraint = queries.and(depConstraint, equalConstraint(NodeNames.PACKAGE_DEPENDENCY_NAMES_AND_VERSIONS, application.name + "/" + application.version));
            }

            return queries.or(constraint, depConstraint);
        } else {
            return constraint;
        }
    }

    private Constraint taskTypeConstraint(TaskType taskType) throws RepositoryException {
        return equalConstraint(NodeNames.DEPLOYMENT_TYPE, taskType.toString());
    }

    private Constraint and(List<Constraint> constraints) throws RepositoryException {
        // Callers must pass at least one constraint; the check fails on an empty list.
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into AND constraint.");
    	
        // Folds from the left: [a, b, c] becomes and(and(a, b), c); a single element is returned
        // as it is.
        Constraint andConstraint = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            andConstraint = queries.and(andConstraint, constraints.get(i));
        }
        return andConstraint;
    }

    private Constraint or(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into OR constraint.");

        // Same left fold as and(): [a, b, c] becomes or(or(a, b), c).
        Constraint orConstraint = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            orConstraint = queries.or(orConstraint, constraints.get(i));
        }
        return orConstraint;
    }

    private static DateTime cloneAndSetTimeToStartOfDay(DateTime date) {
        // DateTime is immutable, so each with-call returns a new instance. A time of 14:30:15.250
        // becomes 00:00:00.000 on the same day, in the date's own time zone.
        return date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    private static DateTime cloneAndSetTimeToEndOfDay(DateTime date) {
        // A time of 14:30:15.250 becomes 23:59:59.999 on the same day, keeping its time zone.
        return date.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
    }
}
