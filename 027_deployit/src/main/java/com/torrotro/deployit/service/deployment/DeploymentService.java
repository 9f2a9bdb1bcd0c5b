/*
 * Turns a deployed application into a delta specification and then into a runnable task. The three
 * prepare methods hand an old and a new set of deployeds to DeploymentOperationCalculator, which
 * fills the builder with deltas. getTaskSpecification then clears tokens on the application and
 * its deployeds, asks the planner for a plan, and converts the plan tree into nested blocks with
 * hierarchical ids. It wraps those blocks in a TaskSpecification carrying descriptive metadata.
 * The listeners attached to that task (work dir cleanup, repository update, partial commit) handle
 * what gets stored when the task runs or is cancelled.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.CompositePlan;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.ParallelPlan;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.deployment.planner.SerialPlan;
import com.torrotro.deployit.deployment.planner.StepPlan;
import com.torrotro.deployit.deployment.planner.StepPlan.StepWithDelta;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.ImmutableBlock;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryAdapterFactory;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.deployit.task.step.RepositoryUpdateStep;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder.newSpecification;
import static com.torrotro.deployit.engine.tasker.Blocks.parallel;
import static com.torrotro.deployit.engine.tasker.Blocks.serial;
import static com.torrotro.deployit.engine.tasker.Blocks.steps;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.DESTROY;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static com.torrotro.deployit.security.Permissions.getAuthentication;
import static com.torrotro.deployit.task.TaskMetadata.putMetadata;
import static com.torrotro.deployit.task.TaskType.INITIAL;
import static com.torrotro.deployit.task.TaskType.UNDEPLOY;
import static com.torrotro.deployit.task.TaskType.UPGRADE;
import static java.util.Arrays.asList;

@Component
public class DeploymentService {

    /**
     * Produces the Plan from a delta specification and a repository adapter; see
     * getTaskSpecification.
     */
    private final Planner planner;
    /**
     * Builds a repository adapter on each task's current work dir path.
     */
    private RepositoryAdapterFactory repositoryFactory;

    @Autowired
    public DeploymentService(Planner planner, RepositoryAdapterFactory repositoryFactory) {
        this.planner = planner;
        this.repositoryFactory = repositoryFactory;
    }


    /**
     * An initial deployment has nothing deployed yet, so an empty set is the old side and every
     * deployed of the application is compared against nothing.
     */
    public DeltaSpecification prepareInitialDeployment(DeployedApplication deployedApp) {
        DeltaSpecificationBuilder builder = newSpecification().initial(deployedApp);
        DeploymentOperationCalculator.calculate(builder, Sets.<Deployed<?, ?>>newHashSet(), deployedApp.getDeployeds());
        return builder.build();
    }

    /**
     * Existing deployeds are the old side and incoming ones the new side; the calculator decides
     * the operation for each deployed.
     */
    public DeltaSpecification prepareUpgradeDeployment(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        DeltaSpecificationBuilder builder = newSpecification().upgrade(existingDeployment, newDeployment);
        logger.trace("Incoming Deployeds {}", newDeployment.getDeployeds());
        logger.trace("Existing Deployeds {}", existingDeployment.getDeployeds());
        DeploymentOperationCalculator.calculate(builder, existingDeployment.getDeployeds(), newDeployment.getDeployeds());
        return builder.build();
    }

    /**
     * The mirror of the initial case: current deployeds are the old side and an empty set is the
     * new side.
     */
    public DeltaSpecification prepareUndeployment(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = newSpecification().undeploy(deployedApplication);
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), Sets.<Deployed<?, ?>>newHashSet());
        return builder.build();
    }

    /**
     * Picks the description and task type from the operation. CREATE names the new application,
     * while DESTROY and MODIFY name the previous one, though MODIFY takes its metadata from the
     * new application. Any other operation leaves spec null, and null is returned.
     */
    public TaskSpecification getTaskSpecification(DeltaSpecification deltaSpecification, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {

        TaskSpecification spec = null;
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                spec = getTaskSpecification("Initial deployment of " + deltaSpecification.getDeployedApplication().getId(), deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), INITIAL);
                break;
            case DESTROY:
                spec = getTaskSpecification("Undeployment of " + deltaSpecification.getPreviousDeployedApplication().getId(), deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getPreviousDeployedApplication(), UNDEPLOY);
                break;
            case MODIFY:
                final String description = "Update deployment of " + deltaSpecification.getPreviousDeployedApplication().getId();
                spec = getTaskSpecification(description, deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), UPGRADE);
                break;
        }
        return spec;
    }

    private TaskSpecification getTaskSpecification(String description, DeltaSpecification specification, WorkDir currentWorkDir, WorkDir... workDirsToCleanup) {
        // Clears tokens on the application and on each delta's deployed before the planner sees
        // them.
        unsetTokensForRealityPush(specification);
        File currentWorkDirPath = new File(currentWorkDir.getPath());
        Plan plan = planner.plan(specification, repositoryFactory.create(currentWorkDirPath));
        logger.info("Generated plan:\n{}", plan.writePlan(new StringWriter()));

        // The root serial block and the plan's top block are both given id "1"; sub-blocks below
        // it are numbered "1-1", "1-2" and so on.
        Block executionBlock = serial("1", planToBlocks(plan, "1"));
        // A plan with no steps still yields a task with one RepositoryUpdateStep, so the task
        // always has at least one step to execute.
        if (executionBlock.getStepList().isEmpty()) {
            executionBlock = steps("1", Lists.newArrayList(new TaskStep(new RepositoryUpdateStep())));
        }

        TaskSpecification spec = new TaskSpecification(description, getAuthentication().getName(), executionBlock, null, currentWorkDirPath, true, true);
        spec.getListeners().addAll(plan.getListeners());
        // The current work dir is cleaned together with any extra work dirs passed in.
        ArrayList<WorkDir> workDirs = Lists.newArrayList(workDirsToCleanup);
        workDirs.add(currentWorkDir);
        spec.getListeners().add(new WorkdirCleanerTrigger(workDirs));
        spec.getListeners().add(new RepositoryUpdateTrigger(specification));
        spec.getListeners().add(createPartialCommitTrigger(specification, plan));
        return spec;
    }

    /**
     * Protected so the partial commit listener can be swapped; it receives the checkpoints the
     * plan marks.
     */
    protected ExecutionStateListener createPartialCommitTrigger(DeltaSpecification specification, Plan plan) {
        return new PartialCommitTrigger(specification, plan.findCheckpoints());
    }

    /**
     * Recursively mirrors the plan tree: a StepPlan becomes a steps block, and any other plan is
     * cast to CompositePlan. Its children are converted first, each with its own suffixed prefix,
     * and are then wrapped in a parallel or serial block. Example: a serial plan holding a step
     * plan and a parallel plan of two step plans gives ids "1", "1-1", "1-2", "1-2-1", "1-2-2".
     */
    List<ImmutableBlock> planToBlocks(Plan plan, String idPrefix) {
        if (plan instanceof StepPlan) {
            return asList(steps(idPrefix, asTaskSteps((StepPlan) plan)));
        } else {
            CompositePlan compositePlan = (CompositePlan) plan;
            List<ImmutableBlock> subBlocks = Lists.newArrayList();
            // The child counter restarts at 1 on each level, so ids encode each block's position
            // within its parent.
            int subPlanFirstId = 1;
            for (Plan p : compositePlan.getSubPlans()) {
                subBlocks.addAll(planToBlocks(p, idPrefix + "-" + subPlanFirstId));
                subPlanFirstId++;
            }
            ImmutableBlock block = null;
            if (compositePlan instanceof ParallelPlan) {
                block = parallel(String.valueOf(idPrefix), subBlocks);
            } else if (compositePlan instanceof SerialPlan) {
                block = serial(String.valueOf(idPrefix), subBlocks);

            }
            return asList(block);
        }
    }

    /**
     * Only each delta's new deployed is visited; a null deployed fails the instanceof check in
     * unsetTokenOnCi and is skipped.
     */
    private static void unsetTokensForRealityPush(DeltaSpecification specification) {
        specification.getDeployedApplication().set$token(null);
        for (Delta delta : specification.getDeltas()) {
            ConfigurationItem ci = delta.getDeployed();
            unsetTokenOnCi(ci);
        }
    }

    private static void unsetTokenOnCi(ConfigurationItem ci) {
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem bci = (BaseConfigurationItem) ci;
            bci.set$token(null);
            unsetTokensOnEmbeddeds(bci);
        }
    }

    /**
     * Selects containment properties that hold a set or list of CIs whose referenced type is an
     * EmbeddedDeployed. Each contained item is then cleared through unsetTokenOnCi, which recurses
     * into that item's own embedded deployeds.
     */
    private static void unsetTokensOnEmbeddeds(BaseConfigurationItem deployed) {
        Collection<PropertyDescriptor> propertyDescriptors = deployed.getType().getDescriptor().getPropertyDescriptors();
        Collection<PropertyDescriptor> embeddedProperties = Collections2.filter(propertyDescriptors, new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return input.isAsContainment() && EnumSet.of(SET_OF_CI, LIST_OF_CI).contains(input.getKind()) && input.getReferencedType().instanceOf(valueOf(EmbeddedDeployed.class));
            }
        });
        for (PropertyDescriptor embeddedProperty : embeddedProperties) {
            Collection<ConfigurationItem> configurationItems = (Collection<ConfigurationItem>) embeddedProperty.get(deployed);
            for (ConfigurationItem configurationItem : configurationItems) {
                unsetTokenOnCi(configurationItem);
            }
        }
    }

    /**
     * Adds five metadata keys: environment id and name, version name, application name and task
     * type.
     */
    private static void addMetadata(TaskSpecification spec, DeployedApplication deployedApp, TaskType taskType) {
        putMetadata(spec, "environment_id", deployedApp.getEnvironment().getId());
        putMetadata(spec, "environment", deployedApp.getEnvironment().getName());
        putMetadata(spec, "version", deployedApp.getVersion().getName());
        putMetadata(spec, "application", deployedApp.getVersion().getApplication().getName());
        putMetadata(spec, "taskType", taskType.name());
    }

    /**
     * Lists.transform returns a lazy view; copying it with newArrayList makes apply run once per
     * step, right here. For each delta of a step, the active deployed's id is stored under
     * "deployed_0", "deployed_1" and so on. The "order" and "previewAvailable" keys are written
     * inside that loop, so a step with no deltas gets none of these keys.
     */
    private static List<TaskStep> asTaskSteps(StepPlan plan) {
        return Lists.newArrayList(Lists.transform(plan.getStepsWithDelta(), new Function<StepWithDelta, TaskStep>() {
            @Override
            public TaskStep apply(final StepWithDelta input) {
                TaskStep taskStep = new TaskStep(input.getStep());
                int i = 0;
                for (Delta delta : input.getDeltas()) {
                    taskStep.getMetadata().put("deployed_" + (i++), getActiveDeployed(delta).getId());
                    taskStep.getMetadata().put("order", Integer.toString(input.getStep().getOrder()));
                    taskStep.getMetadata().put("previewAvailable", Boolean.toString(input.getStep() instanceof PreviewStep));
                }
                return taskStep;
            }
        }));
    }

    /**
     * A DESTROY delta has no new deployed, so its previous one identifies what the step acts on.
     */
    private static Deployed getActiveDeployed(Delta delta) {
        return delta.getOperation() == DESTROY ? delta.getPrevious() : delta.getDeployed();
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);
}
