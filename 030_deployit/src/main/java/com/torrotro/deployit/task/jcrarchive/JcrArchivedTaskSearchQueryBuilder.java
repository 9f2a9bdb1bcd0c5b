/*
 * Builds a JCR query object model query for archived deployment tasks from a copy of the search
 * parameters. buildQuery collects one constraint for each criterion set in the inherited fields
 * and ANDs them together. The result is applied to deployit:task nodes under /tasks. Environment,
 * application and version narrow the search by node path where they nest, and fall back to
 * property comparisons otherwise. Status and date range become comparisons on state, failureCount
 * and startDate.
 */
package com.torrotro.deployit.task.jcrarchive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.Task;

import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

public class JcrArchivedTaskSearchQueryBuilder extends ArchivedTaskSearchParameters {
    private ValueFactory vf;
    /**
     * Taken once from the query manager; every constraint and the final query are built by this
     * factory.
     */
    private QueryObjectModelFactory qf;
    /**
     * Alias for the task selector; every property and path constraint names it, so it must match
     * the selector created in buildQuery.
     */
    static final String TASK_SELECTOR_NAME = "task";

    public JcrArchivedTaskSearchQueryBuilder(QueryManager queryManager, ValueFactory vf, ArchivedTaskSearchParameters archivedTaskSearchParameters) {
        super(archivedTaskSearchParameters);
        this.vf = vf;
        qf = queryManager.getQOMFactory();
    }

    public QueryObjectModel buildQuery() throws RepositoryException {
        List<Constraint> constraints = Lists.newArrayList();

        // The order only sets how the ANDs nest; the environment step always adds a
        // descendant-node constraint, so the list is never empty when it is combined.
        appendTaskUuidCriteria(constraints);
        appendEnvironmentApplicationAndVersionCriteria(constraints);
        appendExecutedByCriteria(constraints);
        appendStatusCriteria(constraints);
        appendDateRangeCriteria(constraints);

        Selector selector = qf.selector("deployit:task", TASK_SELECTOR_NAME);
        return qf.createQuery(selector, createSingleAndConstraint(constraints), null, null);
    }

