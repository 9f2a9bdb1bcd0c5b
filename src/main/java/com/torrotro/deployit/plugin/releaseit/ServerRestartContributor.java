/*
 * Adds script steps that stop and start the generic containers hosting a
 * releaseit.ReleaseitInstallation changed by the deployment. Containers to start come from the
 * deployed side of CREATE and MODIFY deltas. Containers to stop come from the previous side of
 * DESTROY and MODIFY deltas. Each is first resolved to the container that actually runs the
 * scripts. Each script step carries the container's order number and classpath resources. An
 * optional wait step follows it when the configured wait time is positive.
 */
package com.torrotro.deployit.plugin.releaseit;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.generic.ci.BaseGenericContainer;
import com.torrotro.deployit.plugin.generic.ci.NestedContainer;
import com.torrotro.deployit.plugin.generic.step.ScriptExecutionStep;
import com.torrotro.deployit.plugin.generic.step.WaitStep;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds stop steps for installations being destroyed or modified and start steps for those being
 * created or modified. A MODIFY of one installation therefore yields both a stop and a start, or
 * one restart on a container with a restart script in their place.
 */
public class ServerRestartContributor {

    @Contributor
    public void restartContainers(Deltas deltas, DeploymentPlanningContext plan) {
        // All start steps are added before any stop steps.
        for (BaseGenericContainer container : getStartableContainers(deltas.getDeltas())) {
            addStartSteps(plan, container);
        }
        for (BaseGenericContainer container : getStoppableContainers(deltas.getDeltas())) {
            addStopSteps(plan, container);
        }
    }

    private static void addStartSteps(DeploymentPlanningContext plan, BaseGenericContainer target) {
        // Without a start script the restart script, when there is one, runs in the start step's place.
        if (isNullOrEmpty(target.getStartScript()) && !isNullOrEmpty(target.getRestartScript())) {
            // The restart step reuses the start order, start resources and start wait time, and
            // its wait step is labelled "restart".
            plan.addStep(createScriptStep("Restart", target, target.getRestartScript(), target.getStartOrder(),
                    target.getStartClasspathResources(), target.getStartTemplateClasspathResources()));
            addWaitStep(plan, "restart", target, target.getStartWaitTime(), target.getStartOrder());
            return;
        }
        // Fails planning with an IllegalArgumentException naming the container id when neither a
        // start script nor a restart script is set.
        Preconditions.checkArgument(!isNullOrEmpty(target.getStartScript()), String.format("%s start script must be specified when no restart script defined.", target.getId()));

        plan.addStep(createScriptStep(
                "Start",
                target,
                target.getStartScript(),
                target.getStartOrder(),
                target.getStartClasspathResources(),
                target.getStartTemplateClasspathResources()));

        addWaitStep(plan, "start", target, target.getStartWaitTime(), target.getStartOrder());
    }

    private static void addStopSteps(DeploymentPlanningContext plan, BaseGenericContainer target) {
        // Without a stop script the restart script, when there is one, stops the container itself.
        if (isNullOrEmpty(target.getStopScript()) && !isNullOrEmpty(target.getRestartScript())) {
            // No stop step is added here because the restart step added on the start side covers
            // stopping.
            return;
        }
        // Reached only when a stop script is set or no restart script exists, so a container with
        // neither fails here.
        Preconditions.checkArgument(!isNullOrEmpty(target.getStopScript()), String.format("%s stop script must be specified when no restart script defined.", target.getId()));

        plan.addStep(createScriptStep(
                "Stop",
                target,
                target.getStopScript(),
                target.getStopOrder(),
                target.getStopClasspathResources(),
                target.getStopTemplateClasspathResources()));

        addWaitStep(plan, "stop", target, target.getStopWaitTime(), target.getStopOrder());
    }

    private static void addWaitStep(DeploymentPlanningContext plan, String action, BaseGenericContainer target, int waitTime, int scriptOrder) {
        // A wait time of zero or less adds no wait step.
        if (waitTime > 0) {
            // The wait step takes the script's order plus one; for example, a stop order of 20
            // gives a wait step with order 21.
            plan.addStep(new WaitStep(scriptOrder + 1, waitTime, target.getName(), action));
        }
    }

