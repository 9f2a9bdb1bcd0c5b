/*
 * Plans WebSphere deployment steps for a deployed item, where each lifecycle operation runs its
 * own configurable Python script. The annotated create, modify, noop and destroy entry points
 * compute a checkpoint and delegate to overloads. Those overloads add the main script step, queue
 * node synchronisation through ExtensibleDeployedHelper, and add start or stop steps according to
 * restartStrategy. When addStep reports that no modify step was added, modify falls back to
 * destroying the previous deployed and creating the current one. A non-empty wasName replaces the
 * framework name returned by getName.
 */
package com.torrotro.deployit.plugin.was.deployed;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.planning.Noop;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.python.PythonManagedDeployed;
import com.torrotro.deployit.plugin.was.container.WasContainer;
import com.torrotro.deployit.plugin.was.util.ContainerRestartStrategy;
import com.torrotro.deployit.plugin.was.util.DeployedRestartStrategy;

/**
 * Each lifecycle operation has its own script, verb and order. With the defaults, stop (30) runs
 * first, then destroy (40) and its sync (45), noop (50), create (60) and its sync (65), then start (70). So a
 * redeploy stops and removes first, then creates and starts.
 */
@Metadata(description = "Base class for all extensible deployed configuration items.")
public abstract class ExtensibleDeployed<D extends Deployable, C extends WasContainer> extends PythonManagedDeployed<D, C> {

    /**
     * When non-empty, this overrides the name returned by getName. Null and the empty string both
     * fall back to the framework name.
     */
    @Property(hidden = false, required = false, description = "The name used by Websphere")
    private String wasName;

    @Property(hidden = true, required = false, description = "Python script invoked to deploy a Java EE artifact or create a Java EE resource")
    private String createScript;

    @Property(hidden = true, defaultValue = "Create", description = "The word that is used to prefix a step description for the create operation.")
    private String createVerb;

    @Property(hidden = true, defaultValue = "60", description = "The order in which a create step will be executed.")
    private int createOrder;

    /**
     * A negative value turns off node synchronisation after create, because
     * ExtensibleDeployedHelper.syncNodes skips orders below zero.
     */
    @Property(hidden = true, defaultValue = "65", description = "The order in which a synchronize after create step will be executed.")
    private int syncAfterCreateOrder;

    /**
     * If addStep adds no modify step, modify replaces the item with a destroy of the previous
     * deployed followed by a create of the current one.
     */
    @Property(hidden = true, required = false, description = "Python script invoked to upgrade a Java EE artifact or modify a Java EE resource")
    private String modifyScript;

    @Property(hidden = true, defaultValue = "Modify", description = "The word that is used to prefix a step description for the modify operation.")
    private String modifyVerb;

    @Property(hidden = true, defaultValue = "60", description = "The order in which a modify step will be executed.")
    private int modifyOrder;

    /**
     * As with the other sync orders, a negative value means no node synchronisation after modify.
     */
    @Property(hidden = true, defaultValue = "65", description = "The order in which a synchronize after modify step will be executed.")
    private int syncAfterModifyOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to undeploy a Java EE artifact or destroy a Java EE resource")
    private String destroyScript;

    @Property(hidden = true, defaultValue = "Destroy", description = "The word that is used to prefix a step description for the destroy operation.")
    private String destroyVerb;

    @Property(hidden = true, defaultValue = "40", description = "The order in which a destroy step will be executed.")
    private int destroyOrder;

    @Property(required = false, hidden = true, description = "Python script invoked for the noop operation.")
    private String noopScript;

    @Property(hidden = true, defaultValue = "Noop")
    private String noopVerb;

    @Property(hidden = true, defaultValue = "50", description = "The order of the step in the step list for the noop operation.")
    private int noopOrder;

    /**
     * A negative value means no node synchronisation after destroy.
     */
    @Property(hidden = true, defaultValue = "45", description = "The order in which a synchronize after destroy step will be executed.")
    private int syncAfterDestroyOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to start a Java EE artifact or Java EE resource")
    private String startScript;

    @Property(hidden = true, defaultValue = "Start", description = "The word that is used to prefix a step description for the start operation.")
    private String startVerb;

    @Property(hidden = true, defaultValue = "70", description = "The order in which a start step will be executed.")
    private int startOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to stop a Java EE artifact or Java EE resource")
    private String stopScript;

    @Property(hidden = true, defaultValue = "Stop", description = "The word that is used to prefix a step description for the stop operation.")
    private String stopVerb;

    @Property(hidden = true, defaultValue = "30", description = "The order in which a stop step will be executed.")
    private int stopOrder;

