/*
 * Merges per-target deployment steps into combined steps that act on several WebLogic targets at
 * once. Callers first record each single-target step through storeDeploymentStep, which keeps it
 * in a set held as an attribute of the planning context. The contributor then reads that set and
 * groups entries by verb, order, artifact name and domain name. It adds one
 * MultiTargetDeploymentStep per group, so every storeDeploymentStep call must reach the same
 * context before the contributor runs.
 */
package com.torrotro.deployit.plugin.wls.contributor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact;
import com.torrotro.deployit.plugin.wls.step.MultiTargetDeploymentStep;
import com.torrotro.deployit.plugin.wls.step.MultiTargetDeploymentStep.StepData;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiTargetArtifactDeploymentContributor {

    /**
     * Attribute key under which the set of single-target StepData lives in the planning context.
     */
    private static final String SINGLE_TARGET_DEPLOYMENT_STEPS = "singleTargetDeploymentSteps";

    @Contributor
    public static void contributeMultiTargetDeploymentSteps(Deltas allDeltas, DeploymentPlanningContext ctx) {
        Multimap<StepGroupKey, StepData> groupedSteps = groupStepsByOperationAndArtifact(ctx);
        for (StepGroupKey key : groupedSteps.keySet()) {
            Collection<StepData> singleSteps = groupedSteps.get(key);
            if (isCreateModifyOrDestroyStep(key)) {
                MultiTargetDeploymentStep step = createMultiTargetDeploymentStep(ctx, singleSteps);
                // A group without deltas is added plainly; otherwise the checkpoint covers all of
                // the combined step's deltas.
                if (step.getDeltas().isEmpty()) {
                    ctx.addStep(step);
                } else {
                    ctx.addStepWithCheckpoint(step, step.getDeltas());
                }
            } else if (isStartStopStep(key)) {
                // Start and stop groups never get a checkpoint, even when deltas are present.
                MultiTargetDeploymentStep step = createMultiTargetDeploymentStep(ctx, singleSteps);
                ctx.addStep(step);
            } else {
                // Groups whose verb matches none of the artifact's five verbs are only logged;
                // their single steps never reach the plan.
                logger.warn("ignore steps not applicable for multi-target deployment {}", singleSteps);
            }
        }
    }

    /**
     * @return a map of steps which can be executed in one step for multiple targets value will be a collection of single-target scripts
     */
    protected static Multimap<StepGroupKey, StepData> groupStepsByOperationAndArtifact(DeploymentPlanningContext ctx) {
        // HashMultimap keeps values per key as a set, so a StepData equal to one already under the
        // same key is stored once.
        Multimap<StepGroupKey, StepData> groupedSteps = HashMultimap.create();
        for (StepData target : getDeploymentSteps(ctx)) {
            // Equality of the key ignores the container, so an artifact named "petclinic" deployed
            // at order 70 with verb "deploy" to servers A and B of domain D yields one key holding
            // two StepData.
            groupedSteps.put(new StepGroupKey(target.getVerb(), target.getOrder(), target.getDeployedArtifact()),
                    target);
        }
        logger.trace("steps grouped for multi-target deployment {}", groupedSteps);
        return groupedSteps;
    }

    protected static boolean isCreateModifyOrDestroyStep(StepGroupKey key) {
        // Compares against the verbs of the key's artifact; all artifacts in a group share name
        // and domain.
        return key.verb.equals(key.deployed.getCreateVerb()) ||
                key.verb.equals(key.deployed.getModifyVerb()) ||
                key.verb.equals(key.deployed.getDestroyVerb());
    }

    protected static boolean isStartStopStep(StepGroupKey key) {
        return key.verb.equals(key.deployed.getStartVerb()) ||
                key.verb.equals(key.deployed.getStopVerb());

    }

    protected static MultiTargetDeploymentStep createMultiTargetDeploymentStep(DeploymentPlanningContext ctx, Collection<StepData> singleTargeSteps) {
        MultiTargetDeploymentStep multiTargetStep = MultiTargetDeploymentStep.create(ctx, singleTargeSteps);
        logger.debug("add multi-target step to plan --> {}", multiTargetStep.getDescription());
        return multiTargetStep;
    }

    /**
     * Target steps putting into planning context.
     */
    public static void storeDeploymentStep(DeploymentPlanningContext ctx, ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact, int order, String scriptPath,
                                           String verb, Set<String> options, Delta delta) {
        // Nothing is planned here; the step only becomes part of the plan when the contributor
        // groups it.
        StepData target = new StepData(deployedArtifact, order, scriptPath, verb, options, delta);
        getDeploymentSteps(ctx).add(target);
    }

    private static Set<StepData> getDeploymentSteps(DeploymentPlanningContext ctx) {
        // The first call creates and stores the set, so later stores and the contributor share
        // that one instance.
        Set<StepData> targets = (Set<StepData>) ctx.getAttribute(SINGLE_TARGET_DEPLOYMENT_STEPS);
        if (targets == null) {
            targets = Sets.newHashSet();
            ctx.setAttribute(SINGLE_TARGET_DEPLOYMENT_STEPS, targets);
        }
        return targets;
    }

    protected static final Logger logger = LoggerFactory.getLogger(MultiTargetArtifactDeploymentContributor.class);

    /**
     * Grouping key.
     */
    protected static class StepGroupKey {
        public final String verb;
        public final int order;
        public ExtensibleDeployedArtifact<?> deployed;

        public StepGroupKey(String verb, int order, ExtensibleDeployedArtifact<?> deployed) {
            this.verb = verb;
            this.order = order;
            this.deployed = deployed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StepGroupKey that = (StepGroupKey) o;

            if (order != that.order) return false;
            // Requires the artifact, its container and that container's domain to be non-null;
            // otherwise this throws NullPointerException.
            if (!deployed.getName().equals(that.deployed.getName())) return false;
            if (!deployed.getContainer().getDomain().getName().equals(that.deployed.getContainer().getDomain().getName()))
                return false;
            if (!verb.equals(that.verb)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = verb.hashCode();
            // Combines the same four fields that equals compares, with the usual multiplier of 31,
            // so equal keys hash alike.
            result = 31 * result + order;
            result = 31 * result + deployed.getName().hashCode();
            result = 31 * result + deployed.getContainer().getDomain().getName().hashCode();
            return result;
        }

        @Override
        public String toString() {
            // The text output leaves out the domain name, so two distinct keys from different
            // domains can print the same.
            final StringBuffer sb = new StringBuffer("Key{");
            sb.append("verb='").append(verb).append('\'');
            sb.append(", order=").append(order);
            sb.append(", name=").append(deployed.getName());
            sb.append('}');
            return sb.toString();
        }
    }

}
