/*
 * Exposes Deployit operations to CLI scripts by forwarding each call to a remote service proxy
 * taken from a ProxiesInstance: package import, the task lifecycle, discovery, control tasks, CI
 * printing, comparison and server administration. Several commands are chains of the simpler ones.
 * executeControlTask prepares and creates a task, then calls startTaskAndWait, which starts the
 * task and polls it once a second until it reaches a final state, archiving it only if it
 * EXECUTED. discover runs the same start-and-wait path on a discovery task, then checks the final
 * state before fetching results. The only shared state is the set of final service references
 * fixed at construction.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.booter.remote.client.DeployitRemoteClient;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.internal.DescriptorHelper;
import com.torrotro.deployit.cli.api.internal.PrintHelper;
import com.torrotro.deployit.cli.api.legacy.TaskInfo;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState2;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CliObject(name="deployit")
@ClassHelp(description="The main gateway to interfacing with Deployit.")
public class DeployitClient extends DocumentedObject {
    /**
     * Each service field is assigned once in a constructor. The no-argument constructor sets them
     * all to null, so only an instance built from a ProxiesInstance can reach the server.
     */
    private final InternalComparisonProxy comparisonService;
    private final ControlService controlService;
    private final InspectionService inspectionService;
    private final PackageService packageService;
    private final RepositoryService repositoryService;
    private final ServerService serverService;
    private final TaskService taskService;
    private final DeployitCommunicator communicator;

    /**
     * With every field null, any method here that dereferences a service or the communicator
     * throws NullPointerException.
     */
    public DeployitClient() {
        comparisonService = null;
        controlService = null;
        inspectionService = null;
        packageService = null;
        repositoryService = null;
        serverService = null;
        taskService = null;
        communicator = null;
    }

    /**
     * Copies each proxy from the given ProxiesInstance into its field, pairing them by getter:
     * getDiscovery backs inspectionService, getImportablePackage backs packageService,
     * getControlTask backs controlService and getTaskRegistry backs taskService.
     */
    public DeployitClient(ProxiesInstance proxies) {
        this.communicator = proxies.getCommunicator();
        this.comparisonService = proxies.getComparison();
        this.controlService = proxies.getControlTask();
        this.inspectionService = proxies.getDiscovery();
        this.packageService = proxies.getImportablePackage();
        this.repositoryService = proxies.getRepository();
        this.taskService = proxies.getTaskRegistry();
        this.serverService = proxies.getServer();
    }

    @MethodHelp(description = "Import a package located on the server or local file system.",
        parameters = {@ParameterHelp(name = "importablePackage", description = "This is either:\n\t" +
                "- The name of the importable package on the server\n\t" +
                "- The absolute path to a local importable package.")})
    public ConfigurationItem importPackage(String importablePackageName) {
        // Unlike the listing below, import does not go through packageService. It wraps the
        // communicator in a new DeployitRemoteClient on every call.
        return new DeployitRemoteClient(communicator).importPackage(importablePackageName);
    }

    @MethodHelp(description = "List all importable packages on the server.")
    public List<String> listImportablePackages() {
        return packageService.list();
    }

    @MethodHelp(description = "Gracefully stop an active deployment task",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task.")})
    public void stopTask(String taskId) {
        taskService.stop(taskId);
    }

    @MethodHelp(description = "Start a deployment task",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task.")})
    public void startTask(String taskId) {
        taskService.start(taskId);
    }

    @MethodHelp(description = "Start a deployment task and wait for it to finish",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task.")})
    public void startTaskAndWait(String taskId) {
        // The order is required: waitForTask only polls and never starts the task, so a task that
        // was not started first would keep polling until it reaches a final state by other means.
        startTask(taskId);
        waitForTask(taskId);
    }

    /**
     * Blocks the caller until the task is EXECUTED, STOPPED, FAILED or ABORTED. Only an EXECUTED
     * task is archived; a task ending in STOPPED, FAILED or ABORTED is returned without archiving.
     */
    public void waitForTask(String taskId) {
        boolean done = false;
        TaskState ti = null;
        // Poll the task every second until it reaches a final state
        while (!done) {
            // The state is fetched fresh on every pass. ti keeps the last snapshot, which the
            // archive check after the loop reads.
            ti = taskService.getTask(taskId);
            TaskExecutionState2 st = ti.getState2();
            if (st == TaskExecutionState2.EXECUTED || st == TaskExecutionState2.STOPPED ||
                    st == TaskExecutionState2.FAILED || st == TaskExecutionState2.ABORTED) {
                done = true;
            }
            // The sleep also runs on the pass that detects a final state, so the method returns
            // about one second after that state was seen.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of discarding it. The wait loop does not end
                // on interruption; it keeps polling until a final state.
                Thread.currentThread().interrupt();
            }
        }
        // Reads the snapshot from the last poll. For example, a task last seen as STOPPED leaves
        // the loop but is not archived.
        if (ti.getState2() == TaskExecutionState2.EXECUTED) {
            taskService.archive(taskId);
        }
    }

    @MethodHelp(description = "Abort an active deployment task",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task.")})
    public void abortTask(String taskId) {
        taskService.abort(taskId);
    }

    @MethodHelp(description = "Cancel a stopped deployment task",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task.")})
    public void cancelTask(String taskId) {
        taskService.cancel(taskId);
    }

    /**
     * Step ids are 1-based positions in the task's step list. Each requested step is toggled
     * according to its current state.
     */
    public void skipSteps(String taskId, List<Integer> stepIds) {
        // A null or empty list returns without any call to the server.
        if (stepIds == null || stepIds.size() == 0) {
            return;
        }

        // Steps are fetched once, and every requested id is classified against this single
        // snapshot.
        TaskWithSteps steps = taskService.getSteps(taskId);
        List<Integer> skip = new ArrayList<Integer>();
        List<Integer> unskip = new ArrayList<Integer>();
        for (Integer stepId : stepIds) {
            // Converts the 1-based id to a list index: id 3 reads index 2. An id of 0, or one
            // above the step count, makes List.get throw IndexOutOfBoundsException before any skip
            // or unskip is sent.
            StepState ss = steps.getSteps().get(stepId-1);
            StepExecutionState state = ss.getState();
            // PENDING or FAILED steps are queued for skipping and SKIP steps for unskipping; steps
            // in any other state are ignored. Example: ids [1,2,3] with states PENDING, SKIP and
            // one other send skip([1]) and unskip([2]), and step 3 is left unchanged.
            if (state == StepExecutionState.PENDING || state == StepExecutionState.FAILED) {
                skip.add(stepId);
            } else if (state == StepExecutionState.SKIP) {
                unskip.add(stepId);
            }
        }

        // Each call is made only when its list is non-empty, so there are at most two server
        // calls, and skips are sent before unskips.
        if (!skip.isEmpty()) {
            taskService.skip(taskId, skip);
        }
        if (!unskip.isEmpty()) {
            taskService.unskip(taskId, unskip);
        }
    }

    @MethodHelp(description = "(Un)skip steps of the task.\n"
            + "- If a step is in the PENDING or FAILED state, it will be SKIPPED.\n"
            + "- If a step is in the SKIPPED state it will be PENDING. ",
        parameters = {
            @ParameterHelp(name = "taskId", description = "The id of the task"),
            @ParameterHelp(name = "stepIds", description = "The ids of the steps to skip or unskip")
        })
    public void skipSteps(String taskId, Integer[] stepIds) {
        // The array form converts to a list and delegates. An empty array reaches the list
        // overload, which returns at once.
        if (stepIds == null) {
            return;
        }
        skipSteps(taskId, Lists.newArrayList(stepIds));
    }

    @MethodHelp(description = "Assign a pending task to another principal",
            parameters = {@ParameterHelp(name = "taskId", description = "The id of the task."), @ParameterHelp(name = "owner", description = "The new task owner.")})
    public void assignTask(String taskId, String owner) {
        taskService.assign(taskId, owner);
    }

    @MethodHelp(description = "Creates a task to discover middleware starting with given CI. Refer to plugin configuration item documentation to see which fields are required for discover.",
            parameters = @ParameterHelp(name = "ci", description = "The configuration item with all required discovery fields filled in."))
    public String createDiscoveryTask(ConfigurationItem ci) {
        // Two steps: prepare builds the inspection request from the CI, and createTask registers
        // it and returns the task id. The task is not started here.
        return inspectionService.createTask(inspectionService.prepare(ci));
    }

    @MethodHelp(description = "Returns results for the already executed discovery task.",
            parameters = @ParameterHelp(name = "taskId", description = "Id of the executed discovery task."))
    public List<ConfigurationItem> retrieveDiscoveryResults(String taskId) {
        return inspectionService.retrieveInspectionResults(taskId);
    }

    @MethodHelp(description = "Execute the control task on the provided configuration item. If the control tasks executes successfully, no output is shown. In the case of an error, log output is shown.",
            parameters = {@ParameterHelp(name = "taskName", description = "The control task name eg. \"start\""), @ParameterHelp(name="ci", description = "The configuration item to execute the control task on")})
    public void executeControlTask(String taskName, ConfigurationItem ci) {
        // Prepares the control by task name and CI id, creates the task, then runs it
        // synchronously. The call therefore blocks until the task reaches a final state and
        // archives it if EXECUTED.
        Control control = controlService.prepare(taskName, ci.getId());
        String task = controlService.createTask(control);
        startTaskAndWait(task);
    }

    /**
     * Same preparation as executeControlTask, but it returns the Control without creating a task,
     * so the caller can inspect it before passing it to createControlTask. The parameters and CI
     * are logged at info level.
     */
    public Control prepareControlTask(ConfigurationItem ci, String taskName) {
        Control prepare = controlService.prepare(taskName, ci.getId());
        logger.info("Control[params] = " + prepare.getParameters());
        logger.info("Control[ci] = " + prepare.getConfigurationItem());
        return prepare;
    }

    public String createControlTask(Control control) {
        return controlService.createTask(control);
    }

    @MethodHelp(description = "Describe the CI class, with all the values it takes.",
            parameters = @ParameterHelp(name = "shortName", description = "The (Short) name of the CI eg. \"Host\", \"WasDataSource\", etc"))
    public void describe(String typeName) {
        DescriptorHelper.describe(typeName);
    }

    @MethodHelp(description = "Print a tree-view of a CI",
            parameters = @ParameterHelp(name = "ci", description = "The CI to print"))
    public void print(ConfigurationItem ci) {
        // Delegates to the shared PrintHelper instance and passes it the repository service. The
        // collection overload below does the same through printCis.
        PrintHelper.getInstance().printCi(ci, repositoryService);
    }

    public void print(Collection<ConfigurationItem> ci) {
        PrintHelper.getInstance().printCis(ci, repositoryService);
    }

    public Comparison compare(String reference, List<String> ids) {
        return comparisonService.compare(reference, ids);
    }

    @MethodHelp(description = "Retrieve Deployit server information")
    public ServerInfo info() {
        return serverService.getInfo();
    }

    @MethodHelp(description = "Run the Deployit server garbage collector")
    public void runGarbageCollector() {
        serverService.gc();
    }

    @MethodHelp(description = "Shutdown the Deployit server")
    public void shutdown() {
        serverService.shutdown();
    }

    @MethodHelp(
            description = "Retrieve the task information for a (running) deployment task.",
            parameters = @ParameterHelp(name = "taskId", description = "The id of the task."),
            returns = "The metadata associated with the task")
    public TaskInfo retrieveTaskInfo(String taskId) {
        // Each call reads the current task state from the server and wraps it in a new TaskInfo.
        return new TaskInfo(taskService.getTask(taskId));
    }

    @MethodHelp(
            description = "List unfinished tasks for the current user.")
    public List<TaskInfo> listUnfinishedTasks() {
        return TaskInfo.asList(taskService.getMyCurrentTasks());
    }

    @MethodHelp(
            description = "List all unfinished tasks registered in the server. Requires administrative permission.")
    public List<TaskInfo> listAllUnfinishedTasks() {
        return TaskInfo.asList(taskService.getAllCurrentTasks());
    }

    @MethodHelp(
            description = "!Deprecated! Discover middleware associated with the specified discoverable configuration item. Refer to plugin configuration item documentation to see which fields are required for discover.",
            parameters = @ParameterHelp(name = "ci", description = "The configuration item with all required discovery fields filled in"),
            returns = "RepositoryObjects containing all discovered middleware associated with the specified discoverable ci")
    public List<ConfigurationItem> discover(ConfigurationItem ci) {
        // Chains creation, start-and-wait (which archives an EXECUTED task), a state check and
        // result retrieval.
        String task = createDiscoveryTask(ci);
        startTaskAndWait(task);
        // Reads the task state again after the wait. Any state other than DONE cancels the task
        // and throws IllegalStateException, so results are only fetched for a DONE task.
        if (!retrieveTaskInfo(task).getTaskState().getState2().equals(TaskExecutionState2.DONE)) {
            taskService.cancel(task);
            throw new IllegalStateException("Inspection task can not be finished.");
        }
        return retrieveDiscoveryResults(task);
    }

    /**
     * For other CLI objects: starts the task and waits until it ends; an executed task is archived
     * when archive is set.
     */
    public static void startTaskAndWait(String taskId, ProxiesInstance proxies, boolean archive) {
        // Static variant that uses the task registry from the given proxies directly, so no
        // DeployitClient instance is needed. Archiving is optional here.
        TaskService tasks = proxies.getTaskRegistry();
        tasks.start(taskId);
        TaskExecutionState2 st;
        // The do-while sleeps before each poll, so the first state check happens at least one
        // second after start. It returns as soon as a final state is read, without the extra sleep
        // the instance method takes.
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            st = tasks.getTask(taskId).getState2();
        } while (st != TaskExecutionState2.EXECUTED && st != TaskExecutionState2.STOPPED && st != TaskExecutionState2.FAILED && st != TaskExecutionState2.ABORTED);
        // With archive false, an EXECUTED task is left unarchived, just like tasks in the other
        // final states.
        if (archive && st == TaskExecutionState2.EXECUTED) {
            tasks.archive(taskId);
        }
    }

    /**
     * Used only by prepareControlTask to log the prepared control's parameters and configuration
     * item.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeployitClient.class);
}
