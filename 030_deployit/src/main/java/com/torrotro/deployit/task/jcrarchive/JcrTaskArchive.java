/*
 * Stores deployment tasks in a JCR repository and reads them back by relative path, by unique id,
 * or through queries built from search parameters. Archiving checks that the environment,
 * application name and version are set, builds a tasks/environment/application/version/taskId node
 * chain, writes the task properties plus one child node per step named step1 to stepN, and saves
 * the session. Reading recognizes a task node by the deployit:task mixin, maps its properties back
 * into a DeploymentTaskInfo, and optionally loads steps by counting up to the stored nrOfSteps.
 * Searches feed each result row's "task" node to a TaskCallback, a list collector or a GroupBy,
 * and every repository access runs inside a JcrTemplate callback that supplies the Session.
 */
package com.torrotro.deployit.task.jcrarchive;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.task.TaskStepInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTaskArchive implements TaskArchive {

    /**
     * Property names shared by the write mapping and the read mapping; STATE, START_DATE,
     * COMPLETION_DATE and FAILURE_COUNT appear on both task and step nodes, so renaming one
     * changes both levels.
     */
    static final String STATE = "state";
    static final String START_DATE = "startDate";
    static final String COMPLETION_DATE = "completionDate";
    static final String LAST_MODIFICATION_DATE = "lastModificationDate";
    static final String NR_OF_STEPS = "nrOfSteps";
    static final String CURRENT_STEP_NR = "currentStepNr";
    static final String OWNING_USER = "ownerUser";
    static final String FAILURE_COUNT = "failureCount";
    static final String LOG = "log";
    static final String DESCRIPTION = "description";
    static final String APPLICATION = "application";
    static final String VERSION = "version";
    static final String ENVIRONMENT = "environment";

    /**
     * Holds the enum name(), which the read side turns back with DeploymentType.valueOf.
     */
    static final String DEPLOYMENT_TYPE = "deploymentType";

    /**
     * Sole route to the repository; each method below hands it a callback that receives the
     * Session.
     */
    private final JcrTemplate jcrTemplate;

    @Autowired
    public JcrTaskArchive(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }


    /**
     * Validation runs before any repository work, so a task lacking one of the three path
     * components fails with IllegalStateException and nothing is written.
     */
    @Override
    public void archiveTask(final DeploymentTask task) {
        checkAllMandatoryAttributesArePresentInDeploymentTask(task);
        saveDeploymentTask(task);
    }

    /**
     * Null and empty strings are both rejected because these three values become node names in the
     * storage path.
     */
    private void checkAllMandatoryAttributesArePresentInDeploymentTask(DeploymentTask task) {
        Preconditions.checkState(!Strings.nullToEmpty(task.getApplicationName()).isEmpty(), "applicationName in deployment task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(task.getApplicationVersion()).isEmpty(), "applicationVersion in deployment task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(task.getEnvironment()).isEmpty(), "environment in deployment task must be set");
    }

    /**
     * The callback returns null because no result is needed; session.save() comes last, so if
     * creating or mapping the nodes throws, the save is never reached.
     */
    private void saveDeploymentTask(final DeploymentTask task) {
        jcrTemplate.execute(new JcrCallback<String>() {
            public String doInJcr(Session session) throws IOException, RepositoryException {
                Node taskNode = createJcrTaskNodeAndAssociatedParentNodes(task, getTasksRootNode(session));
                mapDeploymentTaskToJcrNode(task, taskNode);
                session.save();
                return null;
            }
        });
    }

    /**
     * Example: environment "Prod", application "Shop", version "1.0" and id "t1" give
     * tasks/Prod/Shop/1.0/t1; the deployit:task mixin is what the read side checks to accept a
     * node as a task.
     */
    private Node createJcrTaskNodeAndAssociatedParentNodes(DeploymentTask task, Node tasksNode) throws RepositoryException {
        Node environmentNode = createNodeIfDoesNotExist(tasksNode, task.getEnvironment());
        Node applicationNode = createNodeIfDoesNotExist(environmentNode, task.getApplicationName());
        Node versionNode = createNodeIfDoesNotExist(applicationNode, task.getApplicationVersion());
        Node taskNode = versionNode.addNode(task.getId());
        taskNode.addMixin("deployit:task");
        return taskNode;
    }

    /**
     * Reuses an existing child or adds one, so tasks of the same environment, application and
     * version share their parent nodes.
     */
    private Node createNodeIfDoesNotExist(Node tasksNode, String nodeName) throws RepositoryException {
        if (tasksNode.hasNode(nodeName)) {
            return tasksNode.getNode(nodeName);
        }
        return tasksNode.addNode(nodeName);
    }

    /**
     * The id is stored in $id as well as in the node name because queries read ids from that
     * property; step nodes are named from 1 upward, and the reader rebuilds them from nrOfSteps,
     * e.g. 3 steps give step1, step2, step3 fetched with getStep(1) to getStep(3).
     */
    private void mapDeploymentTaskToJcrNode(DeploymentTask task, Node taskNode) throws IOException, RepositoryException {
        taskNode.setProperty("$id", task.getId());
        taskNode.setProperty(STATE, task.getState().name());
        taskNode.setProperty(START_DATE, task.getStartDate());
        taskNode.setProperty(COMPLETION_DATE, task.getCompletionDate());
        taskNode.setProperty(CURRENT_STEP_NR, task.getCurrentStepNr());
        taskNode.setProperty(NR_OF_STEPS, task.getNrOfSteps());
        taskNode.setProperty(OWNING_USER, task.getOwner());
        taskNode.setProperty(APPLICATION, task.getApplicationName());
        taskNode.setProperty(VERSION, task.getApplicationVersion());
        taskNode.setProperty(ENVIRONMENT, task.getEnvironment());
        taskNode.setProperty(FAILURE_COUNT, task.getFailureCount());
        taskNode.setProperty(DEPLOYMENT_TYPE, task.getDeploymentType().name());
        for (int i = 1; i <= task.getNrOfSteps(); i++) {
            TaskStep taskStep = task.getStep(i);
            Node stepNode = taskNode.addNode("step" + i);

            stepNode.setProperty(DESCRIPTION, taskStep.getDescription());
            stepNode.setProperty(LAST_MODIFICATION_DATE, taskStep.getLastModificationDate());
            stepNode.setProperty(STATE, taskStep.getState().name());
            stepNode.setProperty(START_DATE, taskStep.getStartDate());
            stepNode.setProperty(COMPLETION_DATE, taskStep.getCompletionDate());
            stepNode.setProperty(FAILURE_COUNT, taskStep.getFailureCount());
            stepNode.setProperty(LOG, taskStep.getLog());
        }

    }

    /**
     * An id with at least three slashes is read as a path under the tasks root, e.g.
     * "Prod/Shop/1.0/t1"; "t1" has none and is looked up by unique id through a query.
     */
    @Override
    public DeploymentTaskInfo getTask(String id) {
        if (qualifiedTaskIdPattern.matcher(id).matches()) {
            return getTaskUsingFullyQualifiedPath(id);
        } else {
            return getTaskUsingUuid(id);
        }
    }

    /**
     * A missing path surfaces as PathNotFoundException and becomes NotFoundException; a node found
     * there without the task mixin maps to null and is also reported as NotFoundException, before
     * any steps are loaded.
     */
    private DeploymentTaskInfo getTaskUsingFullyQualifiedPath(final String fullyQualifiedPath) {
        return jcrTemplate.execute(new JcrCallback<DeploymentTaskInfo>() {
            public DeploymentTaskInfo doInJcr(Session session) throws IOException, RepositoryException {
                try {
                    Node tasksNode = getTasksRootNode(session);
                    Node taskNode = tasksNode.getNode(fullyQualifiedPath);
                    final DeploymentTaskInfo task = mapJcrTaskNodeToDeploymentTaskWithoutLoadingSteps(taskNode);
                    if (task == null) {
                        throw new NotFoundException("Cannot load task " + fullyQualifiedPath + " because that object with that id is not a task");
                    }
                    task.setSteps(loadTaskStepInfosForJcrTaskNode(taskNode));
                    return task;
                } catch (PathNotFoundException pnfe) {
                    throw new NotFoundException("Cannot load task " + fullyQualifiedPath + ": " + pnfe.toString(), pnfe);
                }
            }
        });
    }

    /**
     * Runs a full search with steps loaded; exactly one match is returned, while zero or several
     * matches raise NotFoundException, the latter listing the matching tasks in the message.
     */
    private DeploymentTaskInfo getTaskUsingUuid(String id) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        parameters.withUniqueId(id);
        final Collection<DeploymentTaskInfo> tasks = searchTasks(parameters);
        if (tasks.size() == 1) {
            return tasks.iterator().next();
        } else if (tasks.isEmpty()) {
            throw new NotFoundException("Cannot load task " + id);
        } else {
            throw new NotFoundException("Cannot load task " + id + " because there are multiple tasks with same id. " + tasks);
        }
    }

    /**
     * Returns null for nodes lacking the mixin so callers can reject them; the mandatory reads
     * throw when a property is absent, valueOf throws IllegalArgumentException for an unknown enum
     * name, and steps are left for loadTaskStepInfosForJcrTaskNode to add.
     */
    private DeploymentTaskInfo mapJcrTaskNodeToDeploymentTaskWithoutLoadingSteps(Node tasksNode) throws RepositoryException {
        if (!tasksNode.isNodeType("deployit:task")) {
            return null;
        }

        DeploymentTaskInfo task = new DeploymentTaskInfo();

        task.setId(getPropertyFromJcrNode(tasksNode, "$id"));
        task.setEnvironment(getPropertyFromJcrNode(tasksNode, ENVIRONMENT));
        task.setApplicationName(getPropertyFromJcrNode(tasksNode, APPLICATION));
        task.setApplicationVersion(getPropertyFromJcrNode(tasksNode, VERSION));
        task.setState(Task.State.valueOf(getPropertyFromJcrNode(tasksNode, STATE)));
        task.setDeploymentType(DeploymentTask.DeploymentType.valueOf(getPropertyFromJcrNode(tasksNode, DEPLOYMENT_TYPE)));
        task.setStartDate(getOptionalDatePropertyFromJcrNode(tasksNode, START_DATE));
        task.setCompletionDate(getOptionalDatePropertyFromJcrNode(tasksNode, COMPLETION_DATE));
        task.setOwner(getOptionalPropertyFromJcrNode(tasksNode, OWNING_USER));
        task.setCurrentStepNr(getIntegerPropertyFromJcrNode(tasksNode, CURRENT_STEP_NR));
        task.setFailureCount(getIntegerPropertyFromJcrNode(tasksNode, FAILURE_COUNT));
        return task;
    }

    /**
     * Mandatory read: Node.getProperty throws PathNotFoundException, a RepositoryException, when
     * the property is absent.
     */
    private String getPropertyFromJcrNode(Node task, String propertyName) throws RepositoryException {
        Property p = task.getProperty(propertyName);
        return p.getString();
    }

    /**
     * Reads a JCR long and narrows it with a cast, which keeps only the low 32 bits of the stored
     * value.
     */
    private int getIntegerPropertyFromJcrNode(Node task, String propertyName) throws RepositoryException {
        Property p = task.getProperty(propertyName);
        return (int) p.getLong();
    }

    /**
     * Returns null when the property is absent, so a task or step whose date was never set still
     * maps.
     */
    private Calendar getOptionalDatePropertyFromJcrNode(Node task, String propertyName) throws RepositoryException {
        if (task.hasProperty(propertyName)) {
            Property p = task.getProperty(propertyName);
            return p.getDate();
        } else {
            return null;
        }
    }


    /**
     * Same absent-means-null rule for strings; used only for the owner.
     */
    private String getOptionalPropertyFromJcrNode(Node task, String propertyName) throws RepositoryException {
        if (task.hasProperty(propertyName)) {
            Property p = task.getProperty(propertyName);
            return p.getString();
        } else {
            return null;
        }

    }

    /**
     * Fetches step1 to stepN in order; a stored count of zero yields an empty list, and a missing
     * step node makes getNode throw and fails the whole load.
     */
    private List<TaskStepInfo> loadTaskStepInfosForJcrTaskNode(Node taskNode) throws RepositoryException {
        int nrOfSteps = getIntegerPropertyFromJcrNode(taskNode, NR_OF_STEPS);
        List<TaskStepInfo> result = Lists.newArrayList();
        for (int i = 1; i <= nrOfSteps; i++) {
            result.add(mapJcrStepNodeToTaskStepInfo(taskNode.getNode("step" + i)));
        }
        return result;
    }

    /**
     * Description, state, log and failure count are mandatory reads, while the three dates may be
     * absent and map to null.
     */
    private TaskStepInfo mapJcrStepNodeToTaskStepInfo(Node stepNode) throws RepositoryException {
        String description = getPropertyFromJcrNode(stepNode, DESCRIPTION);
        TaskStepInfo.StepState state = TaskStepInfo.StepState.valueOf(getPropertyFromJcrNode(stepNode, STATE));
        Calendar startDate = getOptionalDatePropertyFromJcrNode(stepNode, START_DATE);
        Calendar completionDate = getOptionalDatePropertyFromJcrNode(stepNode, COMPLETION_DATE);
        Calendar lastModificationDate = getOptionalDatePropertyFromJcrNode(stepNode, LAST_MODIFICATION_DATE);
        String log = getPropertyFromJcrNode(stepNode, LOG);
        int failureCount = getIntegerPropertyFromJcrNode(stepNode, FAILURE_COUNT);
        return new TaskStepInfo(description, state, startDate, completionDate, lastModificationDate, log, failureCount);
    }

    /**
     * All archived tasks live under the root's "tasks" child; getNode throws if it is absent, and
     * nothing here creates it.
     */
    private Node getTasksRootNode(Session jcrSession) throws RepositoryException {
        return jcrSession.getRootNode().getNode("tasks");
    }

    /**
     * Loads full step lists for every match.
     */
    @Override
    public Collection<DeploymentTaskInfo> searchTasks(ArchivedTaskSearchParameters parameters) {
        return searchTasks(parameters, true);
    }

    /**
     * Maps only task-level properties, leaving steps unset.
     */
    @Override
    public Collection<DeploymentTaskInfo> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters) {
        return searchTasks(parameters, false);
    }


    /**
     * Collects the mapped tasks into a list inside one session, reusing the callback-based mapping
     * with an appending callback.
     */
    private List<DeploymentTaskInfo> searchTasks(final ArchivedTaskSearchParameters params, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<List<DeploymentTaskInfo>>() {
            @Override
            public List<DeploymentTaskInfo> doInJcr(Session session) throws IOException, RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, params);
                final List<DeploymentTaskInfo> tasks = Lists.newArrayList();
                mapQueryResultToDeploymentTasks(queryResult, loadSteps, new TaskCallback() {
                    @Override
                    public void doWithTask(DeploymentTaskInfo task) {
                        tasks.add(task);
                    }
                });
                return tasks;
            }
        });

    }

    /**
     * The callback runs inside the template's session, once per readable row, before this method
     * returns.
     */
    @Override
    public void searchTasks(ArchivedTaskSearchParameters parameters, TaskCallback callback) {
        searchTasks(parameters, callback, true);
    }

    @Override
    public void searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters, TaskCallback callback) {
        searchTasks(parameters, callback, false);
    }


    /**
     * Returns the template's result, which is always null since the callback returns nothing.
     */
    private Object searchTasks(final ArchivedTaskSearchParameters params, final TaskCallback callback, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, params);
                mapQueryResultToDeploymentTasks(queryResult, loadSteps, callback);
                return null;
            }
        });
    }

    /**
     * A fresh query builder is made per call from the parameters, the query manager and the
     * session's value factory; the mapping code reads each row's node through the selector name
     * "task".
     */
    private QueryResult executeJcrQuery(Session session, ArchivedTaskSearchParameters parameters) throws RepositoryException {
        final QueryManager jcrQueryManager = session.getWorkspace().getQueryManager();
        final JcrArchivedTaskSearchQueryBuilder jcrArchivedTaskSearchQueryBuilder = new JcrArchivedTaskSearchQueryBuilder(jcrQueryManager, session.getValueFactory(), parameters);
        return jcrArchivedTaskSearchQueryBuilder.buildQuery().execute();
    }

    /**
     * Only RepositoryException is caught per row, so a row missing a mandatory property or step
     * node is skipped while the rest continue; runtime exceptions, such as
     * IllegalArgumentException from valueOf or anything thrown by the callback, end the loop and
     * propagate.
     */
    private void mapQueryResultToDeploymentTasks(final QueryResult queryResult, final boolean loadSteps, TaskCallback callback) throws RepositoryException {
        final RowIterator rows = queryResult.getRows();
        while (rows.hasNext()) {
            try {
                final Row row = rows.nextRow();
                Node taskNode = row.getNode("task");

                final DeploymentTaskInfo task = mapJcrTaskNodeToDeploymentTaskWithoutLoadingSteps(taskNode);
                if (loadSteps) {
                    task.setSteps(loadTaskStepInfosForJcrTaskNode(taskNode));
                }
                callback.doWithTask(task);
            } catch (RepositoryException repoException) {
                // rows that cannot be read are skipped
            }

        }
    }

    /**
     * Runs the query with default-constructed parameters and returns only the $id values, without
     * mapping whole tasks.
     */
    @Override
    public List<String> getAllTaskIds() {
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws IOException, RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, new ArchivedTaskSearchParameters());
                return mapQueryResultToTasksIds(queryResult);
            }
        });
    }

    /**
     * Skips rows whose node or $id property cannot be read, in the same way as the task mapping
     * loop.
     */
    private List<String> mapQueryResultToTasksIds(final QueryResult queryResult) throws RepositoryException {
        List<String> taskIds = Lists.newArrayList();
        final RowIterator rows = queryResult.getRows();
        while (rows.hasNext()) {
            try {
                final Row row = rows.nextRow();
                Node taskNode = row.getNode("task");
                taskIds.add(getPropertyFromJcrNode(taskNode, "$id"));
            } catch (RepositoryException repoException) {
                // rows that cannot be read are skipped
            }

        }
        return taskIds;
    }

    /**
     * Unlike the other loops there is no per-row catch, so one unreadable row aborts the grouping;
     * nodes without the task mixin reach groupBy.process as null, and the grouped result is cast
     * back from Object.
     */
    @Override
    public Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params, final GroupBy groupBy) {
        return (Collection<Map<String, Object>>) jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Collection<Map<String, Object>> doInJcr(Session session) throws IOException, RepositoryException {

                final QueryResult queryResult = executeJcrQuery(session, params);

                final RowIterator rows = queryResult.getRows();
                while (rows.hasNext()) {
                    final Row row = rows.nextRow();
                    Node taskNode = row.getNode("task");
                    groupBy.process(mapJcrTaskNodeToDeploymentTaskWithoutLoadingSteps(taskNode));
                }
                return groupBy.getResult();
            }
        });
    }

    // environment/application/version/taskId below the tasks root node
    private static final Pattern qualifiedTaskIdPattern = Pattern.compile("(.*)/(.*)/(.*)/(.*)");

    /**
     * Receives each task as it is mapped, while the repository session is still open; with steps
     * not loaded, the task's step list is left unset.
     */
    public interface TaskCallback {
        void doWithTask(DeploymentTaskInfo task);
    }
}