    private static Step createScriptStep(String verb, BaseGenericContainer container, String script,
                                         int scriptOrder, Set<String> classpathResources, Set<String> templateClasspathResources) {
        Map<String, Object> vars = Maps.newHashMap();
        // The script can refer to the target container under the variable name "container".
        vars.put("container", container);
        ScriptExecutionStep step = new ScriptExecutionStep(
                scriptOrder,
                script,
                container,
                vars,
                getDescription(verb, container));
        // Guava's newArrayList copies the resource sets into new lists for the step.
        step.setClasspathResources(Lists.newArrayList(classpathResources));
        step.setTemplateClasspathResources(Lists.newArrayList(templateClasspathResources));
        return step;
    }

    private static String getDescription(String verb, BaseGenericContainer container) {
        // For example, verb "Start" and container name "appserver" give "Start appserver".
        return String.format("%s %s", verb, container.getName());
    }

    private static Set<BaseGenericContainer> getStartableContainers(List<Delta> operations) {
        // A TreeSet uses natural ordering, so containers comparing equal collapse into one entry
        // and iteration follows that order.
        Set<BaseGenericContainer> targets = Sets.newTreeSet();
        for (Delta operation : operations) {
            if (shouldStartServer(operation)) {
                targets.add(getContainerToRestart(operation.getDeployed().getContainer()));
            }
        }
        return targets;
    }

    private static Set<BaseGenericContainer> getStoppableContainers(List<Delta> operations) {
        Set<BaseGenericContainer> targets = Sets.newTreeSet();
        for (Delta operation : operations) {
            if (shouldStopServer(operation)) {
                // The previous side is used because for DESTROY it is the only side, and for
                // MODIFY it names the container the installation lived on before the change.
                targets.add(getContainerToRestart(operation.getPrevious().getContainer()));
            }
        }
        return targets;
    }

    // A nested container without its own start, stop or restart script is restarted through its parent.
    private static BaseGenericContainer getContainerToRestart(Container c) {
        // A top-level generic container is returned as is, even without scripts; the script checks
        // happen later, in addStartSteps and addStopSteps.
        if (c instanceof com.torrotro.deployit.plugin.generic.ci.Container) {
            return (com.torrotro.deployit.plugin.generic.ci.Container) c;
        } else if (c instanceof NestedContainer) {
            NestedContainer nc = (NestedContainer) c;
            if (isNullOrEmpty(nc.getStartScript()) && isNullOrEmpty(nc.getStopScript()) && isNullOrEmpty(nc.getRestartScript())) {
                // The recursion climbs the parent chain until it reaches a nested container with
                // at least one script or a top-level generic container.
                return getContainerToRestart(nc.getParentContainer());
            } else {
                return nc;
            }
        } else {
            // Any other container type, including one reached through a parent chain, aborts
            // planning.
            throw new IllegalStateException(String.format("Container [%s] is not a generic (nested) container", c));
        }
    }

    private static boolean shouldStartServer(Delta delta) {
        if (delta.getDeployed() == null) return false;

        // This is the same test RecreateDataContributor applies to choose containers for data
        // recreation.
        return delta.getDeployed().getType().equals(RecreateDataContributor.INSTALLATION) &&
                (delta.getOperation() == Operation.CREATE || delta.getOperation() == Operation.MODIFY);
    }

    private static boolean shouldStopServer(Delta delta) {
        if (delta.getPrevious() == null) return false;

        // MODIFY matches both this test and shouldStartServer, so a modified installation's
        // container is both stopped and started.
        return delta.getPrevious().getType().equals(RecreateDataContributor.INSTALLATION) &&
                (delta.getOperation() == Operation.DESTROY || delta.getOperation() == Operation.MODIFY);
    }

    private static boolean isNullOrEmpty(String s) {
        // Whitespace-only values count as empty; for example, "  " returns true.
        return Strings.nullToEmpty(s).trim().isEmpty();
    }
}
