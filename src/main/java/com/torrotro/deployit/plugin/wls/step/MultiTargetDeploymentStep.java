/*
 * Merges several per-target step descriptions (StepData) into one Python step that acts on all
 * their targets at once. create uses the first StepData as the template for order, script, verb,
 * options and managing container. It collects the distinct target container names in sorted order,
 * plus the non-null deltas. The names reach the script as a comma-separated "targets" variable,
 * and the deltas are stored on the resulting step for getDeltas.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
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

import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Collections2.transform;
import static com.google.common.collect.Iterables.getFirst;
import static java.lang.String.format;

public class MultiTargetDeploymentStep extends PythonDeploymentStep {
    /**
     * Names each StepData by its artifact's container; create uses this to build the target list.
     */
    public static final Function<StepData, String> GET_TARGET_CONTAINER_NAME = new Function<StepData, String>() {
        public String apply(StepData target) {
            return target.getDeployedArtifact().getContainer().getName();
        }
    };

    /**
     * The delta may be null here; create filters nulls out after applying this.
     */
    public static final Function<StepData, Delta> GET_DELTA = new Function<StepData, Delta>() {
        public Delta apply(StepData target) {
            return target.getDelta();
        }
    };

    /**
     * Stays null until setDeltas is called; create always sets it before returning.
     */
    private Collection<Delta> deltas;

    public MultiTargetDeploymentStep(int order, PythonManagingContainer container, String scriptPath,
                                     Map<String, Object> pythonVars, String description) {
        super(order, container, scriptPath, pythonVars, description);
    }

    /**
     * singleSteps must not be empty, because the first element is dereferenced without a check.
     * Only the first step's artifact, order, script path, verb and options are used; the other
     * steps contribute only their container names and deltas.
     */
    public static MultiTargetDeploymentStep create(DeploymentPlanningContext ctx, Collection<StepData> singleSteps) {
        StepData singleStep = getFirst(singleSteps, null);
        // Duplicates are removed before sorting; for example, containers srv2, srv1 and srv2
        // become [srv1, srv2].
        Collection<String> targets = Ordering.natural().immutableSortedCopy(
                ImmutableSet.copyOf(Collections2.transform(singleSteps, GET_TARGET_CONTAINER_NAME))
                        .asList());
        Collection<Delta> deltas = Lists.newArrayList(
                filter(transform(singleSteps, GET_DELTA), notNull()));

        Delta delta = getFirst(deltas, null);
        // The previous deployed comes from the first non-null delta only. It is null when no step
        // has a delta or that delta has no previous.
        Deployed<?, ?> previousDeployed = (delta != null ? delta.getPrevious() : null);

        PythonManagingContainer container = getManagingContainer(singleStep.deployedArtifact);
        Map<String, Object> pythonVars = buildPythonVars(ctx.getDeployedApplication(), previousDeployed, singleStep.deployedArtifact, targets, singleStep.getOptions());
        String description = getDescription(singleStep.verb, singleStep.deployedArtifact, targets);

        MultiTargetDeploymentStep multiStep = new MultiTargetDeploymentStep(
                singleStep.order, container, singleStep.scriptPath, pythonVars, description);
        // Upload of artifact data is switched on only by the literal option "uploadArtifactData".
        multiStep.setUploadArtifactData(singleStep.options.contains("uploadArtifactData"));
        multiStep.setDeltas(deltas);

        return multiStep;
    }

    private static PythonManagingContainer getManagingContainer(ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact) {
        return deployedArtifact.getContainer().getManagingContainer();
    }

    private static Map<String, Object> buildPythonVars(DeployedApplication deployedApplication, Deployed<?, ?> previousDeployed,
                                                       ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact,
                                                       Collection<String> targets, Set<String> options) {
        // Writes into the map returned by getPythonVars, so that map must be mutable; "targets"
        // replaces any existing entry of that name.
        Map<String, Object> pythonVars = deployedArtifact.getPythonVars(previousDeployed, deployedApplication, options);
        pythonVars.put("targets", Joiner.on(",").join(targets));
        return pythonVars;
    }

    private static String getDescription(String verb, ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact, Collection<String> targets) {
        // For example, verb "Deploy", file app.war, domain dom1 and targets [srv1, srv2] give
        // "Deploy app.war on dom1: srv1,srv2". The domain comes from the template artifact's
        // container.
        return format("%s %s on %s: %s",
                verb,
                deployedArtifact.getDeployable().getFile().getName(),
                deployedArtifact.getContainer().getDomain().getName(),
                Joiner.on(",").join(targets));
    }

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
     * Immutable record of one per-target step, gathered by the caller so that create can merge a
     * group of them.
     */
    public static class StepData {

        private final ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact;

        private final int order;

        private final String scriptPath;

        private final String verb;

        private final Delta delta;

        private final Set<String> options;

        public StepData(ExtensibleDeployedArtifact<? extends DeployableArtifact> deployedArtifact, int order, String scriptPath,
                        String verb, Set<String> options, Delta delta) {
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

        @Override
        public String toString() {
            // Options and delta are left out of the text.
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
