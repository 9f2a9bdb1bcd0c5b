/*
 * Runs discovery in three calls: prepare wraps an item in an Inspection, createTask plans an
 * engine task through the item's @Inspect method, and retrieveInspectionResults returns what that
 * task reported. A Context gathers the steps and items, and createTask passes it to the engine and
 * keeps it by task id for retrieval. Every call requires DISCOVERY permission.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.BlockBuilders;
import com.torrotro.deployit.engine.tasker.IEngine;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Inspection (discovery): the item's {@code @Inspect} method adds the steps of an inspection task of the engine, not started yet; the item
 * itself starts as discovered, the steps fill it in and report the items they discover and inspect to the task's inspection context,
 * whose items the task's owner retrieves once it is executed (after it is archived, once).
 */
@Controller
public class InspectionResource extends AbstractSecuredResource implements InspectionService {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private IEngine engine;

    @Override
    public Inspection prepare(ConfigurationItem configurationItem) {
        checkPermission(DeployitPermissions.DISCOVERY);
        return new Inspection(configurationItem);
    }

    @Override
    public Inspection prepare(String id) {
        checkPermission(DeployitPermissions.DISCOVERY);
        return new Inspection(repositoryService.read(id));
    }

    @Override
    @Workdir(prefix = "inspection")
    public String createTask(Inspection inspection) {
        checkPermission(DeployitPermissions.DISCOVERY);
        ConfigurationItem ci = inspection.getConfigurationItem();
        // getMethods includes inherited public methods in no specified order, so if several carry
        // @Inspect any one may be chosen; a type with none is rejected.
        Method inspect = Arrays.stream(ci.getClass().getMethods()).filter(m -> m.isAnnotationPresent(Inspect.class)).findFirst()
                .orElseThrow(() -> new Checks.IncorrectArgumentException("Type [%s] cannot be inspected", ci.getType()));
        // The current user's name becomes the owner that retrieveInspectionResults compares the
        // caller against.
        Context context = new Context(Permissions.getAuthenticatedUserName());
        // Recording the item itself as discovered puts it into the results even if no step reports
        // it.
        context.discovered(ci);
        try {
            // The @Inspect method receives the context and plans its steps through addStep.
            inspect.invoke(ci, context);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An InvocationTargetException is unwrapped so that the error the @Inspect method
            // threw is the attached cause.
            throw new IllegalStateException("Cannot plan the inspection of " + ci.getId(), e instanceof InvocationTargetException ? e.getCause() : e);
        }
        String description = "Inspection of " + ci.getId();
        List<StepState> steps = new ArrayList<>();
        context.steps.forEach(s -> steps.add(new TaskStep(s)));
        // The task specification gets the @Workdir work directory, the context, one block of all
        // planned steps, the caller's authentication and a fresh UUID.
        String taskId = WorkDirTemplate.cleanOnException(workDir -> {
            TaskSpecification spec = new TaskSpecification(UUID.randomUUID().toString(), description,
                    Permissions.getAuthentication(), workDir, BlockBuilders.steps(description, steps).build(), context, false, true);
            spec.getMetadata().put(TaskMetadata.TASK_TYPE, TaskType.INSPECTION.name());
            return engine.register(spec);
        });
        // The context is stored only after registration returns, so a failed createTask leaves no
        // entry; the returned id is what the client passes to retrieval.
        inspections.put(taskId, context);
        return taskId;
    }

    @Override
    public List<ConfigurationItem> retrieveInspectionResults(String taskId) {
        checkPermission(DeployitPermissions.DISCOVERY);
        // An id that was never registered, or was already removed after retrieving an ended task,
        // fails the next check.
        Context context = inspections.get(taskId);
        Checks.checkTrue(context != null, "No inspection task [%s]", taskId);
        boolean ended = false;
        try {
            // A task the engine still knows must be EXECUTED or the call fails; a
            // TaskNotFoundException means the task has left the engine and counts as ended.
            Checks.checkTrue(engine.retrieve(taskId).getState() == TaskExecutionState.EXECUTED, "Task [%s] is not yet finished.", taskId);
        } catch (TaskNotFoundException archived) {
            ended = true;
        }
        // Ownership is checked before the removal below, so another user's call cannot consume the
        // results.
        Checks.checkTrue(context.owner.equals(Permissions.getAuthenticatedUserName()), "You were not the owner of task [%s]", taskId);
        if (ended) inspections.remove(taskId); // the task has left the engine: its results are retrieved once
        // Inspected items come first, then discovered ones only under new ids. For example,
        // discovered {a, b} and inspected {b, c} give b and c in their inspected form, then a.
        Map<String, ConfigurationItem> items = new LinkedHashMap<>(context.getInspected());
        context.getDiscovered().forEach(items::putIfAbsent);
        return new ArrayList<>(items.values());
    }

    /** The inspections by task id, until their results are retrieved after the task has ended (e.g. archived). */
    private final Map<String, Context> inspections = new ConcurrentHashMap<>();

    /** The owner of an inspection, the steps it plans, and the items its steps discover and inspect, by id. */
    private static class Context implements InspectionContext, Serializable {
        private final String owner;
        private final List<Step> steps = new ArrayList<>();
        /**
         * Keyed by item id in insertion order; reporting the same id again replaces the item but
         * keeps its first position.
         */
        private final Map<String, ConfigurationItem> discovered = new LinkedHashMap<>();
        private final Map<String, ConfigurationItem> inspected = new LinkedHashMap<>();

        Context(String owner) { this.owner = owner; }

        public void discovered(ConfigurationItem item) { discovered.put(item.getId(), item); }
        public void inspected(ConfigurationItem item) { inspected.put(item.getId(), item); }
        public void addStep(Step step) { steps.add(step); }
        public Map<String, ConfigurationItem> getDiscovered() { return discovered; }
        public Map<String, ConfigurationItem> getInspected() { return inspected; }
    }
}
