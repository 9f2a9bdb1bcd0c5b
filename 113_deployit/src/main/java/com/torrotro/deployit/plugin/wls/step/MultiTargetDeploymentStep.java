/*
 * Merges several per-target step descriptions of the same artifact action into one Python
 * deployment step that runs once against all targets. Callers build a StepData for each target and
 * pass the group to create. create takes order, script, verb, options and artifact from the first
 * entry and turns the distinct container names into a sorted, comma-separated targets variable. It
 * keeps the non-null deltas on the resulting step, and the managing container of the first entry's
 * WLS container runs the script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MultiTargetDeploymentStep extends PythonDeploymentStep {

    /**
     * Casts the container to WlsContainer; a target on any other container type fails with
     * ClassCastException.
     */
    private final static Function<StepData,String> GET_TARGET_CONTAINER_NAME = new Function<StepData,String>() {
        @Override
        public String apply(StepData target) {
            return ((WlsContainer)(target.getDeployedArtifact().getContainer())).getName();
        }
    };

    private final static Function<StepData,Delta> GET_DELTA = new Function<StepData,Delta>() {
        @Override
        public Delta apply(StepData target) {
            return target.getDelta();
        }
    };

    /**
     * Non-null deltas of the merged entries; create sets them after construction, and getDeltas
     * exposes them.
     */
    private Collection<Delta> deltas;

    public MultiTargetDeploymentStep(int order, PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
        super(order, container, scriptPath, pythonVars, description);
    }

    public static MultiTargetDeploymentStep create(DeploymentPlanningContext ctx, Collection<StepData> singleSteps) {
        // Only the first entry supplies order, script, verb, options and artifact, so the group
        // must agree on these; an empty collection gives null and fails with NullPointerException
        // at the first dereference below.
        MultiTargetDeploymentStep.StepData singleStep = Iterables.getFirst(singleSteps, null);
        // ImmutableSet drops duplicate names and natural ordering sorts the rest, e.g. container
        // names "s2", "s1", "s2" become [s1, s2].
        Collection<String> targets = Ordering.natural().sortedCopy(ImmutableSet.copyOf(Collections2.transform(singleSteps, GET_TARGET_CONTAINER_NAME)).asList());
        // Entries without a delta are dropped; copying into a list detaches the result from the
        // lazy transform and filter views.
        Collection<Delta> deltas = Lists.newArrayList(Collections2.filter(Collections2.transform(singleSteps,GET_DELTA),Predicates.notNull()));
        Delta delta = Iterables.getFirst(deltas,null);
        // The previous deployed comes only from the first remaining delta, and is null when every
        // entry lacked a delta.
        Deployed<?,?> previousDeployed = delta != null ? delta.getPrevious() : null;
        PythonManagingContainer container = getManagingContainer(singleStep.deployedArtifact);
        Map<String, Object> pythonVars = buildPythonVars(ctx.getDeployedApplication(), previousDeployed,
                            singleStep.deployedArtifact, targets, singleStep.getOptions());

        String description = getDescription(singleStep.verb, singleStep.deployedArtifact, targets);
        MultiTargetDeploymentStep multiStep = new MultiTargetDeploymentStep(singleStep.order, container,
                                                singleStep.scriptPath, pythonVars, description);
        // Artifact data upload is enabled only when the first entry's options contain
        // "uploadArtifactData".
        multiStep.setUploadArtifactData(singleStep.options.contains("uploadArtifactData"));
        multiStep.setDeltas(deltas);
        return multiStep;
    }

    private static PythonManagingContainer getManagingContainer(ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact) {
        return ((WlsContainer)deployedArtifact.getContainer()).getManagingContainer();
    }

    private static Map<String, Object> buildPythonVars(
                        DeployedApplication deployedApplication,
                        Deployed<?,?> previousDeployed,
                        ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact,
                        Collection<String> targets,
                        Set<String> options) {
        // Modifies the map returned by getPythonVars in place, replacing any "targets" entry it
        // already had; e.g. [s1, s2] is stored as "s1,s2".
        Map<String, Object> pythonVars = deployedArtifact.getPythonVars(previousDeployed, deployedApplication, options);
        pythonVars.put("targets", Joiner.on(",").join(targets));
        return pythonVars;
    }

    /**
     * Example: verb "Deploy", file "app.ear", domain "dom" and targets [s1, s2] give "Deploy
     * app.ear on dom: s1,s2"; the domain is read from the first entry's container.
     */
    private static String getDescription(String verb, ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact, Collection<String> targets) {
        return String.format("%s %s on %s: %s",
                                verb,
                                deployedArtifact.getDeployable().getFile().getName(),
                                ((WlsContainer)deployedArtifact.getContainer()).getDomain().getName(),
                                Joiner.on(",").join(targets));
    }

    @Override
    public String getDescription() {
        return super.getDescription();
    }

    public void setDeltas(Collection<Delta> deltas) {
        this.deltas = deltas;
    }

    public Collection<Delta> getDeltas() {
        return deltas;
    }

    /**
     * Immutable per-target description of one step; create reads the fields of its entries
     * directly rather than through the getters.
     */
    public static class StepData {
        private final ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact;
        private final int order;
        private final String scriptPath;
        private final String verb;
        private final Delta delta;
        private final Set<String> options;

        public StepData(ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact,
                        int order,
                        String scriptPath,
                        String verb,
                        Set<String> options,
                        Delta delta) {
            this.deployedArtifact = deployedArtifact;
            this.order = order;
            this.scriptPath = scriptPath;
            this.verb = verb;
            this.options = options;
            this.delta = delta;
        }

        public ExtensibleDeployedArtifact<? extends DeployableArtifact> getDeployedArtifact() {
            return deployedArtifact;
        }

        public int getOrder() {
            return order;
        }

        public String getScriptPath() {
            return scriptPath;
        }

        public String getVerb() {
            return verb;
        }

        public Set<String> getOptions() {
            return options;
        }

        public Delta getDelta() {
            return delta;
        }

        /**
         * Lists artifact, order, script and verb; options and delta are left out of the text.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Step{");
            sb.append("deployedArtifact=").append(deployedArtifact);
            sb.append(", order=").append(order);
            sb.append(", scriptPath='").append(scriptPath).append('\'');
            sb.append(", verb='").append(verb).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