    /**
     * addStartStep plans a start step for STOP_START and START. addStopStep plans a stop step for
     * STOP_START and STOP. Any other value adds neither.
     */
    @Property(
            defaultValue = "STOP_START",
            hidden = true,
            category = "Restart Strategy",
            description = "The restart strategy for the deployed. " +
                    "STOP_START : stop, undeploy, deploy, start. " +
                    "STOP: stop, undeploy, deploy. " +
                    "START: undeploy, deploy, start.")
    private DeployedRestartStrategy restartStrategy = DeployedRestartStrategy.STOP_START;

    /**
     * Within this class, this value is only copied from the current to the previous deployed in
     * the modify fallback and exposed through protected accessors.
     */
    @Property(defaultValue = "NONE",
            hidden = true,
            category = "Restart Strategy",
            description = "The restart strategy for the container affected by the deployed. " +
                    "STOP_START : stop container, undeploy, deploy, start container. " +
                    "RESTART : undeploy, deploy, restart container.")
    private ContainerRestartStrategy containerRestartStrategy = ContainerRestartStrategy.NONE;

    /**
     * When true, executeNoop also adds whichever start and stop steps restartStrategy allows.
     */
    @Property(
            defaultValue = "false",
            required = false,
            hidden = true,
            category = "Restart Strategy",
            description = "When true, the restart strategy is apply for a NOOP operation")
    private boolean applyRestartStrategyOnNoop;

    @Property(defaultValue = "false",
            required = false,
            hidden = true,
            category = "Restart Strategy",
            description = "If set, each server in the cluster will be first stopped and restarted sequentially.")
    private boolean enableRippleStart;

    /**
     * Comma-separated list of property names that, per its description, are not exposed to wsadmin
     * scripts. It names every script, verb and order field above, along with wasName and the
     * restart settings.
     */
    @Property(hidden = true, defaultValue = "id, type, properties, deployable, container, createOrder, createScript, createVerb, syncAfterCreateOrder, modifyOrder, modifyScript, modifyVerb, noopOrder, noopScript, noopVerb, syncAfterModifyOrder, destroyOrder, destroyScript, " +
            "securityPermissions, inheritPermissions, exposeDeployedApplication, " +
            "destroyVerb, syncAfterDestroyOrder, startOrder, startScript, startVerb, stopOrder, stopScript, stopVerb, discoverScript, inspectScript, discoverOrder, libraryScripts, "  +
            "retryAttemptsForAppReadyCheck, restartStrategy, containerRestartStrategy,applyRestartStrategyOnNoop, enableRippleStart, provisioners, ordinal, boundConfigurationItems, wasName",
            description = "Standard properties that are not exposed to any python wsadmin script.")
    private String standardPropertiesNotToExpose;

    @Create
    public void create(DeploymentPlanningContext ctx, Delta delta) {
        // Builds a CREATE checkpoint from the delta and hands it to the overload, which attaches
        // it to the create script step.
        create(ctx, delta, checkpoint(delta, Operation.CREATE));
    }

    /**
     * Adds the create step, queues node syncs at syncAfterCreateOrder, then adds a start step if
     * the strategy allows. With the default orders the plan runs create at 60, sync at 65 and
     * start at 70, whatever the order of the calls here.
     */
    public void create(DeploymentPlanningContext ctx, Delta delta, CheckpointInfo checkpoint) {
        addStep(ctx, createOrder, createScript, createVerb, checkpoint);
        ExtensibleDeployedHelper.syncNodes(ctx, syncAfterCreateOrder, getContainer());
        addStartStep(ctx);
    }

    /**
     * The start step gets no checkpoint. With restartStrategy STOP, this method adds nothing.
     */
    protected void addStartStep(DeploymentPlanningContext ctx) {
        if (restartStrategy == DeployedRestartStrategy.STOP_START || restartStrategy == DeployedRestartStrategy.START) {
            addStep(ctx, startOrder, startScript, startVerb, false);
        }
    }

    /**
     * With restartStrategy START, no stop step is planned, so the item is undeployed while still
     * running.
     */
    protected void addStopStep(DeploymentPlanningContext ctx) {
        if (restartStrategy == DeployedRestartStrategy.STOP_START || restartStrategy == DeployedRestartStrategy.STOP) {
            addStep(ctx, stopOrder, stopScript, stopVerb, false);
        }
    }

    @Modify
    public void modify(DeploymentPlanningContext ctx, Delta delta) {
        // Builds a MODIFY checkpoint from the delta before delegating.
        modify(ctx, delta, checkpoint(delta, Operation.MODIFY));
    }

