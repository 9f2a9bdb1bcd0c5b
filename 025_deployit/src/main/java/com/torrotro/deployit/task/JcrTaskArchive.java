/*
 * Stores tasks as JCR nodes under the root's "tasks" node and reads them back as Task objects.
 * archiveTask adds a child named by the task id, tags it with the "deployit:task" mixin, writes
 * the task fields and one "stepN" child per step, then saves the session. getTask and getAllTasks
 * rebuild tasks through populateTaskFromNode, which builds the StepList from the step children
 * before creating the Task. Nodes without the mixin count as non-tasks. Every operation runs
 * inside a JcrTemplate callback that supplies the session.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.RepositoryService;

import java.io.IOException;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTaskArchive implements TaskArchive {
    /**
     * Property names shared by the write and read paths, so a renamed constant makes tasks already
     * stored unreadable; the owner is kept under "ownerUser".
     */
    private static final String LABEL = "label";

    private static final String STATE = "state";

    private static final String START_DATE = "startDate";

    private static final String COMPLETION_DATE = "completionDate";

    private static final String NR_OF_STEPS = "nrOfSteps";

    private static final String CURRENT_STEP_NR = "currentStepNr";

    private static final String OWNING_USER = "ownerUser";

    private static final String LOG = "log";

    private static final String DESCRIPTION = "description";

    private final JcrTemplate jcrTemplate;

    private final RepositoryService repositoryService;

    private final PojoConverter pojoConverter;

    @Autowired
    public JcrTaskArchive(final JcrTemplate jcrTemplate, final RepositoryService repositoryService,
            final PojoConverter pojoConverter) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
        this.pojoConverter = pojoConverter;
    }

    @Override
    public void archiveTask(final Task task) {
        jcrTemplate.execute(new JcrCallback<String>() {

            @Override
            public String doInJcr(Session session) throws IOException, RepositoryException {
                Node tasksNode = getTasksNode(session);
                // The node name is the task id, which getTask later looks up by name under the
                // same "tasks" node.
                Node taskNode = tasksNode.addNode(task.getId());
                // populateTaskFromNode checks for this mixin; without it getTask throws
                // NotFoundException and getAllTasks skips the node.
                taskNode.addMixin("deployit:task");
                archiveTaskInNode(session, task, taskNode);
                // The node, its properties and the step children stay pending in the session until
                // this save.
                session.save();
                return null;
            }

        });

    }

    /**
     * "$id" repeats the node name and is what the reader sets as the task id; states are stored by
     * enum name so valueOf can restore them.
     */
    private void archiveTaskInNode(Session session, Task task, Node taskNode) throws IOException, RepositoryException {
        taskNode.setProperty("$id", task.getId());
        taskNode.setProperty(LABEL, task.getLabel());
        taskNode.setProperty(STATE, task.getState().name());
        // In JCR, setting a property to null removes it or leaves it unset, which is why the
        // reader checks hasProperty for the dates and the owner.
        taskNode.setProperty(START_DATE, task.getStartDate());
        taskNode.setProperty(COMPLETION_DATE, task.getCompletionDate());
        taskNode.setProperty(CURRENT_STEP_NR, task.getCurrentStepNr());
        taskNode.setProperty(NR_OF_STEPS, task.getNrOfSteps());
        taskNode.setProperty(OWNING_USER, task.getOwner());

        // Steps are numbered from 1, so a task with 3 steps gets children step1, step2 and step3;
        // createStepListFromNode reads the same names up to the stored NR_OF_STEPS.
        for (int nr = 1; nr <= task.getNrOfSteps(); nr++) {
            TaskStep step = task.getStep(nr);
            Node stepNode = taskNode.addNode("step" + nr);
            stepNode.setProperty(DESCRIPTION, step.getDescription());
            stepNode.setProperty(STATE, step.getState().name());
            stepNode.setProperty(START_DATE, step.getStartDate());
            stepNode.setProperty(COMPLETION_DATE, step.getCompletionDate());
            stepNode.setProperty(LOG, step.getLog());
        }
    }

    @Override
    public Task getTask(final String taskId) {
        return jcrTemplate.execute(new JcrCallback<Task>() {
            @Override
            public Task doInJcr(Session session) throws IOException, RepositoryException {
                // PathNotFoundException comes from a missing "tasks" node, a missing task id or a
                // missing required property, and is turned into NotFoundException.
                try {
                    Node tasksNode = getTasksNode(session);
                    Node taskNode = tasksNode.getNode(taskId);
                    Task task = populateTaskFromNode(taskNode);
                    // A null result means the node exists but lacks the task mixin.
                    if (task == null) {
                        throw new NotFoundException("Cannot load task " + taskId
                                + " because that object with that id is not a task");
                    }
                    return task;
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException("Cannot load task " + taskId + ": " + exc.toString(), exc);
                }
            }
        });
    }

    @Override
    public List<Task> getAllTasks() {
        return jcrTemplate.execute(new JcrCallback<List<Task>>() {
            @Override
            public List<Task> doInJcr(Session session) throws IOException, RepositoryException {
                // A missing "tasks" node gives NotFoundException rather than an empty list;
                // non-task children are skipped.
                try {
                    Node tasksNode = getTasksNode(session);
                    NodeIterator nodes = tasksNode.getNodes();
                    List<Task> allTasks = Lists.newArrayList();
                    while (nodes.hasNext()) {
                        Node taskNode = nodes.nextNode();
                        Task task = populateTaskFromNode(taskNode);
                        if (task != null) {
                            allTasks.add(task);
                        }
                    }
                    return allTasks;
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException("Cannot load all tasks: " + exc.toString(), exc);
                }
            }
        });
    }

    /**
     * Returns null for nodes without the mixin. State, "$id", label and both step counters must
     * exist, otherwise getProperty throws; dates and owner are optional.
     */
    private Task populateTaskFromNode(Node taskNode) throws RepositoryException, ValueFormatException,
            PathNotFoundException {
        if (!taskNode.isNodeType("deployit:task")) {
            return null;
        }
        StepList stepList = createStepListFromNode(taskNode);
        // valueOf throws IllegalArgumentException if the stored name is not a constant of
        // Task.State.
        Task.State state = Task.State.valueOf(taskNode.getProperty(STATE).getString());
        Task task = new Task(stepList, state, repositoryService, pojoConverter,
                pojoConverter.getContext());
        task.setId(taskNode.getProperty("$id").getString());
        task.setLabel(taskNode.getProperty(LABEL).getString());
        if (taskNode.hasProperty(START_DATE)) {
            task.setStartDate(taskNode.getProperty(START_DATE).getDate());
        }
        if (taskNode.hasProperty(COMPLETION_DATE)) {
            task.setCompletionDate(taskNode.getProperty(COMPLETION_DATE).getDate());
        }
        if (taskNode.hasProperty(OWNING_USER)) {
            task.setOwner(taskNode.getProperty(OWNING_USER).getString());
        }
        return task;
    }

    private StepList createStepListFromNode(Node taskNode) throws RepositoryException {
        // The stored longs are narrowed to int.
        int currentStepNr = (int) taskNode.getProperty(CURRENT_STEP_NR).getLong();
        int nrOfSteps = (int) taskNode.getProperty(NR_OF_STEPS).getLong();
        List<TaskStep> steps = Lists.newArrayList();
        // Each child "step1" to "stepN" must exist; a missing one makes getNode throw
        // PathNotFoundException.
        for (int nr = 1; nr <= nrOfSteps; nr++) {
            Node stepNode = taskNode.getNode("step" + nr);
            steps.add(createStepFromNode(stepNode));
        }
        return new StepList(steps, currentStepNr);
    }

    private TaskStep createStepFromNode(Node stepNode) throws RepositoryException {
        String description = stepNode.getProperty(DESCRIPTION).getString();
        TaskStep.StepState stepState = TaskStep.StepState.valueOf(stepNode.getProperty(STATE).getString());
        TaskStep step = new TaskStep(description, stepState);
        if (stepNode.hasProperty(START_DATE)) {
            step.setStartDate(stepNode.getProperty(START_DATE).getDate());
        }
        if (stepNode.hasProperty(COMPLETION_DATE)) {
            step.setCompletionDate(stepNode.getProperty(COMPLETION_DATE).getDate());
        }
        // Like the dates, the log is read only when present. A step archived with a null log
        // has no such property, so it is left unset.
        if (stepNode.hasProperty(LOG)) {
            step.setLog(stepNode.getProperty(LOG).getString());
        }
        return step;
    }

    /**
     * The "tasks" node is never created here, so it must already exist in the repository.
     */
    private Node getTasksNode(Session session) throws PathNotFoundException, RepositoryException {
        return session.getRootNode().getNode("tasks");
    }

}