    private void appendTaskUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(taskUuid)) {
            constraints.add(equalConstraint("$id", taskUuid));
        }
    }

    private boolean isNotBlank(String s) {
        // Null, empty and whitespace-only strings all count as blank, so those criteria are
        // skipped.
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    private void appendEnvironmentApplicationAndVersionCriteria(List<Constraint> constraints) throws RepositoryException {
        // A segment is added only when every outer segment is set: environment "dev", a blank
        // application and version "1.0" give the path /tasks/dev plus a version property
        // comparison.
        StringBuilder pathBuilder = new StringBuilder("/tasks");
        boolean applicationSet = false;
        boolean versionSet = false;
        if(isNotBlank(environment)) {
            pathBuilder.append("/").append(environment);
            if (isNotBlank(application)) {
                applicationSet = true;
                pathBuilder.append("/").append(application);
                if (isNotBlank(version)) {
                    versionSet = true;
                    pathBuilder.append("/").append(version);
                }
            }
        }
        // Values that could not go into the path are compared as properties instead, so a version
        // without an application still filters.
        if(!applicationSet && isNotBlank(application)) {
            constraints.add(equalConstraint("application", application));
        }

        if(!versionSet && isNotBlank(version)) {
            constraints.add(equalConstraint("version", version));
        }

        // Added even when nothing is set, which limits results to descendants of /tasks.
        constraints.add(qf.descendantNode(TASK_SELECTOR_NAME, pathBuilder.toString()));
    }

    private void appendExecutedByCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(executedBy)) {
            constraints.add(equalConstraint("ownerUser", executedBy));
        }
    }

    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        // Switching on a null status throws NullPointerException; statuses not listed add no
        // constraint.
        switch (status) {
            case COMPLETED:
                constraints.add(qf.and(
                        equalConstraint("state", Task.State.DONE.name()),
                        equalConstraint("failureCount", 0L)));
                break;
            case COMPLETED_AFTER_RETRY:
                Constraint done1 = equalConstraint("state", Task.State.DONE.name());
                Constraint failureCount = greaterThanConstraint("failureCount", 0l);
                constraints.add(qf.and(done1, failureCount));
                break;
            case CANCELLED:
                constraints.add(equalConstraint("state", Task.State.CANCELLED.name()));
                break;
        }
    }

    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        // Bounds are inclusive and widened to whole days: for BETWEEN, a start of day 3 at 15:00
        // and an end of day 5 at 09:00 match start dates from day 3 00:00:00.000 through day 5
        // 23:59:59.999.
        switch (dateRangeSearch) {
            case BEFORE:
                Calendar before = cloneAndSetTimeToEndOfDay(endDate);
                constraints.add(lessThanOrEqualConstraint("startDate", before));
                break;
            case AFTER:
                Calendar after = cloneAndSetTimeToStartOfDay(startDate);
                constraints.add(greaterThanOrEqualConstraint("startDate", after));
                break;
            case BETWEEN:
                Calendar betweenAfter = cloneAndSetTimeToStartOfDay(startDate);
                Calendar betweenBefore = cloneAndSetTimeToEndOfDay(endDate);
                Constraint afterConstraint = greaterThanOrEqualConstraint("startDate", betweenAfter);
                Constraint beforeConstraint = lessThanOrEqualConstraint("startDate", betweenBefore);
                constraints.add(afterConstraint);
                constraints.add(beforeConstraint);
                break;
        }
    }

    private Constraint equalConstraint(String propertyName, String propertyValue) throws RepositoryException {
        // The operator strings are the standard JCR query object model operator names; each helper
        // fixes only the operator and the value type.
        return addConstraint(propertyName, "jcr.operator.equal.to", vf.createValue(propertyValue));
    }

    private Constraint greaterThanConstraint(String propertyName, long propertyValue) throws RepositoryException {
        return addConstraint(propertyName, "jcr.operator.greater.than", vf.createValue(propertyValue));
    }

    private Constraint equalConstraint(String propertyName, long propertyValue) throws RepositoryException {
        return addConstraint(propertyName, "jcr.operator.equal.to", vf.createValue(propertyValue));
    }

    private Constraint greaterThanOrEqualConstraint(String name, Calendar value) throws RepositoryException {
        return addConstraint(name, "jcr.operator.greater.than.or.equal.to", vf.createValue(value));
    }

    private Constraint lessThanOrEqualConstraint(String name, Calendar value) throws RepositoryException {
        return addConstraint(name, "jcr.operator.less.than.or.equal.to", vf.createValue(value));
    }

    private Constraint addConstraint(String propertyName, String operator, Value value) throws RepositoryException {
        return qf.comparison(qf.propertyValue(TASK_SELECTOR_NAME, propertyName), operator, qf.literal(value));
    }

    private Constraint createSingleAndConstraint(List<Constraint> constraints) throws RepositoryException {
        // Folds left to right, so [a, b, c] becomes and(and(a, b), c); an empty list would throw
        // IndexOutOfBoundsException.
        Constraint result = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            result = qf.and(result, constraints.get(i));
        }
        return result;
    }

    private Calendar cloneAndSetTimeToStartOfDay(Calendar source) {
        // Cloned so the caller's search parameters keep their original time; the clone keeps the
        // source calendar's time zone.
        Calendar output = (Calendar) source.clone();
        output.set(Calendar.HOUR_OF_DAY, 0);
        output.set(Calendar.MINUTE, 0);
        output.set(Calendar.SECOND, 0);
        output.set(Calendar.MILLISECOND, 0);
        return output;
    }

    private Calendar cloneAndSetTimeToEndOfDay(Calendar source) {
        Calendar output = (Calendar) source.clone();
        output.set(Calendar.HOUR_OF_DAY, 23);
        output.set(Calendar.MINUTE, 59);
        output.set(Calendar.SECOND, 59);
        output.set(Calendar.MILLISECOND, 999);
        return output;
    }
}