    /**
     * Call order does not decide step order. With the defaults, the stop at 30 runs before the
     * modify at 60, which runs before the start at 70, even though start is added first.
     */
    public void modify(DeploymentPlanningContext ctx, Delta delta, CheckpointInfo checkpoint) {
        if (addStep(ctx, modifyOrder, modifyScript, modifyVerb, checkpoint)) {
            addStartStep(ctx);
            addStopStep(ctx);
            ExtensibleDeployedHelper.syncNodes(ctx, syncAfterModifyOrder, getContainer());
        } else {
            // The previous deployed's strategies are overwritten with the current ones. That way
            // the stop planned by previous.destroy and the start planned by current.create follow
            // the new settings rather than the old ones.
            ExtensibleDeployed<?,?> previous = (ExtensibleDeployed<?,?>) delta.getPrevious();
            ExtensibleDeployed<?,?> current = (ExtensibleDeployed<?,?>) delta.getDeployed();
            previous.restartStrategy = current.restartStrategy;
            previous.containerRestartStrategy = current.containerRestartStrategy;
            // Without a checkpoint, both overloads get null and the stop step is kept. With one,
            // the annotated entry points each compute a fresh DESTROY or CREATE checkpoint.
            if (checkpoint == null) {
                previous.destroy(ctx, delta, null, true);
                current.create(ctx, delta, null);
            } else {
                previous.destroy(ctx,  delta);
                current.create(ctx,  delta);
            }
        }
    }

    @Noop
    public void executeNoop(final DeploymentPlanningContext ctx, final Delta delta) {
        // The step is added through the delta's deployed object, but the order, script and verb
        // passed are this instance's noop fields.
        ExtensibleDeployed<D, C> deployed = (ExtensibleDeployed<D, C>) delta.getDeployed();
        deployed.addStep(ctx, noopOrder, noopScript, noopVerb, false, null);
        // The start and stop steps here follow this instance's restartStrategy.
        if (applyRestartStrategyOnNoop) {
            addStartStep(ctx);
            addStopStep(ctx);
        }
    }

    @Destroy
    public void destroy(DeploymentPlanningContext ctx, Delta delta) {
        // Builds a DESTROY checkpoint and always asks for the stop step.
        destroy(ctx, delta, checkpoint(delta, Operation.DESTROY), true);
    }

    /**
     * isStopStepRequired lets callers skip the stop. With it true and STOP_START, the default
     * orders give stop at 30, destroy at 40 and node sync at 45.
     */
    public void destroy(DeploymentPlanningContext ctx, Delta delta, CheckpointInfo checkpoint, boolean isStopStepRequired) {
        if (isStopStepRequired) {
            addStopStep(ctx);
        }
        addStep(ctx, destroyOrder, destroyScript, destroyVerb, false, checkpoint);
        ExtensibleDeployedHelper.syncNodes(ctx, syncAfterDestroyOrder, getContainer());
    }

    public String getCreateScript() {
        return createScript;
    }

    public String getCreateVerb() {
        return createVerb;
    }

    public int getCreateOrder() {
        return createOrder;
    }

    public String getModifyScript() {
        return modifyScript;
    }

    public String getModifyVerb() {
        return modifyVerb;
    }

    public int getModifyOrder() {
        return modifyOrder;
    }

    public int getSyncAfterModifyOrder() {
        return syncAfterModifyOrder;
    }

    public String getDestroyScript() {
        return destroyScript;
    }

    public String getDestroyVerb() {
        return destroyVerb;
    }

    public int getDestroyOrder() {
        return destroyOrder;
    }

    public int getSyncAfterDestroyOrder() {
        return syncAfterDestroyOrder;
    }

    public String getStartScript() {
        return startScript;
    }

    public String getStartVerb() {
        return startVerb;
    }

    public int getStartOrder() {
        return startOrder;
    }

    public String getStopScript() {
        return stopScript;
    }

    public String getStopVerb() {
        return stopVerb;
    }

    public int getStopOrder() {
        return stopOrder;
    }

    public String getStandardPropertiesNotToExpose() {
        return standardPropertiesNotToExpose;
    }

    public int getSyncAfterCreateOrder() {
        return syncAfterCreateOrder;
    }

    protected DeployedRestartStrategy getRestartStrategy() {
        return restartStrategy;
    }

    /**
     * Subclasses can change this to alter which start and stop steps addStartStep and addStopStep
     * plan.
     */
    protected void setRestartStrategy(DeployedRestartStrategy restartStrategy) {
        this.restartStrategy = restartStrategy;
    }

    protected ContainerRestartStrategy getContainerRestartStrategy() {
        return containerRestartStrategy;
    }

    protected void setContainerRestartStrategy(ContainerRestartStrategy containerRestartStrategy) {
        this.containerRestartStrategy = containerRestartStrategy;
    }

    @Override
    public String getName() {
        // For example, a wasName of "myApp" returns myApp, while null or "" returns the framework
        // name.
        if (wasName != null && ! wasName.equals("")) {
            return wasName;
        }
        return super.getName();
    }

    public String getWasName() {
        return wasName;
    }

    public void setWasName(String wasName) {
        this.wasName = wasName;
    }
}
